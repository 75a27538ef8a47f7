/* Stand-in for the host platform's schedule helper: builds the job of a schedule point (the stand-in's jobs keep no settings). */
package weaver.general;

import weaver.interfaces.schedule.BaseCronJob;

public class SplitPageTransmethod {

	public BaseCronJob getJobByPointId(String pointId) {
		return new BaseCronJob();
	}
}
