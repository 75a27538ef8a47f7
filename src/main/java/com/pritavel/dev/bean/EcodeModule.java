/*
 * Links a numeric refId to an appId; refId reads 0 and appId null until set.
 */
package com.pritavel.dev.bean;

public class EcodeModule {

	private int refId;

	private String appId;

	public int getRefId() {
		return refId;
	}

	public void setRefId(int refId) {
		this.refId = refId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
