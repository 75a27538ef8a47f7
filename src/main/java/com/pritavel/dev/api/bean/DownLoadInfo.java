package com.pritavel.dev.api.bean;

/**
 * What a download from the app market answered: the response body (a JSON with the file data
 * and its signature).
 */
public class DownLoadInfo {

	private final String result;

	public DownLoadInfo(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}
}
