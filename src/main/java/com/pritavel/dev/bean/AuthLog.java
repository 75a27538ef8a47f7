/*
 * Mutable record of one authorization request: the app and its real app id, customer, cloud
 * account, applicant details, license, apply type and status, description, request id, the issued
 * code and the operation, with create and modify stamps. It has no logic. Most fields have a
 * getter and a setter, but id, createDate, createTime, modifyDate, modifyTime and userName have
 * only setters, so they can be written in but not read back through any method of this class.
 */
package com.pritavel.dev.bean;

public class AuthLog {

	/**
	 * Write-only: setId stores it and no getter returns it.
	 */
	private int id;

	/**
	 * userId and demoId are ints, so an unset one reads 0.
	 */
	private int userId;

	private int demoId;

	private String orderNumber;

	private String appId;

	private String appName;

	/**
	 * appId and realAppId are kept as two separate strings, and nothing here ties one to the
	 * other.
	 */
	private String realAppId;

	private String customerId;

	private String customerName;

	private String cloudAccount;

	private String applicantId;

	private String applicantName;

	private String applicantDepart;

	private String applicantSub;

	private String license;

	/**
	 * applyType and applyStatus are free strings; this class checks no set of allowed values.
	 */
	private String applyType;

	private String applyStatus;

	private String descripton;

	private String requestId;

	/**
	 * authCode is stored as the string given, with no check that it decodes.
	 */
	private String authCode;

	private String operateType;

	/**
	 * The create and modify stamps are set-only strings with no format checked, so a reader that
	 * uses getters never sees them.
	 */
	private String createDate;

	private String createTime;

	private String modifyDate;

	private String modifyTime;

	/**
	 * userName is also set-only and separate from userId; nothing here keeps the two in step.
	 */
	private String userName;

	public void setId(int id) {
		this.id = id;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getDemoId() {
		return demoId;
	}

	public void setDemoId(int demoId) {
		this.demoId = demoId;
	}

	public String getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getRealAppId() {
		return realAppId;
	}

	public void setRealAppId(String realAppId) {
		this.realAppId = realAppId;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCloudAccount() {
		return cloudAccount;
	}

	public void setCloudAccount(String cloudAccount) {
		this.cloudAccount = cloudAccount;
	}

	public String getApplicantId() {
		return applicantId;
	}

	public void setApplicantId(String applicantId) {
		this.applicantId = applicantId;
	}

	public String getApplicantName() {
		return applicantName;
	}

	public void setApplicantName(String applicantName) {
		this.applicantName = applicantName;
	}

	public String getApplicantDepart() {
		return applicantDepart;
	}

	public void setApplicantDepart(String applicantDepart) {
		this.applicantDepart = applicantDepart;
	}

	public String getApplicantSub() {
		return applicantSub;
	}

	public void setApplicantSub(String applicantSub) {
		this.applicantSub = applicantSub;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

	public String getApplyType() {
		return applyType;
	}

	public void setApplyType(String applyType) {
		this.applyType = applyType;
	}

	public String getApplyStatus() {
		return applyStatus;
	}

	public void setApplyStatus(String applyStatus) {
		this.applyStatus = applyStatus;
	}

	public String getDescripton() {
		return descripton;
	}

	public void setDescripton(String descripton) {
		this.descripton = descripton;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getAuthCode() {
		return authCode;
	}

	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}

	public String getOperateType() {
		return operateType;
	}

	public void setOperateType(String operateType) {
		this.operateType = operateType;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setModifyDate(String modifyDate) {
		this.modifyDate = modifyDate;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
