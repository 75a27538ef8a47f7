/*
 * Groups an int id, a creator number, two identifier strings, two Code objects, an
 * EdesignAppVersion and a list of EdesignAppScope entries into one object, filled mostly through
 * its constructors. Only id, appId, scopeList and hasPermission have setters; creater,
 * componentId, initJs, initCss and appVersion can be set only at construction.
 */
package com.pritavel.dev.bean;

import java.util.List;

public class EdesignApp {

	private int id;

	private int creater;

	private String componentId;

	private String appId;

	private Code initJs;

	private Code initCss;

	private EdesignAppVersion appVersion;

	/**
	 * No constructor creates this list, so it stays null until setScopeList is called.
	 */
	private List<EdesignAppScope> scopeList;

	private boolean hasPermission;

	public EdesignApp() {
	}

	/**
	 * Leaves creater at 0 and initJs and initCss null.
	 */
	public EdesignApp(int id, String componentId, String appId, EdesignAppVersion appVersion) {
		this.id = id;
		this.componentId = componentId;
		this.appId = appId;
		this.appVersion = appVersion;
	}

	/**
	 * Delegates to the five-argument constructor first, because Java requires this(...) to be the
	 * first statement, then sets appId, which that constructor has no parameter for; id stays 0.
	 */
	public EdesignApp(int creater, String componentId, String appId, Code initJs, Code initCss, EdesignAppVersion appVersion) {
		this(creater, componentId, initJs, initCss, appVersion);
		this.appId = appId;
	}

	public EdesignApp(int creater, String componentId, Code initJs, Code initCss, EdesignAppVersion appVersion) {
		this.creater = creater;
		this.componentId = componentId;
		this.initJs = initJs;
		this.initCss = initCss;
		this.appVersion = appVersion;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCreater() {
		return creater;
	}

	public String getComponentId() {
		return componentId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Code getInitJs() {
		return initJs;
	}

	public Code getInitCss() {
		return initCss;
	}

	public EdesignAppVersion getAppVersion() {
		return appVersion;
	}

	public List<EdesignAppScope> getScopeList() {
		return scopeList;
	}

	public void setScopeList(List<EdesignAppScope> scopeList) {
		this.scopeList = scopeList;
	}

	public boolean isHasPermission() {
		return hasPermission;
	}

	public void setHasPermission(boolean hasPermission) {
		this.hasPermission = hasPermission;
	}
}
