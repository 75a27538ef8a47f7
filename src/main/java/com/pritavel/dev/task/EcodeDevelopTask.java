/*
 * Timer task whose every run calls initDevelop on a new AuthDao.
 */
package com.pritavel.dev.task;

import com.pritavel.dev.dao.AuthDao;

import java.util.TimerTask;

/**
 * @Description 每五分钟刷新develop系列缓存
 */

public class EcodeDevelopTask extends TimerTask {

    @Override
    public void run() {
        new AuthDao().initDevelop();
    }
}
