/*
 * Describes a tree-shaped structure: child holds nested Folder objects of this same type and files
 * holds CodeSegment objects, so a hierarchy of any depth is built by setting child lists on each
 * level. Nothing keeps that structure consistent. hasChild is a separate boolean that setChild
 * does not update, and parentId is a plain string that is not checked against the folder holding
 * this one. Every accessor only reads or writes its own field, with no validation; strings read
 * null, ints 0, floats 0.0 and booleans false until set.
 */
package com.pritavel.dev.bean;

import java.util.List;

public class Folder {

	private String id;

	private String name;

	/**
	 * Not checked against the folder whose child list contains this object, so the two can
	 * disagree.
	 */
	private String parentId;

	private String description;

	private String rootFolder;

	private String attribute;

	private String status;

	private String folderType;

	private String shareMd;

	private String debugMode;

	private String caseType;

	private String caseVersion;

	private String initialAppId;

	private String businessId;

	private String grand;

	private String cloudSharing;

	private String allowRelease;

	private String currentPermission;

	/**
	 * creTime and modTime are unparsed strings with no format enforced.
	 */
	private String creTime;

	private String modTime;

	/**
	 * type, viewAttr, flowNum, shownum, userid and deleted are ints that read 0 until set; deleted
	 * is an int rather than a boolean, so any number can be stored in it.
	 */
	private int type;

	private int viewAttr;

	private int flowNum;

	private int shownum;

	private int userid;

	private int deleted;

	/**
	 * A float, so order values that fall between integers, such as 1.5, are kept.
	 */
	private float preStateOrder;

	/**
	 * Set independently of child: an empty or null child list does not clear this flag, so callers
	 * must keep the two in step.
	 */
	private boolean hasChild;

	private boolean lockFlag;

	private boolean encrypted;

	private boolean encoded;

	private boolean coverConfig;

	private boolean resrictUser;

	private boolean exist;

	private boolean rootFolderFlag;

	private boolean developAuth;

	private boolean appAuth;

	/**
	 * Null until setChild is called, so code walking the tree recursively must treat a null list
	 * as a leaf.
	 */
	private List<Folder> child;

	/**
	 * Null until setFiles is called; no constructor or initializer creates an empty list.
	 */
	private List<CodeSegment> files;

	/**
	 * A list of strings kept separately from the int type field; setting one does not change the
	 * other.
	 */
	private List<String> typeIds;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(String rootFolder) {
		this.rootFolder = rootFolder;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFolderType() {
		return folderType;
	}

	public void setFolderType(String folderType) {
		this.folderType = folderType;
	}

	public String getShareMd() {
		return shareMd;
	}

	public void setShareMd(String shareMd) {
		this.shareMd = shareMd;
	}

	public String getDebugMode() {
		return debugMode;
	}

	public void setDebugMode(String debugMode) {
		this.debugMode = debugMode;
	}

	public String getCaseType() {
		return caseType;
	}

	public void setCaseType(String caseType) {
		this.caseType = caseType;
	}

	public String getCaseVersion() {
		return caseVersion;
	}

	public void setCaseVersion(String caseVersion) {
		this.caseVersion = caseVersion;
	}

	public String getInitialAppId() {
		return initialAppId;
	}

	public void setInitialAppId(String initialAppId) {
		this.initialAppId = initialAppId;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public String getGrand() {
		return grand;
	}

	public void setGrand(String grand) {
		this.grand = grand;
	}

	public String getCloudSharing() {
		return cloudSharing;
	}

	public void setCloudSharing(String cloudSharing) {
		this.cloudSharing = cloudSharing;
	}

	public String getAllowRelease() {
		return allowRelease;
	}

	public void setAllowRelease(String allowRelease) {
		this.allowRelease = allowRelease;
	}

	public String getCurrentPermission() {
		return currentPermission;
	}

	public void setCurrentPermission(String currentPermission) {
		this.currentPermission = currentPermission;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getViewAttr() {
		return viewAttr;
	}

	public void setViewAttr(int viewAttr) {
		this.viewAttr = viewAttr;
	}

	public int getFlowNum() {
		return flowNum;
	}

	public void setFlowNum(int flowNum) {
		this.flowNum = flowNum;
	}

	public int getShownum() {
		return shownum;
	}

	public void setShownum(int shownum) {
		this.shownum = shownum;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public int getDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public float getPreStateOrder() {
		return preStateOrder;
	}

	public void setPreStateOrder(float preStateOrder) {
		this.preStateOrder = preStateOrder;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}

	/**
	 * Uses the get prefix rather than is; under JavaBeans naming both getLockFlag and isHasChild
	 * still expose properties named lockFlag and hasChild.
	 */
	public boolean getLockFlag() {
		return lockFlag;
	}

	public void setLockFlag(boolean lockFlag) {
		this.lockFlag = lockFlag;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isEncoded() {
		return encoded;
	}

	public void setEncoded(boolean encoded) {
		this.encoded = encoded;
	}

	public boolean isCoverConfig() {
		return coverConfig;
	}

	public void setCoverConfig(boolean coverConfig) {
		this.coverConfig = coverConfig;
	}

	public boolean isResrictUser() {
		return resrictUser;
	}

	public void setResrictUser(boolean resrictUser) {
		this.resrictUser = resrictUser;
	}

	public boolean isExist() {
		return exist;
	}

	public void setExist(boolean exist) {
		this.exist = exist;
	}

	public boolean isRootFolderFlag() {
		return rootFolderFlag;
	}

	public void setRootFolderFlag(boolean rootFolderFlag) {
		this.rootFolderFlag = rootFolderFlag;
	}

	public boolean isDevelopAuth() {
		return developAuth;
	}

	public void setDevelopAuth(boolean developAuth) {
		this.developAuth = developAuth;
	}

	public boolean isAppAuth() {
		return appAuth;
	}

	public void setAppAuth(boolean appAuth) {
		this.appAuth = appAuth;
	}

	public List<Folder> getChild() {
		return child;
	}

	/**
	 * Stores the caller's list reference itself, so later changes the caller makes to that list
	 * show up in this folder.
	 */
	public void setChild(List<Folder> child) {
		this.child = child;
	}

	public List<CodeSegment> getFiles() {
		return files;
	}

	/**
	 * Stores the caller's list reference as is, so the folder and the caller share one list.
	 */
	public void setFiles(List<CodeSegment> files) {
		this.files = files;
	}

	public List<String> getTypeIds() {
		return typeIds;
	}

	public void setTypeIds(List<String> typeIds) {
		this.typeIds = typeIds;
	}
}
