/* Stand-in for the host platform's cache of portal base elements: the stand-in caches nothing, so there is nothing to clear. */
package weaver.admincenter.homepage;

public class WeaverBaseElementCominfo {

	public void removeBaseElementCache() {
	}
}
