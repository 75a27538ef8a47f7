/*
 * Holds one entry with numeric ids, a pair of range bounds and several string labels, set either
 * field by field or through two constructors. The nine-argument constructor chains to the
 * eight-argument one and then assigns id, so both leave userId, jobDepSubId, the name fields and
 * the date and time strings at their defaults of 0 or null. Every setter stores its argument
 * unchanged.
 */
package com.pritavel.dev.bean;

public class EdesignAppScope {

	private int id;

	private int mainId;

	private String appId;

	private int userId;

	private int objId;

	private String objType;

	/**
	 * A String rather than a boolean, so the accepted values are whatever callers write; this
	 * class imposes none.
	 */
	private String includeSubordinate;

	/**
	 * secLevelMin and secLevelMax are stored independently; nothing checks that the minimum does
	 * not exceed the maximum, so a pair like 50 and 10 is kept as given.
	 */
	private int secLevelMin;

	private int secLevelMax;

	private int roleJobLevel;

	private int jobDepSubId;

	/**
	 * jobDepSubName, objName, managerName and typeName are filled only through their setters,
	 * never by either constructor.
	 */
	private String jobDepSubName;

	private String objName;

	private String managerName;

	private String typeName;

	private String modifyDate;

	private String modifyTime;

	public EdesignAppScope() {
	}

	/**
	 * Calls the eight-argument constructor first, because an explicit this(...) must open a Java
	 * constructor, then fills id, which that constructor leaves at 0.
	 */
	public EdesignAppScope(int id, int mainId, String appId, int objId, String objType, String includeSubordinate, int secLevelMin, int secLevelMax, int roleJobLevel) {
		this(mainId, appId, objId, objType, includeSubordinate, secLevelMin, secLevelMax, roleJobLevel);
		this.id = id;
	}

	/**
	 * Leaves id at 0, so an object built this way carries no id until setId is called.
	 */
	public EdesignAppScope(int mainId, String appId, int objId, String objType, String includeSubordinate, int secLevelMin, int secLevelMax, int roleJobLevel) {
		this.mainId = mainId;
		this.appId = appId;
		this.objId = objId;
		this.objType = objType;
		this.includeSubordinate = includeSubordinate;
		this.secLevelMin = secLevelMin;
		this.secLevelMax = secLevelMax;
		this.roleJobLevel = roleJobLevel;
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

	public String getIncludeSubordinate() {
		return includeSubordinate;
	}

	public void setIncludeSubordinate(String includeSubordinate) {
		this.includeSubordinate = includeSubordinate;
	}

	public int getSecLevelMin() {
		return secLevelMin;
	}

	public void setSecLevelMin(int secLevelMin) {
		this.secLevelMin = secLevelMin;
	}

	public int getSecLevelMax() {
		return secLevelMax;
	}

	public void setSecLevelMax(int secLevelMax) {
		this.secLevelMax = secLevelMax;
	}

	public int getRoleJobLevel() {
		return roleJobLevel;
	}

	public void setRoleJobLevel(int roleJobLevel) {
		this.roleJobLevel = roleJobLevel;
	}

	public int getJobDepSubId() {
		return jobDepSubId;
	}

	public void setJobDepSubId(int jobDepSubId) {
		this.jobDepSubId = jobDepSubId;
	}

	public String getJobDepSubName() {
		return jobDepSubName;
	}

	public void setJobDepSubName(String jobDepSubName) {
		this.jobDepSubName = jobDepSubName;
	}

	public String getObjName() {
		return objName;
	}

	public void setObjName(String objName) {
		this.objName = objName;
	}

	public String getManagerName() {
		return managerName;
	}

	public void setManagerName(String managerName) {
		this.managerName = managerName;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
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
