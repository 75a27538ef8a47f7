/*
 * Schedules EcodeDevelopTask on a static Timer every five minutes after an equal first delay; end
 * requires start to have run.
 */
package com.pritavel.dev.task;

import java.util.Timer;

public class EcodeDevelopTaskSchedule {

    private static Timer timer;

    public static void start() {
        // 5分钟获取一次
        timer = new Timer();
        timer.schedule(new EcodeDevelopTask(), 300000, 300000);
    }

    public static void end() {
        timer.cancel();
    }
}
