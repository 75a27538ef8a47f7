package com.pritavel.ecode.task;

import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.processor.impl.ReleaseAllProcess;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 后台发布：重新发布队列中仍为已发布状态的应用（ReleaseAllProcess.release，系统管理员）；init 文件已由入队方生成
 */
public class EcodeReleaseTask extends TimerTask {

    public static final ConcurrentLinkedQueue<String> relConcurrentLinkedQueue = new ConcurrentLinkedQueue<>();

    private static Timer timer;

    public static synchronized void start() {
        if (timer == null) {
            timer = new Timer("ecode-release", true);
            // 每秒处理一次队列
            timer.schedule(new EcodeReleaseTask(), 1000, 1000);
        }
    }

    @Override
    public void run() {
        Set<String> appIds = new LinkedHashSet<>();
        for (String appId = relConcurrentLinkedQueue.poll(); appId != null; appId = relConcurrentLinkedQueue.poll()) {
            appIds.add(appId);
        }
        CodeFolderDao folderDao = new CodeFolderDao();
        for (String appId : appIds) {
            try {
                if (folderDao.releaseStatus(appId)) {
                    ReleaseAllProcess.release(appId, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
