/*
 * Builds encrypted license keys and starts or stops scheduled jobs. authKey and generateAppKey
 * each gather the customer id, URL-encoded company name and license list from LicenseUtil, add
 * their own fields and every entry of CodeFolderDao.releaseDatas, then return the JSON text
 * encrypted by the DESUtil singleton. The scheduling helpers find a job by the service name
 * "schedule." plus its point id and drive it through QuartzAPIImpl. They keep the schedulesetting
 * table and the schedule integration cache in step with its run status, start writing "0" and stop
 * writing "1".
 */
package com.pritavel.dev.entry;

import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.dao.AuthDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.DESUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.LicenseUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;
import weaver.general.SplitPageTransmethod;
import weaver.general.StaticObj;
import weaver.interfaces.cache.IntegrationCache;
import weaver.interfaces.cache.impl.IntegrationCache4Schedule;
import weaver.interfaces.schedule.BaseCronJob;
import weaver.interfaces.schedule.CronJob;
import weaver.interfaces.schedule.QuartzAPI;
import weaver.interfaces.schedule.QuartzAPIImpl;

/**
 * 权限相关管理
 */
public class AppAuthManager {


    /**
     * 判断是否允许发布
     * @return true 可发布 反之不可
     */
    public boolean allowRelease(String appId){
        // Delegates entirely to AuthDao; appId is passed on without a blank check.
        return new AuthDao().allowRelease(appId);
    }



    /**
     * 获得云库AuthKey
     * */
    public String authKey() throws Exception {
        String cid = LicenseUtil.getCid();
        String cName = LicenseUtil.getCompanyName();
        String license = LicenseUtil.licenseList();

        JSONObject json = new JSONObject();
        json.put("authCusId",cid);
        // The company name is URL-encoded as UTF-8 before going into the JSON, so whoever reads
        // the key must decode it; the other values go in as returned.
        json.put("authCusName",URLEncoder.encode(cName,"UTF-8"));
        json.put("authLicense",license);
        json.put("ecodeVersion",EcodeUtil.ecodeVersion());
        json.put("ecologyKb", EcodeUtil.ecologyVersion());
        // putAll runs last, so any key in releaseDatas with the same name overwrites a field set
        // above.
        json.putAll(new CodeFolderDao().releaseDatas());
        return DESUtil.getInstance().encrypt(json.toJSONString());
    }

    /**
     *
     * @param appId 应用id
     * @return 加密后的应用key
     * @throws Exception
     */
    public String generateAppKey(String appId) throws Exception {
        // A null, empty or whitespace appId is rejected with INVALID_PARAMS before any license
        // lookup.
        if (StringUtils.isBlank(appId)){
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }
        String cid = LicenseUtil.getCid();
        String cName = LicenseUtil.getCompanyName();
        String license = LicenseUtil.licenseList();

        JSONObject json = new JSONObject();
        // Differs from authKey by carrying authAppId and leaving out the two version fields.
        json.put("authAppId",appId);
        json.put("authCusId",cid);
        json.put("authCusName",URLEncoder.encode(cName,"UTF-8"));
        json.put("authLicense",license);
        json.putAll(new CodeFolderDao().releaseDatas());
        return DESUtil.getInstance().encrypt(json.toJSONString());
    }







    /**
     * When started is true the job starts with cron applied if given; otherwise it stops and cron
     * is ignored.
     */
    private void schedule(boolean started,String pointId,String cron) {
        if (started) {
            start(pointId,cron);
        } else {
            stop(pointId);
        }
    }




    private boolean stop(String pointId) {
        RecordSet rs = new RecordSet();
        QuartzAPI api = new QuartzAPIImpl();
        // Jobs are registered under "schedule." plus the point id, e.g. point 42 gives
        // "schedule.42". updateJobStatus already sets runstatus "1" and refreshes the cached job;
        // the boolean returned is the result of the second update below.
        BaseCronJob cronJob = (BaseCronJob) StaticObj.getServiceByFullname("schedule." + pointId, CronJob.class);
        api.stopJob(cronJob);
        updateJobStatus("1",pointId,null);
        String sql = " update schedulesetting set runstatus = '1'  where pointid = ?";
        return rs.executeUpdate(sql, pointId);
    }

    private boolean start(String pointId,String cron) {
        RecordSet rs = new RecordSet();
        QuartzAPI api = new QuartzAPIImpl();
        BaseCronJob cronJob = (BaseCronJob) StaticObj.getServiceByFullname("schedule." + pointId, CronJob.class);
        IntegrationCache cache = new IntegrationCache4Schedule();
        // A job missing from the service registry is built from the point id and put in the cache,
        // so the later cache lookup in updateJobStatus finds it.
        if (cronJob == null) {
            cronJob = new SplitPageTransmethod().getJobByPointId(pointId);
            cache.addCache(pointId, cronJob);
        }
        // A null cron keeps the job's current expression. An invalid one stops the job, marks it
        // "1" without saving the expression and returns false before any restart.
        if (Objects.nonNull(cron)){
            if (!CronExpression.isValidExpression(cron)) {
                api.stopJob(cronJob);
                updateJobStatus("1",pointId,cron);
                return false;
            }
            cronJob.setCronExpr(cron);
        }
        // Stopping first lets start also act as a restart, so a new cron takes effect on a job
        // that was already running.
        api.stopJob(cronJob);
        api.startJob(cronJob);
        updateJobStatus("0",pointId,cron);
        String sql = " update schedulesetting set runstatus = 0  where pointid = ? ";
        return rs.executeUpdate(sql, pointId);
    }

    /**
     * Three cases: with no cron only runstatus changes; an invalid cron forces status "1" whatever
     * was passed; a valid cron is saved along with the status. The cached job then gets the same
     * status, so the table and the cache agree.
     */
    private void updateJobStatus(String status,String pointId,String cron) {
        RecordSet rs = new RecordSet();
        if (Objects.isNull(cron)){
            rs.executeUpdate("UPDATE schedulesetting SET runstatus=? WHERE pointid=?",status,pointId);
        }else if (!CronExpression.isValidExpression(cron)){
            status = "1";
            rs.executeUpdate("UPDATE schedulesetting SET runstatus=? WHERE pointid=?",status,pointId);
        }else {
            rs.executeUpdate("UPDATE schedulesetting SET cronexpr=?,runstatus=? WHERE pointid=?",cron,status,pointId);
        }

        IntegrationCache cache = new IntegrationCache4Schedule();
        BaseCronJob baseCronJob = (BaseCronJob) cache.getCacheByKey(pointId);
        baseCronJob.setJobStatus(status);
        cache.addCache(pointId, baseCronJob);
    }




    public static boolean checking(){
        try {
            String cid = LicenseUtil.getCid();
            RecordSet rs = new RecordSet();
            StringBuilder sb = new StringBuilder();
            String select = "select id from cloudstore_codefolder where deleted = ? and status = ? and parentid = ? and grand = ? ";
            rs.executeQuery(select,0,"released","root","y");
            while (rs.next()){
                String id = rs.getString("id");
                sb.append(id).append(",");
            }
            List<String> params = new ArrayList<>();
            Object[] objects = DBUtil.transListIn(sb.toString(), params);
            String sql = "select appid,authcode from cloudstore_applylist where applytype = ? and customerid = ? and appid in (" + objects[0] + ")";
            rs.executeQuery(sql,"successful",cid,params);

             while (rs.next()){
                 String appid = rs.getString("appid");
                 String authCode = rs.getString("authcode");
                 if (StringUtils.isNotBlank(authCode)){

                 }
             }

        }catch (Exception e){
            e.printStackTrace();
        }

        return false;

    }

    private static boolean checkAuth() {
        return false;
    }


}
