/*
 * Defines relative file-system paths built with File.separator, so they use the platform's
 * separator, plus a few URL paths that always use "/". No file-system path here starts with a
 * separator, and most directory paths end with one so a file name can follow directly.
 * File.separator is read at run time, so these fields are not compile-time constants; they are set
 * in declaration order when the class loads.
 */
package com.pritavel.dev.constant;

import java.io.File;

/**
 * 路径通用参数
 */
public class PathConst {

    /**
     * Ends with "fileid=", so an id follows directly: DOWNLOAD + 42 ends in "?fileid=42".
     */
    public static final String DOWNLOAD = "/weaver/weaver.file.FileDownload?fileid=";

    public static final String CLOUDSTORE = "cloudstore";

    /**
     * No trailing separator, unlike the next two: on Linux this is "cloudstore/dev", while
     * AUTORELEASE is "cloudstore/autorelease/".
     */
    public static final String CLOUDSTORE_DEV = CLOUDSTORE + File.separator + "dev";
    public static final String CLOUDSTORE_AUTORELEASE = CLOUDSTORE + File.separator + "autorelease" + File.separator;
    public static final String CLOUDSTORE_ECODE = CLOUDSTORE + File.separator + "ecode" + File.separator;
    /**
     * Built from CLOUDSTORE_ECODE, which must stay declared above it and already ends in a
     * separator, giving "cloudstore/ecode/import/" on Linux.
     */
    public static final String CLOUDSTORE_IMPORT = CLOUDSTORE_ECODE + "import" + File.separator;
    public static final String CLOUDSTORE_IMPORTED = CLOUDSTORE_ECODE + "imported" + File.separator;
		public static final String INIT_JS = CLOUDSTORE + File.separator + "dev" + File.separator + "init.js";
    public static final String INIT_CSS = CLOUDSTORE + File.separator + "dev" + File.separator + "init.css";
    public static final String ECODE_JS = CLOUDSTORE + File.separator + "dev" + File.separator + "ecode.js";
    public static final String WEAJS_JS = CLOUDSTORE + File.separator + "dev" + File.separator + "weaJs.js";
    public static final String DEV_CONFIG_JS = CLOUDSTORE + File.separator + "dev" + File.separator + "config.js";
    public static final String DEV_ECODESDK_JS = CLOUDSTORE + File.separator + "dev" + File.separator + "ecodeSDK.js";
    /**
     * Lies under spa, not cloudstore; SPA_CONFIG_URL is its URL form, and CONFIG_BAK is a sibling
     * file in the same directory.
     */
    public static final String CONFIG_JS = "spa" + File.separator + "coms" +  File.separator + "ssoConfig" + File.separator + "config.js";
    public static final String CONFIG_BAK = "spa" + File.separator + "coms" +  File.separator + "ssoConfig" + File.separator + "config.bak";

    public static final String DEFAULT_CATEGORY = CLOUDSTORE + File.separator + "release" + File.separator;
    public static final String NEW_INIT_CATEGORY = CLOUDSTORE + File.separator + "dev" + File.separator + "init" + File.separator;
    public static final String NEW_INIT_URL = "/cloudstore/dev/init/";

    public static final String SPA_CONFIG_URL = "/spa/coms/ssoConfig/config.js";

    public static final String UPLOAD_TMPFILE = CLOUDSTORE + File.separator + "system" + File.separator + "uploadTmpFile" + File.separator;
    public static final String DOWNLOAD_TMPFILE = CLOUDSTORE + File.separator + "system" + File.separator + "download" + File.separator;
    public static final String EXPORT_TMPFILE = CLOUDSTORE + File.separator + "system" + File.separator + "tmpFile" + File.separator;
    public static final String ECODE_BACKUP = CLOUDSTORE + File.separator + "system" + File.separator + "backup" + File.separator;
		public static final String EXPORT_TMPFILE_IMAGE = CLOUDSTORE + File.separator + "system" + File.separator + "tmpFile" + File.separator + "image" + File.separator;

    /**
     * Lies outside cloudstore, as "ecode/version.json" on Linux.
     */
    public static final String ECODE_VERSION = "ecode" + File.separator + "version.json";

    public static final String LIB_PATH = "WEB-INF" + File.separator + "lib" + File.separator;
    public static final String CLASSBEAN_PATH = "classbean" + File.separator;
    public static final String CLASSES_PATH = "WEB-INF" + File.separator + "classes" + File.separator;
    public static final String BACKUP_PATH = CLOUDSTORE + File.separator + "backup" + File.separator;
    public static final String BACKUP_PATH_CLASS = CLOUDSTORE + File.separator + "backup" + File.separator + "class" + File.separator;

    public static final String MOBILEMODE_FOLDER = "mobilemode" + File.separator + "templet" + File.separator;
}
