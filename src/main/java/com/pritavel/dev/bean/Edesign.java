/*
 * Plain mutable holder of six fields with getters and setters and no logic; unset strings read
 * null, and id and batch default to 0.
 */
package com.pritavel.dev.bean;

public class Edesign {

	private int id;

	private String appId;

	private String name;

	/**
	 * A float, so fractional values are kept but large or very precise decimals may round.
	 */
	private float batch;

	private String defaultStyle;

	private String codeJson;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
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

	public float getBatch() {
		return batch;
	}

	public void setBatch(float batch) {
		this.batch = batch;
	}

	public String getDefaultStyle() {
		return defaultStyle;
	}

	public void setDefaultStyle(String defaultStyle) {
		this.defaultStyle = defaultStyle;
	}

	public String getCodeJson() {
		return codeJson;
	}

	public void setCodeJson(String codeJson) {
		this.codeJson = codeJson;
	}
}
