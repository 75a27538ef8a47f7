/* Stand-in for the host platform's workflow cache: the stand-in caches no workflows, so there is nothing to clear. */
package weaver.workflow.workflow;

public class WorkflowComInfo {

	public void removeWorkflowCache() {
	}
}
