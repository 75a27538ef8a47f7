/* Stand-in for the host platform's form cache: the stand-in caches no forms, so there is nothing to clear. */
package weaver.workflow.form;

public class FormComInfo {

	public void removeFormCache() {
	}
}
