/*
 * Carries a single version string, which stays null until setVersion is called.
 */
package com.pritavel.dev.bean;

public class EcodeDemo {

	private String version;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
