/*
 * Pairs a data value with a MAC address string; both start null and are set and read
 * independently.
 */
package com.pritavel.dev.bean;

public class EcodeFile {

	private String dataValue;

	private String macAddress;

	public String getDataValue() {
		return dataValue;
	}

	public void setDataValue(String dataValue) {
		this.dataValue = dataValue;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
}
