/*
 * Holds one record of string and numeric fields behind plain getters and setters, with no
 * validation, parsing or derived values anywhere in the class. Every setter stores its argument as
 * given, so a null string or a negative number passes through unchanged. Unset fields read back as
 * null for strings and 0 for the numeric fields. Dates and times are kept as separate, unparsed
 * strings, so any ordering or comparison must be done by the caller on the raw text.
 */
package com.pritavel.dev.bean;

public class EcodeResource {

	/**
	 * A String, unlike the int userId and attachId, so an unset value reads back as null rather
	 * than 0 and must be compared with equals.
	 */
	private String id;

	private String name;

	private String parentId;

	private String category;

	private String route;

	private String extension;

	private String status;

	private String originId;

	private int attachId;

	/**
	 * A long rather than an int, so sizes above Integer.MAX_VALUE (2147483647) fit without
	 * overflow.
	 */
	private long fileSize;

	private int flowNum;

	private int showNum;

	private int userId;

	private String userName;

	/**
	 * createDate/createTime and modifyDate/modifyTime are four independent strings with no format
	 * enforced, so one half of a pair can be set without the other.
	 */
	private String createDate;

	private String createTime;

	private String modifyDate;

	private String modifyTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getRoute() {
		return route;
	}

	public void setRoute(String route) {
		this.route = route;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOriginId() {
		return originId;
	}

	public void setOriginId(String originId) {
		this.originId = originId;
	}

	public int getAttachId() {
		return attachId;
	}

	public void setAttachId(int attachId) {
		this.attachId = attachId;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getFlowNum() {
		return flowNum;
	}

	public void setFlowNum(int flowNum) {
		this.flowNum = flowNum;
	}

	public int getShowNum() {
		return showNum;
	}

	public void setShowNum(int showNum) {
		this.showNum = showNum;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public String getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(String modifyDate) {
		this.modifyDate = modifyDate;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}
}
