/*
 * Flat holder of sixteen fields with plain getters and setters. Pairs of before and after values
 * (originName/newName, originContent/newContent, lastVersion/version) sit side by side with no
 * comparison or linkage between them. No setter validates its argument, so null strings and any
 * int value are stored unchanged.
 */
package com.pritavel.dev.bean;

public class OperateLog {

	private String id;

	/**
	 * An int while id is a String; useridSpan is a separate string that is not derived from this
	 * value.
	 */
	private int userid;

	private String folderId;

	private String dataKey;

	private String objectType;

	private String operateType;

	private String originName;

	private String newName;

	private String originContent;

	private String newContent;

	/**
	 * version and lastVersion are independent ints; nothing increments them or checks that
	 * lastVersion is lower, so a pair like 3 and 3 is kept as given.
	 */
	private int version;

	private int lastVersion;

	/**
	 * A string, not a boolean, so the class places no restriction on its values.
	 */
	private String restored;

	private String status;

	/**
	 * Unlike the split date and time fields in EdesignAppLog, a single unparsed string holds this
	 * value.
	 */
	private String modTime;

	private String useridSpan;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getUserid() {
		return userid;
	}

	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public String getDataKey() {
		return dataKey;
	}

	public void setDataKey(String dataKey) {
		this.dataKey = dataKey;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public String getOriginName() {
		return originName;
	}

	public void setOriginName(String originName) {
		this.originName = originName;
	}

	public String getNewName() {
		return newName;
	}

	public void setNewName(String newName) {
		this.newName = newName;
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

	public String getRestored() {
		return restored;
	}

	public void setRestored(String restored) {
		this.restored = restored;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getModTime() {
		return modTime;
	}

	public void setModTime(String modTime) {
		this.modTime = modTime;
	}

	public String getUseridSpan() {
		return useridSpan;
	}

	public void setUseridSpan(String useridSpan) {
		this.useridSpan = useridSpan;
	}
}
