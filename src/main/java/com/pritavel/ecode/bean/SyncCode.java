/*
 * Immutable value set only by its constructor: a path, an attachment id and a MAC address, stored
 * without checks.
 */
package com.pritavel.ecode.bean;

public class SyncCode {

	private String path;

	private int attachmentId;

	private String macAddress;

	public SyncCode(String path, int attachmentId, String macAddress) {
		this.path = path;
		this.attachmentId = attachmentId;
		this.macAddress = macAddress;
	}

	public String getPath() {
		return path;
	}

	public int getAttachmentId() {
		return attachmentId;
	}

	public String getMacAddress() {
		return macAddress;
	}
}
