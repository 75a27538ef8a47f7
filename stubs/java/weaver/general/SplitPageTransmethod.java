/* Stand-in for the host platform's schedule helper: builds the job of a schedule point from schedulesetting. */
package weaver.general;

import weaver.conn.RecordSet;
import weaver.interfaces.schedule.BaseCronJob;

public class SplitPageTransmethod {

	public BaseCronJob getJobByPointId(String pointId) {
		BaseCronJob job = new BaseCronJob();
		RecordSet rs = new RecordSet();
		rs.executeQuery("select cronexpr from schedulesetting where pointid=?", pointId);
		if (rs.next() && rs.getString("cronexpr") != null) {
			job.setCronExpr(rs.getString("cronexpr"));
		}
		return job;
	}
}
