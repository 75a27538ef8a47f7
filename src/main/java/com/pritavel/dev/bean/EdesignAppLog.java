/*
 * Flat holder of fourteen fields reached through plain getters and setters: numeric ids, string
 * labels, a pair of content strings and separate date and time strings. No setter checks or
 * converts its argument, so null strings and any int value are stored as given, and every int
 * field reads 0 until set.
 */
package com.pritavel.dev.bean;

public class EdesignAppLog {

	private int id;

	private int mainId;

	private String appId;

	private int objId;

	private String objType;

	/**
	 * Stored as an unvalidated string, so any text, including null, is accepted.
	 */
	private String clientIp;

	private String operateType;

	/**
	 * originContent and newContent are independent strings; nothing here compares them or requires
	 * both to be set.
	 */
	private String originContent;

	private String newContent;

	/**
	 * Date and time are split across two unparsed strings, so sorting entries in time order
	 * requires combining both in the caller.
	 */
	private String modifyDate;

	private String modifyTime;

	private int departmentId;

	private int subcompanyId;

	private String userName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMainId() {
		return mainId;
	}

	public void setMainId(int mainId) {
		this.mainId = mainId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getObjId() {
		return objId;
	}

	public void setObjId(int objId) {
		this.objId = objId;
	}

	public String getObjType() {
		return objType;
	}

	public void setObjType(String objType) {
		this.objType = objType;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public String getOriginContent() {
		return originContent;
	}

	public void setOriginContent(String originContent) {
		this.originContent = originContent;
	}

	public String getNewContent() {
		return newContent;
	}

	public void setNewContent(String newContent) {
		this.newContent = newContent;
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

	public int getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(int departmentId) {
		this.departmentId = departmentId;
	}

	public int getSubcompanyId() {
		return subcompanyId;
	}

	public void setSubcompanyId(int subcompanyId) {
		this.subcompanyId = subcompanyId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
