/* Stand-in for the host platform's service registry: one server (no cluster); schedule jobs are those of the schedule cache. */
package weaver.general;

import weaver.interfaces.cache.impl.IntegrationCache4Schedule;

public class StaticObj {

	private static final StaticObj INSTANCE = new StaticObj();

	public static StaticObj getInstance() {
		return INSTANCE;
	}

	public boolean isCluster() {
		return false;
	}

	/** "schedule.<pointid>": the job cached for that point when it is of type cls, else null. */
	public static Object getServiceByFullname(String fullname, Class cls) {
		if (fullname == null || !fullname.startsWith("schedule.")) {
			return null;
		}
		Object job = new IntegrationCache4Schedule().getCacheByKey(fullname.substring("schedule.".length()));
		return cls.isInstance(job) ? job : null;
	}
}
