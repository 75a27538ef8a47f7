/*
 * Holds one entry of twenty fields, which three constructors fill in different subsets and plain
 * setters can fill or overwrite afterwards. codeJson is the only field that all three constructors
 * set. No setter validates or converts its argument, so fields a constructor skips stay null, 0 or
 * 0.0 until a setter runs.
 */
package com.pritavel.dev.bean;

import java.util.List;

public class EdesignAppVersion {

	private int id;

	private int mainId;

	private String appId;

	/**
	 * userId holds a single int while userIds holds a list of strings; they are separate fields
	 * and setting one does not touch the other.
	 */
	private int userId;

	/**
	 * Null until setUserIds is called, since no constructor creates a list.
	 */
	private List<String> userIds;

	private String userName;

	private String name;

	private int flowNum;

	private String clientIp;

	private String description;

	/**
	 * version and lastVersion are independent ints; nothing here increments either or keeps
	 * lastVersion below version.
	 */
	private int version;

	private int lastVersion;

	private String inUse;

	/**
	 * A float, the same type as batch in Edesign, so the value carries over between the two
	 * without conversion.
	 */
	private float batch;

	private String defaultStyle;

	private String effectiveGlobal;

	private String codeJson;

	private String releaseCode;

	private String modifyDate;

	private String modifyTime;

	public EdesignAppVersion() {
	}

	/**
	 * Sets userId, name, clientIp, codeJson and description, leaving mainId at 0 and appId null.
	 */
	public EdesignAppVersion(int userId, String name, String clientIp, String codeJson, String description) {
		this.userId = userId;
		this.name = name;
		this.clientIp = clientIp;
		this.codeJson = codeJson;
		this.description = description;
	}

	/**
	 * Sets only mainId, appId and codeJson; name, userId and every other field keep their
	 * defaults.
	 */
	public EdesignAppVersion(int mainId, String appId, String codeJson) {
		this.mainId = mainId;
		this.appId = appId;
		this.codeJson = codeJson;
	}

	/**
	 * Takes name, codeJson, batch and defaultStyle, which Edesign also carries, plus mainId and
	 * effectiveGlobal; appId stays null and userId stays 0.
	 */
	public EdesignAppVersion(int mainId, String name, String codeJson, float batch, String defaultStyle, String effectiveGlobal) {
		this.mainId = mainId;
		this.name = name;
		this.codeJson = codeJson;
		this.batch = batch;
		this.defaultStyle = defaultStyle;
		this.effectiveGlobal = effectiveGlobal;
	}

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

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public List<String> getUserIds() {
		return userIds;
	}

	public void setUserIds(List<String> userIds) {
		this.userIds = userIds;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getFlowNum() {
		return flowNum;
	}

	public void setFlowNum(int flowNum) {
		this.flowNum = flowNum;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getLastVersion() {
		return lastVersion;
	}

	public void setLastVersion(int lastVersion) {
		this.lastVersion = lastVersion;
	}

	public String getInUse() {
		return inUse;
	}

	public void setInUse(String inUse) {
		this.inUse = inUse;
	}

	public float getBatch() {
		return batch;
	}

	public void setBatch(float batch) {
		this.batch = batch;
	}

	public String getDefaultStyle() {
		return defaultStyle;
	}

	public void setDefaultStyle(String defaultStyle) {
		this.defaultStyle = defaultStyle;
	}

	public String getEffectiveGlobal() {
		return effectiveGlobal;
	}

	public void setEffectiveGlobal(String effectiveGlobal) {
		this.effectiveGlobal = effectiveGlobal;
	}

	public String getCodeJson() {
		return codeJson;
	}

	public void setCodeJson(String codeJson) {
		this.codeJson = codeJson;
	}

	public String getReleaseCode() {
		return releaseCode;
	}

	public void setReleaseCode(String releaseCode) {
		this.releaseCode = releaseCode;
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
