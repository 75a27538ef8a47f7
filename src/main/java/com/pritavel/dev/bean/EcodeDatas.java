/*
 * Holds one data entry whose type is fixed at construction and has no setter. appId, name, refId,
 * demoType, isCloudApp and inUse stay null until they are set.
 */
package com.pritavel.dev.bean;

public class EcodeDatas {

	private String type;

	private String appId;

	private String name;

	private String refId;

	private String demoType;

	/**
	 * isCloudApp and inUse are strings, not booleans, so any value is stored unchecked.
	 */
	private String isCloudApp;

	private String inUse;

	public EcodeDatas(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRefId() {
		return refId;
	}

	public void setRefId(String refId) {
		this.refId = refId;
	}

	public String getDemoType() {
		return demoType;
	}

	public void setDemoType(String demoType) {
		this.demoType = demoType;
	}

	public String getIsCloudApp() {
		return isCloudApp;
	}

	public void setIsCloudApp(String isCloudApp) {
		this.isCloudApp = isCloudApp;
	}

	public String getInUse() {
		return inUse;
	}

	public void setInUse(String inUse) {
		this.inUse = inUse;
	}
}
