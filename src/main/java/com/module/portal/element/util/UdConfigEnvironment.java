package com.module.portal.element.util;

/**
 * Where portal packages are assembled and unpacked. The paths start with "/" and count from the
 * root folder (GCONST.getRootPath()).
 */
public class UdConfigEnvironment {

	/** static resources of imported portal packages, by package uuid */
	public String path = "/page/resource/userfile/udconfig";

	/** working folder of uploads and downloads */
	public String tempPath = "/cloudstore/system/uploadTmpFile/udconfig";

	/** name of the data file in each package's datas folder */
	public String uploadFileName = "udconfig.json";
}
