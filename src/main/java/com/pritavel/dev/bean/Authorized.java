/*
 * Mutable record of one granted authorization: app id and real app id, auth type, the code, cloud
 * account, status, whether it is effective, and its creation stamp. id, effective, createDate and
 * createTime have setters but no getters, so they can be set but not read back through this class.
 */
package com.pritavel.dev.bean;

public class Authorized {

	private int id;

	private String authAppId;

	private String realAppId;

	private String authType;

	private String authCode;

	private String cloudAccount;

	private String status;

	/**
	 * effective is a string, not a boolean, and any value set is stored unchecked.
	 */
	private String effective;

	private String createDate;

	private String createTime;

	public void setId(int id) {
		this.id = id;
	}

	public String getAuthAppId() {
		return authAppId;
	}

	public void setAuthAppId(String authAppId) {
		this.authAppId = authAppId;
	}

	public String getRealAppId() {
		return realAppId;
	}

	public void setRealAppId(String realAppId) {
		this.realAppId = realAppId;
	}

	public String getAuthType() {
		return authType;
	}

	public void setAuthType(String authType) {
		this.authType = authType;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getCloudAccount() {
		return cloudAccount;
	}

	public void setCloudAccount(String cloudAccount) {
		this.cloudAccount = cloudAccount;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setEffective(String effective) {
		this.effective = effective;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
