/*
 * Holds one release path record as private fields with plain getters and setters and no logic.
 * Unlike the log record, its id is an int. Unset strings are null and ints are 0.
 */
package com.pritavel.dev.bean;

public class ReleasePath {

	private int id;

	private String path;

	private String rootType;

	private String rootFolder;

	private String rootTypeName;

	/**
	 * The property is spelled flownum, so getFlownum and setFlownum give bean property name
	 * "flownum", not "flowNum".
	 */
	private int flownum;

	private String createDate;

	private String createTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getRootType() {
		return rootType;
	}

	public void setRootType(String rootType) {
		this.rootType = rootType;
	}

	public String getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(String rootFolder) {
		this.rootFolder = rootFolder;
	}

	public String getRootTypeName() {
		return rootTypeName;
	}

	public void setRootTypeName(String rootTypeName) {
		this.rootTypeName = rootTypeName;
	}

	public int getFlownum() {
		return flownum;
	}

	public void setFlownum(int flownum) {
		this.flownum = flownum;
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
}
