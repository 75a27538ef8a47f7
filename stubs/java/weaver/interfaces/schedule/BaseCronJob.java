/* Stand-in for the host platform's scheduled job: its cron expression and run status ("0" running, "1" stopped). */
package weaver.interfaces.schedule;

public class BaseCronJob implements CronJob {

	private String cronExpr;

	private String jobStatus;

	public void setCronExpr(String cronExpr) {
		this.cronExpr = cronExpr;
	}

	public void setJobStatus(String jobStatus) {
		this.jobStatus = jobStatus;
	}
}
