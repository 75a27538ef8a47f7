/*
 * Decodes an authorization code into fields in one step. The constructor decrypts the code with
 * DESUtil, parses the result as JSON and copies each property, and there are no setters
 * afterwards. Any exception in that chain is caught inside the constructor, so callers get an
 * object rather than an error and must check the fields.
 */
package com.pritavel.dev.bean;

import java.net.URLDecoder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.util.DESUtil;

/**
 * An authorization code, decoded. The code is the DESUtil-encrypted JSON of these properties,
 * with authCusName URL-encoded (as AppAuthManager builds it); authDate is yyyy-MM-dd and
 * authTime HH:mm:ss. A code that does not decode leaves every property null.
 */
public class AppAuth {

	private String authCusId;

	private String authCusName;

	private String authAppId;

	private String authAppName;

	private String authType;

	private String authLicense;

	private String authOrderNumber;

	private String authDate;

	private String authTime;

	private String authStatus;

	private String cloudAccount;

	private String applicantId;

	private String applicantName;

	private String applicantDepart;

	private String applicantSub;

	/**
	 * demoId is an int, so a missing value reads 0, not null.
	 */
	private int demoId;

	public AppAuth(String authCode) {
		try {
			// A decrypt result that is null or not a JSON object fails here or on the next line
			// and ends in the catch.
			JSONObject json = JSON.parseObject(DESUtil.getInstance().decrypt(authCode));
			// getIntValue gives 0 when demoId is absent. It is read first, so a later failure,
			// such as a bad escape in authCusName, leaves demoId set and the remaining fields
			// null.
			demoId = json.getIntValue("demoId");
			String cusName = json.getString("authCusName");
			// Decoding turns escapes and + back into characters, so A%20B+C gives A B C. A missing
			// name stays null and never reaches decode.
			authCusName = cusName == null ? null : URLDecoder.decode(cusName, "UTF-8");
			authCusId = json.getString("authCusId");
			authAppId = json.getString("authAppId");
			authAppName = json.getString("authAppName");
			authType = json.getString("authType");
			authLicense = json.getString("authLicense");
			authOrderNumber = json.getString("authOrderNumber");
			authDate = json.getString("authDate");
			authTime = json.getString("authTime");
			authStatus = json.getString("authStatus");
			cloudAccount = json.getString("cloudAccount");
			applicantId = json.getString("applicantId");
			applicantName = json.getString("applicantName");
			applicantDepart = json.getString("applicantDepart");
			applicantSub = json.getString("applicantSub");
		} catch (Exception e) {
			// not a valid code: the fields stay null
		}
	}

	public String getAuthCusId() {
		return authCusId;
	}

	public String getAuthCusName() {
		return authCusName;
	}

	public String getAuthAppId() {
		return authAppId;
	}

	public String getAuthAppName() {
		return authAppName;
	}

	public String getAuthType() {
		return authType;
	}

	public String getAuthLicense() {
		return authLicense;
	}

	public String getAuthOrderNumber() {
		return authOrderNumber;
	}

	public String getAuthDate() {
		return authDate;
	}

	public String getAuthTime() {
		return authTime;
	}

	public String getAuthStatus() {
		return authStatus;
	}

	public String getCloudAccount() {
		return cloudAccount;
	}

	public String getApplicantId() {
		return applicantId;
	}

	public String getApplicantName() {
		return applicantName;
	}

	public String getApplicantDepart() {
		return applicantDepart;
	}

	public String getApplicantSub() {
		return applicantSub;
	}

	public int getDemoId() {
		return demoId;
	}
}
