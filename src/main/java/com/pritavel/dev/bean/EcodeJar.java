/*
 * Mutable record holding ids for itself, its app and its parent, an attachment id, name and
 * extension, md5, pack, backuup, the owning user, status and a creation stamp. It has no logic,
 * and every field has a plain getter and setter.
 */
package com.pritavel.dev.bean;

public class EcodeJar {

	private String id;

	private String appId;

	private String parentId;

	/**
	 * attachId, backuup and userId are ints that read 0 when unset.
	 */
	private int attachId;

	private String name;

	private String extension;

	/**
	 * md5 is stored as given; nothing here computes it or checks it against any file.
	 */
	private String md5;

	private String pack;

	private int backuup;

	private int userId;

	private String status;

	/**
	 * Creation date and time are two strings with no format checked.
	 */
	private String createDate;

	private String createTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public int getAttachId() {
		return attachId;
	}

	public void setAttachId(int attachId) {
		this.attachId = attachId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getPack() {
		return pack;
	}

	public void setPack(String pack) {
		this.pack = pack;
	}

	public int getBackuup() {
		return backuup;
	}

	public void setBackuup(int backuup) {
		this.backuup = backuup;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
