/* Stand-in for the host platform's scheduler: the host's scheduled jobs are not part of the stand-in, so starting and stopping one changes nothing. */
package weaver.interfaces.schedule;

public class QuartzAPIImpl implements QuartzAPI {

	public void startJob(BaseCronJob job) {
	}

	public void stopJob(BaseCronJob job) {
	}
}
