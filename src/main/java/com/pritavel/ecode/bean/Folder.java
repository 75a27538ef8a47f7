/*
 * Export options that ExportDao.build reads and hands straight to CompatibleService.exportZip;
 * every flag starts as false.
 */
package com.pritavel.ecode.bean;

public class Folder {

	private boolean lockFlag;

	private boolean keepAppId;

	private boolean withType;

	public boolean getLockFlag() {
		return lockFlag;
	}

	public void setLockFlag(boolean lockFlag) {
		this.lockFlag = lockFlag;
	}

	public boolean isKeepAppId() {
		return keepAppId;
	}

	public void setKeepAppId(boolean keepAppId) {
		this.keepAppId = keepAppId;
	}

	public boolean isWithType() {
		return withType;
	}

	public void setWithType(boolean withType) {
		this.withType = withType;
	}
}
