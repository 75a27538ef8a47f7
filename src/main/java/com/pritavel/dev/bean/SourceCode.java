/*
 * Pairs an int id with a content string, with only getters and setters.
 */
package com.pritavel.dev.bean;

public class SourceCode {

	private int id;

	private String content;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
