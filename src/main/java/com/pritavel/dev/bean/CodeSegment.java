/*
 * Mutable holder for one code segment: its identity and folder, name, extension and category,
 * attachment and compiled ids with their text, several counters, creator and times, the current
 * version with its history, type and view attributes, state, root folder, imported and exported
 * modules, and the current permission. It has no logic, and every field has a plain getter and
 * setter.
 */
package com.pritavel.dev.bean;

import java.util.List;
import java.util.Map;

public class CodeSegment {

	private String id;

	private String folderId;

	private String folderName;

	private String name;

	private String fileExtension;

	private String category;

	/**
	 * attachmentId and compiledId are ints, so unset ones read 0. content and compiledContent are
	 * separate strings, and nothing here keeps either one in step with its id.
	 */
	private int attachmentId;

	private int compiledId;

	private String content;

	private String compiledContent;

	/**
	 * flowNum, mergeNum and showNum are independent counters that default to 0, and no method here
	 * adjusts them.
	 */
	private int flowNum;

	private int mergeNum;

	private int showNum;

	/**
	 * creater is an int id, while creTime and modTime are strings with no format checked.
	 */
	private int creater;

	private String creTime;

	private String modTime;

	/**
	 * currentVersion defaults to 0, and nothing here requires it to appear in historicVersion.
	 */
	private int currentVersion;

	/**
	 * historicContent and historicVersion are separate lists that stay null until set. This class
	 * does not keep them the same length or in the same order.
	 */
	private List<Map<String, Object>> historicContent;

	private List<Integer> historicVersion;

	private int type;

	/**
	 * type and viewAttr are plain ints with no range checked, and an unset one reads 0.
	 */
	private int viewAttr;

	private String state;

	private String attribute;

	private String rootFolder;

	/**
	 * impModule is a list, while expModule is a single string.
	 */
	private List<String> impModule;

	private String expModule;

	private String currentPermission;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(int attachmentId) {
		this.attachmentId = attachmentId;
	}

	public int getCompiledId() {
		return compiledId;
	}

	public void setCompiledId(int compiledId) {
		this.compiledId = compiledId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCompiledContent() {
		return compiledContent;
	}

	public void setCompiledContent(String compiledContent) {
		this.compiledContent = compiledContent;
	}

	public int getFlowNum() {
		return flowNum;
	}

	public void setFlowNum(int flowNum) {
		this.flowNum = flowNum;
	}

	public int getMergeNum() {
		return mergeNum;
	}

	public void setMergeNum(int mergeNum) {
		this.mergeNum = mergeNum;
	}

	public int getShowNum() {
		return showNum;
	}

	public void setShowNum(int showNum) {
		this.showNum = showNum;
	}

	public int getCreater() {
		return creater;
	}

	public void setCreater(int creater) {
		this.creater = creater;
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

	public int getCurrentVersion() {
		return currentVersion;
	}

	public void setCurrentVersion(int currentVersion) {
		this.currentVersion = currentVersion;
	}

	public List<Map<String, Object>> getHistoricContent() {
		return historicContent;
	}

	/**
	 * Stores the list reference itself, so later changes to the caller's list show through
	 * getHistoricContent.
	 */
	public void setHistoricContent(List<Map<String, Object>> historicContent) {
		this.historicContent = historicContent;
	}

	public List<Integer> getHistoricVersion() {
		return historicVersion;
	}

	public void setHistoricVersion(List<Integer> historicVersion) {
		this.historicVersion = historicVersion;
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

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(String rootFolder) {
		this.rootFolder = rootFolder;
	}

	public List<String> getImpModule() {
		return impModule;
	}

	/**
	 * Like the other list setters, this keeps the caller's list rather than a copy.
	 */
	public void setImpModule(List<String> impModule) {
		this.impModule = impModule;
	}

	public String getExpModule() {
		return expModule;
	}

	public void setExpModule(String expModule) {
		this.expModule = expModule;
	}

	public String getCurrentPermission() {
		return currentPermission;
	}

	public void setCurrentPermission(String currentPermission) {
		this.currentPermission = currentPermission;
	}
}
