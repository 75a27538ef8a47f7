/*
 * Plain holder of two int fields and one string with getters and setters; roleId and rightId read
 * 0 until set and rolesMark reads null.
 */
package com.pritavel.dev.bean;

public class HrmRole {

	private int roleId;

	private String rolesMark;

	private int rightId;

	public int getRoleId() {
		return roleId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public String getRolesMark() {
		return rolesMark;
	}

	public void setRolesMark(String rolesMark) {
		this.rolesMark = rolesMark;
	}

	public int getRightId() {
		return rightId;
	}

	public void setRightId(int rightId) {
		this.rightId = rightId;
	}
}
