/*
 * Plain holder of eight fields with getters and setters and no logic; id is an int that reads 0
 * until set, and the seven string fields read null.
 */
package com.pritavel.dev.bean;

public class Permission {

	private int id;

	/**
	 * folderId and typeId are separate strings; nothing here requires that one or both be set.
	 */
	private String folderId;

	private String typeId;

	private String objectId;

	private String objectType;

	/**
	 * A string with no restriction on its value; the class neither parses nor checks it.
	 */
	private String permission;

	private String status;

	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
