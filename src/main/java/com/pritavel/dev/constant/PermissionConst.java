package com.pritavel.dev.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PermissionConst {

	/** the permission names, as ranked by PermissionDao's SQL */
	public static final List<String> PERMISSION_LIST = Collections.unmodifiableList(
			Arrays.asList("readonly", "editable", "deletable", "configuration"));
}
