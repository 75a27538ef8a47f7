/* Stand-in for the host platform's data-center app right: one edc_appRightSetting row (filled by DBUtil from the
 * columns of the same names). */
package com.engine.edc.entity;

public class EdcAppRight {

	private int isRelatedCreator;

	private int shareType;

	private Integer showlevel;

	private Integer showlevel2;

	private int maxcreatenum;

	private String createtype;

	private String relatedid;

	private int includeSub;

	private int rolelevel;

	private int joblevel;

	private String jobSubCompany;

	private String jobDepartment;

	public int getIsRelatedCreator() {
		return isRelatedCreator;
	}

	public int getShareType() {
		return shareType;
	}

	public Integer getShowlevel() {
		return showlevel;
	}

	public Integer getShowlevel2() {
		return showlevel2;
	}

	public int getMaxcreatenum() {
		return maxcreatenum;
	}

	public String getCreatetype() {
		return createtype;
	}

	public String getRelatedid() {
		return relatedid;
	}

	public int getIncludeSub() {
		return includeSub;
	}

	public int getRolelevel() {
		return rolelevel;
	}

	public int getJoblevel() {
		return joblevel;
	}

	public String getJobSubCompany() {
		return jobSubCompany;
	}

	public String getJobDepartment() {
		return jobDepartment;
	}
}
