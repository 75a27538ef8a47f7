/*
 * Holds one release log record as private fields, each with a plain getter and setter and no other
 * logic. Setters store the value as given, and nothing checks it. Unset strings stay null and the
 * int fields flowNum and userid start at 0. The record's own id is a String, while userid is an
 * int and useridSpan a separate String.
 */
package com.pritavel.dev.bean;

public class ReleaseLog {

	private String id;

	private String folderName;

	private int flowNum;

	private int userid;

	private String useridSpan;

	private String status;

	private String description;

	private String typeId;

	private String typeName;

	/**
	 * The created and modified moments are each split into a date string and a time string. No
	 * format is enforced here, so any sorting by them depends on what callers store.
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

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public int getFlowNum() {
		return flowNum;
	}

	public void setFlowNum(int flowNum) {
		this.flowNum = flowNum;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getUseridSpan() {
		return useridSpan;
	}

	public void setUseridSpan(String useridSpan) {
		this.useridSpan = useridSpan;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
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
