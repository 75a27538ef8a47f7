/*
 * Holds the string keys, file names, URL paths, regex patterns and permission names that the
 * program shares, as public static final fields, so callers compare against or build strings from
 * one copy of each value. Every field except ALLOWLIST is a compile-time constant String, which
 * Java copies into each class that uses it, so a changed value here only takes effect once those
 * classes are recompiled. Several names share one value, for example DEBUG_MODE and DEBUGMODE, so
 * an equality check cannot tell them apart.
 */
package com.pritavel.dev.constant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 编码通用参数
 */
public class CodeConst {

    /**
     * Operation codes come in groups: a general verb such as INSERT, then variants that join the
     * verb and a target in camel case, e.g. "insert" + "File" gives INSERT_FILE; String.equals is
     * case-sensitive, so "insertfile" matches none of them.
     */
    public static final String INSERT = "insert";
    public static final String INSERT_FILE = "insertFile";
    public static final String INSERT_FOLDER = "insertFolder";
    public static final String INSERT_TYPE = "insertType";

    public static final String UPDATE = "update";
    public static final String UPDATE_NAME = "updateName";
    public static final String UPDATE_CONTENT = "updateContent";

    public static final String PRE_LOADING = "preLoading";
    public static final String PRE_LOADING_OPEN = "preLoadingOpen";
    public static final String PRE_LOADING_CLOSE = "preLoadingClose";

    /**
     * Each target of delete has a logical and a physical variant, six values in all, and no two
     * are equal, so one string selects exactly one target and one mode.
     */
    public static final String DELETE = "delete";
    public static final String DELETE_FILE_LOGICALLY = "deleteFileLogically";
    public static final String DELETE_FILE_PHYSICALLY = "deleteFilePhysically";
    public static final String DELETE_FOLDER_LOGICALLY = "deleteFolderLogically";
    public static final String DELETE_FOLDER_PHYSICALLY = "deleteFolderPhysically";
    public static final String DELETE_TYPE_LOGICALLY = "deleteTypeLogically";
    public static final String DELETE_TYPE_PHYSICALLY = "deleteTypePhysically";

    public static final String TOPPING = "topping";
    public static final String TOPPING_FILE = "toppingFile";
    public static final String TOPPING_FOLDER = "toppingFolder";
    public static final String TOPPING_TYPE = "toppingType";

    public static final String COPY = "copy";
    public static final String COPY_FILE = "copyFile";
    public static final String COPY_FOLDER = "copyFolder";
    public static final String COPY_TYPE = "copyType";

    public static final String CUT = "cut";
    public static final String CUT_FILE = "cutFile";
    public static final String CUT_FOLDER = "cutFolder";
    public static final String CUT_TYPE = "cutType";

    /**
     * UNPUBLISH is a separate value, not a variant that starts with "publish", so a
     * startsWith(PUBLISH) test matches PUBLISH_ALLOW and PUBLISH_FORBIDDEN but not UNPUBLISH.
     */
    public static final String PUBLISH = "publish";
    public static final String UNPUBLISH = "unpublish";
    public static final String PUBLISH_ALLOW = "publishAllow";
    public static final String PUBLISH_FORBIDDEN = "publishForbidden";

    public static final String SHARE = "share";
    public static final String SHARE_OPEN = "shareOpen";
    public static final String SHARE_CLOSE = "shareClose";

    /**
     * Same value as DEBUGMODE below; a switch on strings cannot use both as case labels, because
     * duplicate case values do not compile.
     */
    public static final String DEBUG_MODE = "debugMode";
    public static final String DEBUG_MODE_OPEN = "debugModeOpen";
    public static final String DEBUG_MODE_CLOSE = "debugModeClose";

    public static final String FILTER_CONSOLE = "filterConsole";
    public static final String FILTER_CONSOLE_OPEN = "filterConsoleOpen";
    public static final String FILTER_CONSOLE_CLOSE = "filterConsoleClose";

    public static final String EXPORT = "export";
    public static final String EXPORT_UPGRADE_PACKAGE = "exportUpgradePackage";

    public static final String SHARED_CASE = "sharedCase";
    public static final String SHARED_CASE_SUBMIT = "sharedCaseSubmit";
    public static final String SHARED_CASE_IMPORT = "sharedCaseImport";

    public static final String UPLOAD = "upload";
    public static final String RELEASE = "release";
    public static final String RECOVER = "recover";
    public static final String REVERT = "revert";
    public static final String INPORT = "import";
    public static final String FILE = "file";
    public static final String FOLDER = "folder";
    /**
     * Same value as BUSINESSTYPE_TYPE, so the two are interchangeable in comparisons.
     */
    public static final String TYPE = "type";
    public static final String EXPORT_TREE = "tree";
    public static final String CODE = "code";
    /**
     * Lower-case database identifiers, compared exactly, so "MySQL" would not match MYSQL.
     */
    public static final String MYSQL = "mysql";
    public static final String ORACLE = "oracle";
    public static final String SQLSERVER = "sqlserver";
    public static final String CONSOLE = "console";

    public static final String EDESIGN = "edesign";


    /**初始化操作标识*/
    public static final String SYSTEM = "system";
    public static final String INIT = "init";
    public static final String SYNC = "sync";
    public static final String DEBUG = "debug";
    /**
     * Duplicates DEBUG_MODE's value.
     */
    public static final String DEBUGMODE = "debugMode";
    public static final String ATTACHMENT2DB = "attachment2db";
    public static final String NEWBACKUP = "newBackup";
    public static final String RESOURCE2DB = "resource2db";
    public static final String READDBFIRST = "readdbfirst";
    public static final String ECODE_VERSION = "ecodeVersion";
    public static final String DATAAUTHORITY = "dataAuthority";
    public static final String LICENSE = "license";
    public static final String DEVELOPAUTH = "developAuth";
    public static final String SHIELDINIT = "shieldInit";
    public static final String RELEASEPATH = "releasePath";
    /**
     * Each _SWITCH field pairs with the key above it and adds "Switch" to its value, e.g.
     * "releasePath" becomes "releasePathSwitch"; CACHE_FIXED_VERSION_SWITCH follows the same rule.
     */
    public static final String RELEASEPATH_SWITCH = "releasePathSwitch";
    /**发布渠道选择*/
    public static final String RELEASEROUTE = "releaseRoute";

    public static final String CACHE_FIXED_VERSION = "fixedVersion";
    public static final String CACHE_FIXED_VERSION_SWITCH = "fixedVersionSwitch";

    /*普通参数*/
    public static final String UNDELETABLE = "undeletable";
    /**
     * The field is named ROOTID, but its value is just "root".
     */
    public static final String ROOTID = "root";
    public static final String RELEASED_FILE = "releasedFile";

    public static final String JS = "js";
    public static final String CSS = "css";
    public static final String MD = "md";
    public static final String JSON = "json";
    /**
     * Dotted forms suit suffix tests: "index.js".endsWith(DOT_JS) is true, while endsWith(JS)
     * would also accept a name such as "notjs" that has no dot.
     */
    public static final String DOT_JS = ".js";
    public static final String DOT_CSS = ".css";
    public static final String DOT_MD = ".md";
    public static final String DOT_JSON = ".json";

    /**
     * Equal to "index" + DOT_JS; INDEX_CSS likewise equals "index" + DOT_CSS.
     */
    public static final String INDEX_JS = "index.js";
    public static final String INDEX_CSS = "index.css";

    public static final String ORDERBY = "orderby";
    public static final String PROHIBITED_PATH = "prohibited";
    public static final String AVAILABLE_PATH = "available";
    public static final String RELEASED_STATUS = "released";

    /**
     * Each default file name inserts "_default" before the extension of the matching name, e.g.
     * "config.js" becomes "config_default.js".
     */
    public static final String CONFIG = "config.js";
    public static final String CONFIG_DEFAULT = "config_default.js";
    public static final String CONFIG_LOAD = "configLoad.js";
    public static final String CONFIG_LOAD_DEFAULT = "configLoad_default.js";
    public static final String CONFIG_JSON = "config.json";
    public static final String CONFIG_JSON_DEFAULT = "config_default.json";

    /**
     * Keys for the config files above; they end in "_id" and use a bare name in place of the file
     * name, e.g. "configJson_id" stands for "config.json".
     */
    public static final String CONFIG_ID = "config_id";
    public static final String CONFIG_DEFAULT_ID = "config_default_id";
    public static final String CONFIG_LOAD_ID = "configLoad_id";
    public static final String CONFIG_LOAD_DEFAULT_ID = "configLoad_default_id";
    public static final String CONFIG_JSON_ID = "configJson_id";
    public static final String CONFIG_JSON_DEFAULT_ID = "configJson_default_id";
    public static final String WEAJS = "weaJs.js";
    public static final String ECODE = "ecode.js";
    public static final String ECODESDK = "ecodeSDK.js";
    public static final String DEVCONFIG = "devConfig.js";

    /**
     * URL paths always use "/", whatever File.separator is. DEFAULT_URL has no trailing slash, but
     * EXPORT_URL ends with one, so EXPORT_URL + name is already a full path.
     */
    public static final String DEFAULT_URL = "/cloudstore/release";
    public static final String DEFAULT_CUSTOM_URL = "/cloudstore/custom";
    public static final String EXPORT_URL = "/cloudstore/system/tmpFile/";
    /**
     * EXPORT_JS_PRE_STATE also starts with this prefix, so "compiled_prestate_a.js" passes
     * startsWith for both; test the longer prefix first to tell them apart.
     */
    public static final String EXPORT_JS_COMPILED = "compiled_";
    public static final String EXPORT_JS_PRE_STATE = "compiled_prestate_";
    /**
     * The prefix ends with a hyphen, so a name appended to it reads e.g. "eCoding-x".
     */
    public static final String ECODING_PREFIX = "eCoding-";

    /**覆盖前备份*/
    public static final String BAK_BEFORE_COVER = "_bak";

    /**代码系统initJs、Css*/
    public static final String INITJS = "init.js";
    /**
     * Equals "/cloudstore/dev/" + INITJS; INITCSS_URL is built from INITCSS the same way.
     */
    public static final String INITJS_URL = "/cloudstore/dev/init.js";
    public static final String INITCSS = "init.css";
    public static final String INITCSS_URL = "/cloudstore/dev/init.css";

    /**
     * Compared as one exact literal, marker characters included, so any change to it stops
     * equality with strings that hold the old text.
     */
    public static final String SYS_FOLDER = "~`~`7 系统配置`~`8 system configuration`~`9 係統配置`~`~";

    /**
     * Hyphenated, unlike the camel-case operation codes above.
     */
    public static final String PRE_STATE = "pre-state";
    public static final String POST_STATE = "post-state";
    public static final String USER = "user";
    public static final String ALL = "all";
    public static final String DIR = "dir";
    public static final String MINE = "mine";
    public static final String APP = "app";
    public static final String ZIP = "zip";
    /**
     * Single lower-case letters; "Y" does not equal YES.
     */
    public static final String YES = "y";
    public static final String NO = "n";

    /**
     * Plain literals with an unescaped dot, unlike the regex patterns that follow; inside a regex
     * method the dot would match any character.
     */
    public static final String ECODE_IMP = "ecodeSDK.imp";
    public static final String ECODE_EXP = "ecodeSDK.exp";

    /**
     * Regex patterns: the Java source "\\$\\{appId\\}" yields \$\{appId\}, which replaceAll reads
     * as the literal placeholder ${appId}. Passed to replace() instead, it would only match the
     * text with its backslashes.
     */
    public static final String APPID = "\\$\\{appId\\}";
    public static final String EDESIGN_APPID = "\\$\\{edesignAppId\\}";
    public static final String APPRES = "\\$\\{appRes\\}";
    public static final String APPJSON = "\\$\\{appJson\\}";

    /**JS文件换行符*/
    public static final String NEWLINE = "\n";

    /**
     * Singular "resource", a different value from RESOURCES "resources".
     */
    public static final String RESOURCE = "resource";

    /**
     * Same value as JAR below.
     */
    public static final String ATTRIBUTE_JAR = "jar";
    public static final String ATTRIBUTE_CLASS = "class";
    public static final String ATTRIBUTE_CONF = "config";
    public static final String ATTRIBUTE_CONF_LOAD = "configLoad";
    public static final String ATTRIBUTE_NONCODE = "non-code";



    public static final String RESOURCES = "resources";
    public static final String JAR = "jar";

    /**
     * Plain markers for indexOf or contains; the _PATTERN fields below are their regex-escaped
     * forms for split or replaceAll.
     */
    public static final String RESOURCES_FLAG = "${";
    public static final String JAR_FLAG = "&{";

    public static final String RESOURCES_FLAG_PATTERN = "\\$\\{";
    public static final String JAR_FLAG_PATTERN = "\\&\\{";

    /**
     * The value is "use strict"\; with a backslash, which as a regex matches the statement "use
     * strict"; while contains() would look for the backslash too.
     */
    public static final String USE_STRICT = "\"use strict\"\\;";

    /**
     * Permission names take the form "Name:Action" and are matched as whole strings.
     */
    public static final String ACCESS_RIGHT = "CodingOnline:Front-end";
    public static final String ACCESS_ECODESYSTEM = "CodingOnlineAdmin:Front-end";
    public static final String ACCESS_TEMPLATE_EDIT = "SystemTemplate:Edit";
    public static final String ACCESS_HOMEPAGE = "homepage:Maint";
    public static final String ACCESS_FORM_MANAGER = "FormManage:All";
    public static final String ACCESS_WORKFLOW_MANAGER = "WorkflowManage:All";
    public static final String ACCESS_FORM_TEMPLATE = "HtmlLayoutListManage:All";
    public static final String ACCESS_DOCMOULD_EDIT = "DocMouldEdit:Edit";
    public static final String ACCESS_FORM_SETTING = "edc:formEnCodeSetting";
    public static final String ACCESS_EXCEL_SETTING = "edc:excelSetting";
    public static final String ACCESS_MOBILEMODE = "MobileModeSet:All";
    public static final String CLOUDSTORE_APP_REPORT_FIND = "CloudStoreAppReport:find";
    public static final String CLOUDSTORE_APP_REPORT_MANAGE = "CloudStoreAppReport:manage";

    public static final String EDESIGN_RIGHT = "EDesign:Edit";

    /**
     * A fixed 32-character hexadecimal identifier, compared as an exact string.
     */
    public final static String CASEID = "01d05961c5b84c68b7a95a8b856e2aef";

    public final static String APPLYING = "applying";
    public final static String SHARED = "shared";
    public final static String TO_SHARE = "toShare";
    public final static String THEME = "theme";

    public final static String LOGIN = "login";
    public final static String DEMOTYPE = "workflow";
    public final static String WORKFLOW_CHART = "workflowChart";
    public final static String WORKFLOW_PATH = "workflowPath";
    public final static String WORKFLOW_STYLE = "workflowStyle";
    public final static String FORM_DISPLAY_TEMPLATE = "formDisplayTemplate";
    public final static String FORM_PRINT_TEMPLATE = "formPrintTemplate";
    public final static String FORM_MOBILE_TEMPLATE = "formMobileTemplate";
    public final static String PORTAL_THEME = "portalTheme";
    public final static String LOGIN_PORTAL_THEME = "loginPortalTheme";
    public final static String DOC_VIEW_TEMPLATE = "docViewTemplate";
    public final static String DATACENTER_APP = "dataCenterApp";
    public final static String DATACENTER_FORM = "dataCenterForm";
    public final static String PORTAL_ELEMENT_LIB = "portalElementLib";
    public final static String ELEMENT_STYLE_LIB = "portalElementStyleLib";
    public final static String LOGIN_PORTAL = "loginPortal";
    public static final String MOBILEMODE_SKIN = "mobileModeSkin";
    public static final String MOBILEMODE_TEMPLATE = "mobileModeTemplate";
    public static final String MOBILEMODE_FUNCTION = "mobileModeFunction";
    public static final String MOBILEMODE_API = "mobileModeApi";
    public static final String MOBILEMODE_APP = "mobileModeApp";
    public static final String FORMMODE = "formMode";
    public static final String FORMMODE_APP = "formModeApp";
    public static final String FORMMODE_SCENE = "formModeScene";

    /**
     * Holds 19 of the type codes above; LOGIN, DEMOTYPE, PORTAL_THEME, LOGIN_PORTAL_THEME and
     * PORTAL_ELEMENT_LIB are not in it. The values are copied into an ArrayList, so the list can
     * grow, unlike the fixed-size result of Arrays.asList. final only fixes the reference, so any
     * class can add or remove entries, and every reader sees the change. contains() checks each
     * entry in turn, with case-sensitive equals.
     */
    public final static List<String> ALLOWLIST = new ArrayList<>(Arrays.asList(WORKFLOW_CHART, WORKFLOW_STYLE,
            DOC_VIEW_TEMPLATE, DATACENTER_APP, DATACENTER_FORM,
            ELEMENT_STYLE_LIB, MOBILEMODE_SKIN, MOBILEMODE_TEMPLATE,
            MOBILEMODE_FUNCTION, MOBILEMODE_API, MOBILEMODE_APP,
            FORMMODE, FORMMODE_APP, FORMMODE_SCENE,
            LOGIN_PORTAL, WORKFLOW_PATH, FORM_DISPLAY_TEMPLATE, FORM_PRINT_TEMPLATE, FORM_MOBILE_TEMPLATE));

    /*文件分块大小*/
    public static final String BIG = "big";
    /**
     * Labels for chunk size, given as the words "big" and "small" rather than as numbers.
     */
    public static final String SMALL = "small";

    /**
     * Suffixes with a leading underscore, e.g. "x" + MODIFYDATE_ gives "x_modifydate".
     */
    public static final String MODIFYDATE_ = "_modifydate";
    public static final String MODIFYTIME_ = "_modifytime";

    /**
     * Escaped for regex use in the same way as APPID, matching the literal ${featuredPortal}.
     */
    public final static String FEATURED_PORTAL = "\\$\\{featuredPortal\\}";
    /**
     * Same value as TYPE above.
     */
    public final static String BUSINESSTYPE_TYPE = "type";
    public final static String BUSINESSTYPE_PROJECT = "project";
}
