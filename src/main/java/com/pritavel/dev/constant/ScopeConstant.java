/*
 * Groups three sets of string codes: lower-case scope values, keys for the init module's JS and
 * CSS and their compiled forms, and upper-case date-range values. equals is case-sensitive, so
 * "today" does not match TODAY.
 */
package com.pritavel.dev.constant;

/**
 * ALL and USER hold the same values as CodeConst.ALL and CodeConst.USER, so either pair works in
 * equality checks.
 */
public class ScopeConstant {

    /**全部*/
    public static final String ALL = "all";

    /**用户*/
    public static final String USER = "user";

    /**部门*/
    public static final String DEPARTMENT = "department";

    /**分部*/
    public static final String SUBCOMPANY = "subcompany";

    /**岗位*/
    public static final String JOB = "job";

    /**角色*/
    public static final String ROLE = "role";

    /**初始化模块JS*/
    public static final String INIT_JS_ATTACH_ID = "initJsAttachId";

    /**初始化模块编译后JS*/
    public static final String INIT_JS_COMPILED_ID = "initJsCompiledId";

    /**初始化模块CSS*/
    public static final String INIT_CSS_ATTACH_ID = "initCssAttachId";

    /**初始化模块编译后CSS*/
    public static final String INIT_cSS_COMPILED_ID = "initCssCompiledId";

    /**今天*/
    public static final String TODAY = "TODAY";

    /**本周*/
    public static final String WEEK = "WEEK";

    /**本月*/
    public static final String MONTH = "MONTH";

    /**上月*/
    public static final String PREMOUNTH = "PREMOUNTH";

    /**本季*/
    public static final String QUARTERLY = "QUARTERLY";

    /**本年*/
    public static final String YEAR = "YEAR";

    /**去年*/
    public static final String PREYEAR = "PREYEAR";

    /**自定义*/
    public static final String SPECIFY = "SPECIFY";

}
