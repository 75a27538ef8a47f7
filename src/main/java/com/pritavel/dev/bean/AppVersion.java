/*
 * Mutable holder for one version record of an app: who acted and how, the new and old version
 * numbers, the file id and path, content, client and server addresses, modify date and time,
 * status, restore id and two display names. It has no logic, and every field has a plain getter
 * and setter, so it can be filled and read by property name.
 */
package com.pritavel.dev.bean;

public class AppVersion {

	/**
	 * Unset int fields read 0, not absent, so id, version, oldVersion, fileId and restoreId cannot
	 * tell a zero from a missing value.
	 */
	private int id;

	private String appId;

	private String actionType;

	private String userId;

	/**
	 * version and oldVersion are separate ints, and nothing here keeps one above the other.
	 */
	private int version;

	private int oldVersion;

	private int fileId;

	private String filePath;

	private String content;

	private String clientIp;

	private String serverIp;

	/**
	 * Date and time are kept as two strings, with no format checked here.
	 */
	private String modifyDate;

	private String modifyTime;

	private String status;

	private int restoreId;

	private String userName;

	private String manName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getOldVersion() {
		return oldVersion;
	}

	public void setOldVersion(int oldVersion) {
		this.oldVersion = oldVersion;
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getRestoreId() {
		return restoreId;
	}

	public void setRestoreId(int restoreId) {
		this.restoreId = restoreId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getManName() {
		return manName;
	}

	public void setManName(String manName) {
		this.manName = manName;
	}
}
