/* Stand-in for the host platform's scheduled job: the stand-in's scheduler runs nothing, so its cron expression and run status are not kept. */
package weaver.interfaces.schedule;

public class BaseCronJob implements CronJob {

	public void setCronExpr(String cronExpr) {
	}

	public void setJobStatus(String jobStatus) {
	}
}
