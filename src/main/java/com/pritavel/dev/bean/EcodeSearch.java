/*
 * Carries a set of mostly string fields through plain getters and setters, with no checks or
 * conversions; every setter stores its argument unchanged. flowNum is the only primitive field and
 * reads back as 0 when never set, while each string field reads back as null.
 */
package com.pritavel.dev.bean;

public class EcodeSearch {

	private String id;

	private String name;

	/**
	 * An int, so a missing value cannot be told apart from an explicit 0.
	 */
	private int flowNum;

	private String state;

	private String content;

	private String appId;

	private String parentFolder;

	private String typeId;

	private String parentId;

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

	public int getFlowNum() {
		return flowNum;
	}

	public void setFlowNum(int flowNum) {
		this.flowNum = flowNum;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getParentFolder() {
		return parentFolder;
	}

	public void setParentFolder(String parentFolder) {
		this.parentFolder = parentFolder;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
}
