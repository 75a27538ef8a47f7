/* Stand-in for the host platform's scheduler API. */
package weaver.interfaces.schedule;

public interface QuartzAPI {

	void startJob(BaseCronJob job);

	void stopJob(BaseCronJob job);
}
