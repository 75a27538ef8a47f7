/*
 * Holds one node of an in-memory tree of folders and files; children holds nodes of the same type,
 * so one node stands for its whole subtree. AppService builds these nodes from an unpacked app
 * package, sets treeType to "folder" or "file", and later rewrites status and oldContent when it
 * compares two trees. Apart from toString, every member is a private field with a plain getter and
 * setter, and the setters store the given lists and maps as passed in.
 */
package com.pritavel.dev.entry;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class TreeType implements Serializable {
	 
	/**
	 * Fixed stream version; changing it makes instances serialized earlier fail to deserialize
	 * with InvalidClassException.
	 */
	private static final long serialVersionUID = 5766911793806317341L;

	/**
	 * AppService gives each node a new EcodeUtil.uuid value on every read, so the same path gets
	 * different ids across two reads and comparisons match on name and treeType instead.
	 */
	private String id;

	private String initialAppId;

	private String caseVersion;
	
	private String demoType;

	private String name;

	private String state;

	/**
	 * AppService tests this against the exact strings "folder" and "file"; readList returns the
	 * first node whose value is "folder".
	 */
	private String treeType;

	private boolean exist= false;

	private boolean hasChild;

	private Map<String,Object> obj;

	/**
	 * AppService.readFile replaces this list on every read, and mergeTree replaces it with the
	 * merged list after removing matched entries from the old one.
	 */
	private List<TreeType> children;

	private String parentId;

	private String creTime;

	private String modTime;

	private boolean lockFlag=false;

	private boolean encrypted=false;

	private boolean encoded=false;

	private boolean coverConfig=false;

	private boolean rootFolderFlag=false;

	/**
	 * Written by AppService as "constant", "modified", "additional" or "deleted"; readFile uses
	 * the caller's status, or "additional" when none is given.
	 */
	private String status;

	private String content;

	/**
	 * Set by mergeTree only on modified files and on additional nodes, which get an empty string;
	 * other nodes keep what they had.
	 */
	private String oldContent;

	private String filePath;

	/**
	 * Lowercase hex MD5 of the file bytes computed by readFile; mergeTree compares hashes when
	 * both sides have one.
	 */
	private String md5;

	private String caseType;

	private String shareMd;

	private String debugMode;

	private Map<String,Object> authInfo;

    private String businessId;

    private boolean keepAppIdFlag=false;

    private String grand;

    private String develop;
    
    private String currentPermission;
	
    /**
     * readFile expects keys "config.js" and "config_default.js", each a fastjson JSONObject with a
     * "content" string, and turns them into a synthetic config folder.
     */
    private Map<String, Object> confParams;
    
    
	public String getCurrentPermission() {
		return currentPermission;
	}

	public void setCurrentPermission(String currentPermission) {
		this.currentPermission = currentPermission;
	}

	public String getGrand() {
		return grand;
	}

	public void setGrand(String grand) {
		this.grand = grand;
	}

	public String getDevelop() {
		return develop;
	}

	public void setDevelop(String develop) {
		this.develop = develop;
	}

	public boolean isKeepAppIdFlag() {
        return keepAppIdFlag;
    }

    public void setKeepAppIdFlag(boolean keepAppIdFlag) {
        this.keepAppIdFlag = keepAppIdFlag;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public boolean getLockFlag() {
        return lockFlag;
    }

    public void setLockFlag(boolean lockFlag) {
        this.lockFlag = lockFlag;
    }

    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTreeType() {
		return treeType;
	}

	public void setTreeType(String treeType) {
		this.treeType = treeType;
	}

	public boolean isExist() {
		return exist;
	}

	public void setExist(boolean exist) {
		this.exist = exist;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}

	public Map<String, Object> getObj() {
		return obj;
	}

	public void setObj(Map<String, Object> obj) {
		this.obj = obj;
	}

	/**
	 * Returns the live list, so mergeTree's removeAll calls on it change this node.
	 */
	public List<TreeType> getChildren() {
		return children;
	}

	public void setChildren(List<TreeType> children) {
		this.children = children;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getCreTime() {
		return creTime;
	}

	public void setCreTime(String creTime) {
		this.creTime = creTime;
	}

	public String getModTime() {
		return modTime;
	}

	public void setModTime(String modTime) {
		this.modTime = modTime;
	}
	
	public Map<String, Object> getConfParams() {
		return confParams;
	}

	public void setConfParams(Map<String, Object> confParams) {
		this.confParams = confParams;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getOldContent() {
		return oldContent;
	}

	public void setOldContent(String oldContent) {
		this.oldContent = oldContent;
	}
	

	public String getCaseType() {
		return caseType;
	}

	public void setCaseType(String caseType) {
		this.caseType = caseType;
	}
	
	public Map<String, Object> getAuthInfo() {
		return authInfo;
	}

	public void setAuthInfo(Map<String, Object> authInfo) {
		this.authInfo = authInfo;
	}

	public String getInitialAppId() {
		return initialAppId;
	}

	public void setInitialAppId(String initialAppId) {
		this.initialAppId = initialAppId;
	}

	public String getShareMd() {
		return shareMd;
	}

	public void setShareMd(String shareMd) {
		this.shareMd = shareMd;
	}

	public String getDebugMode() {
		return debugMode;
	}

	public void setDebugMode(String debugMode) {
		this.debugMode = debugMode;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isCoverConfig() {
		return coverConfig;
	}

	public void setCoverConfig(boolean coverConfig) {
		this.coverConfig = coverConfig;
	}

	public String getCaseVersion() {
		return caseVersion;
	}

	public void setCaseVersion(String caseVersion) {
		this.caseVersion = caseVersion;
	}

	public String getDemoType() {
		return demoType;
	}

	public void setDemoType(String demoType) {
		this.demoType = demoType;
	}

	public boolean isEncoded() {
		return encoded;
	}

	public void setEncoded(boolean encoded) {
		this.encoded = encoded;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public boolean isRootFolderFlag() {
		return rootFolderFlag;
	}

	public void setRootFolderFlag(boolean rootFolderFlag) {
		this.rootFolderFlag = rootFolderFlag;
	}

	@Override
	public String toString() {
		// Prints only some of the fields, but children and obj use their own toString, so a node
		// prints its entire subtree.
		return "TreeType{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", treeType='" + treeType + '\'' +
				", exist=" + exist +
				", hasChild=" + hasChild +
				", obj=" + obj +
				", children=" + children +
				", parentId='" + parentId + '\'' +
				", creTime='" + creTime + '\'' +
				", modTime='" + modTime + '\'' +
				", demoType='" + demoType + '\'' +
				'}';
	}
}
