package com.pritavel.ecode.task;

import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.ecode.dao.ReleaseDao;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import weaver.hrm.User;

/**
 * 后台发布：重新发布队列中仍为已发布状态的应用（ReleaseDao.releaseApi，系统管理员）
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
                    new ReleaseDao().releaseApi(appId, new User(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
