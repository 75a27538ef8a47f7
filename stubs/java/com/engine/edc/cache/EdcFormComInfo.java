/* Stand-in for the host platform's cache of data-center forms: reads the form's table name from workflow_bill. */
package com.engine.edc.cache;

import com.engine.edc.util.DBUtil;

public class EdcFormComInfo {

	/** The tablename of workflow_bill row formId; "" when there is none. */
	public String getTableName(String formId) {
		String table = DBUtil.queryForObject("select tablename from workflow_bill where id = ?", String.class, formId);
		return table == null ? "" : table;
	}
}
