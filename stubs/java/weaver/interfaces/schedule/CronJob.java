/* Stand-in for the host platform's scheduled-job type (the kind of service registered under "schedule.<pointid>"). */
package weaver.interfaces.schedule;

public interface CronJob {
}
