/* Stand-in for the host platform's form manager: hands out workflow_bill ids, which are negative and count down. */
package weaver.workflow.form;

import com.engine.edc.util.DBUtil;

public class FormManager {

	/** One below the smallest workflow_bill id (and below 0). */
	public int getNewFormId() {
		synchronized (FormManager.class) {
			Integer min = DBUtil.queryForObject("select min(id) from workflow_bill", Integer.class);
			return Math.min(min == null ? 0 : min.intValue(), 0) - 1;
		}
	}
}
