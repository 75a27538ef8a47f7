/* Stand-in for the host platform's per-workflow rights: the stand-in grants no per-workflow rights (only the role rights of HrmUserVarify count). */
package weaver.workflow.workflow;

import weaver.hrm.User;

public class WfRightManager {

	public boolean hasPermission3(int workflowId, int type, User user, int level) {
		return false;
	}
}
