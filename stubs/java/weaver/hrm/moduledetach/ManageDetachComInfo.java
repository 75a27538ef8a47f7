/* Stand-in for the host platform's module-detach (decentralised management) settings: detach is off in the stand-in. */
package weaver.hrm.moduledetach;

public class ManageDetachComInfo {

	public String getDetachable() {
		return "0";
	}

	public String getWfdetachable() {
		return "0";
	}
}
