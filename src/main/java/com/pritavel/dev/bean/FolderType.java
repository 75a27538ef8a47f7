/*
 * Flat holder of eighteen fields with plain getters and setters and no logic. Several string
 * fields share names and types with Folder (allowRelease, cloudSharing, caseVersion, businessId,
 * currentPermission), so values can be copied between the two without conversion. The count field
 * is spelled showNum here but shownum in Folder, so name-based copying between the two will not
 * match it. Unlike Folder, this class has no child list.
 */
package com.pritavel.dev.bean;

public class FolderType {

	private String id;

	private String name;

	private String parentId;

	private String createrName;

	private String status;

	private String creTime;

	private String modTime;

	/**
	 * allowRelease and officialPlugin are strings, not booleans, so the class puts no limit on the
	 * values stored.
	 */
	private String allowRelease;

	private String businessType;

	private String cloudSharing;

	private String caseVersion;

	private String businessId;

	private String officialPlugin;

	private String currentPermission;

	private int showNum;

	private int flowNum;

	/**
	 * creater holds an int while createrName holds a separate string; neither is derived from the
	 * other.
	 */
	private int creater;

	/**
	 * A stored flag, not computed from any other field; it reads false until set.
	 */
	private boolean hasChild;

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

	public String getCreaterName() {
		return createrName;
	}

	public void setCreaterName(String createrName) {
		this.createrName = createrName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreTime() {
		return creTime;
	}

	public void setCreTime(String creTime) {
		this.creTime = creTime;
	}

	public String getModTime() {
		return modTime;
	}

	public void setModTime(String modTime) {
		this.modTime = modTime;
	}

	public String getAllowRelease() {
		return allowRelease;
	}

	public void setAllowRelease(String allowRelease) {
		this.allowRelease = allowRelease;
	}

	public String getBusinessType() {
		return businessType;
	}

	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}

	public String getCloudSharing() {
		return cloudSharing;
	}

	public void setCloudSharing(String cloudSharing) {
		this.cloudSharing = cloudSharing;
	}

	public String getCaseVersion() {
		return caseVersion;
	}

	public void setCaseVersion(String caseVersion) {
		this.caseVersion = caseVersion;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public String getOfficialPlugin() {
		return officialPlugin;
	}

	public void setOfficialPlugin(String officialPlugin) {
		this.officialPlugin = officialPlugin;
	}

	public String getCurrentPermission() {
		return currentPermission;
	}

	public void setCurrentPermission(String currentPermission) {
		this.currentPermission = currentPermission;
	}

	public int getShowNum() {
		return showNum;
	}

	public void setShowNum(int showNum) {
		this.showNum = showNum;
	}

	public int getFlowNum() {
		return flowNum;
	}

	public void setFlowNum(int flowNum) {
		this.flowNum = flowNum;
	}

	public int getCreater() {
		return creater;
	}

	public void setCreater(int creater) {
		this.creater = creater;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}
}
