/*
 * Mutable record of one plugin: id, name, category, datekey, extension, status, modify and
 * operating stamps, and host. extension, operatingDate and operatingTime have setters but no
 * getters, so they can be written but not read back through this class.
 */
package com.pritavel.dev.bean;

public class EcodePlugin {

	private String id;

	private String name;

	private String category;

	private String datekey;

	private String extension;

	private String status;

	/**
	 * Modify and operating times are each kept as separate date and time strings, with no format
	 * checked.
	 */
	private String modifyDate;

	private String modifyTime;

	private String operatingDate;

	private String operatingTime;

	/**
	 * host is stored as given, and nothing here parses it.
	 */
	private String host;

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

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDatekey() {
		return datekey;
	}

	public void setDatekey(String datekey) {
		this.datekey = datekey;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public void setOperatingDate(String operatingDate) {
		this.operatingDate = operatingDate;
	}

	public void setOperatingTime(String operatingTime) {
		this.operatingTime = operatingTime;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
}
