/*
 * Read-only view of one operation log entry: user, object type, first and second operation types,
 * client and server addresses, app id, data key, content before and after, status and a restored
 * flag. It has getters only and no constructor, so nothing in the class assigns a field, and a new
 * EcodeLog() reads userId 0 and every string null.
 */
package com.pritavel.dev.bean;

public class EcodeLog {

	private int userId;

	private String objectType;

	private String firstOperateType;

	private String secondOperateType;

	private String clientIp;

	private String serverIp;

	private String appId;

	private String dataKey;

	private String originContent;

	private String newContent;

	private String status;

	private String restored;

	public int getUserId() {
		return userId;
	}

	public String getObjectType() {
		return objectType;
	}

	public String getFirstOperateType() {
		return firstOperateType;
	}

	public String getSecondOperateType() {
		return secondOperateType;
	}

	public String getClientIp() {
		return clientIp;
	}

	public String getServerIp() {
		return serverIp;
	}

	public String getAppId() {
		return appId;
	}

	public String getDataKey() {
		return dataKey;
	}

	public String getOriginContent() {
		return originContent;
	}

	public String getNewContent() {
		return newContent;
	}

	public String getStatus() {
		return status;
	}

	public String getRestored() {
		return restored;
	}
}
