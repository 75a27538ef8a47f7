/*
 * Stores and checks application authorization codes against the current environment's customer id,
 * license code and clock. It uses cloudstore_authorized for authorization records,
 * cloudstore_authlog for usage logs and cloudstore_codefolder for each app's develop flag. An
 * incoming code is decoded into an AppAuth and validated field by field, then either recorded with
 * a log entry or matched to its existing record; develop-type codes also switch the app folder
 * into develop mode. checkAuth and initDevelop sweep effective records and mark failing ones as no
 * longer effective, then delete release files or clear the develop flag. The remaining read
 * methods build record lists, usage logs, per-app status JSON and expiry reminders, several of
 * them re-running the same customer, license and date checks.
 */
package com.pritavel.dev.dao;

import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.AppAuth;
import com.pritavel.dev.bean.AuthLog;
import com.pritavel.dev.bean.Authorized;
import com.pritavel.dev.entry.PagingManager;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.LicenseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;
import weaver.conn.RecordSetTrans;

/**
 * Each method opens its own RecordSet or RecordSetTrans, so the class holds no state between calls
 * and every check reads the current license, customer id and clock afresh.
 */
public class AuthDao {
    /**
     * 应用授权
     *
     * @param authCode
     * @param operateType
     * @param userId
     * @throws Exception 授权失败、客户ID验证失败、授权时间已过期或当前环境的LICENSE没有被授权时抛出
     */
    public void authorized(String authCode, String operateType, int userId) throws Exception {
        // A blank code is rejected before decoding, so AppAuth is never built from an empty string
        // here.
        if (StringUtils.isBlank(authCode)) {
            throw new EcodeException(ExceptionEnum.AUTH_ERROR);
        }
        // The code is decoded once and every later check reads the decoded fields; a blank app id
        // afterwards means the code yielded no usable content.
        AppAuth appAuth = new AppAuth(authCode);
        if (appAuth == null || StringUtils.isBlank(appAuth.getAuthAppId())) {
            throw new EcodeException(ExceptionEnum.AUTH_ERROR);
        }

        // The customer id and license code of the running environment are what the decoded code
        // must match below.
        String curCid = LicenseUtil.getCid();
        String curLicense = LicenseUtil.getLicenseCode();
        // Date and time are read as separate strings and compared to the code's expiry date and
        // time with String.compareTo, so both sides must share one sortable format.
        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();

        /**
         * customer name depart sub orderNumber appId type date time license cloudAccount
         */
        String authCusId = appAuth.getAuthCusId();
        String authAppId = appAuth.getAuthAppId();
        String authDate = appAuth.getAuthDate();
        String authTime = appAuth.getAuthTime();

        String authType = appAuth.getAuthType();
        String authLicense = appAuth.getAuthLicense();
        String authOrderNumber = appAuth.getAuthOrderNumber();
        String cloudAccount = appAuth.getCloudAccount();

        // Customer id, app id, license, date and time are required for every operation; type and
        // cloud account may be blank and are stored as they are.
        if (StringUtils.isBlank(authCusId) || StringUtils.isBlank(authAppId) || StringUtils.isBlank(authLicense) ||
                StringUtils.isBlank(authDate) || StringUtils.isBlank(authTime)) {
            throw new EcodeException(ExceptionEnum.AUTH_ERROR);
        }
        // Only the submitApp operation also requires an order number; for other operations a blank
        // order number passes here but makes insertAuthLog skip the log row later.
        if ("submitApp".equals(operateType)) {
            if (StringUtils.isBlank(authOrderNumber)) {
                throw new EcodeException(ExceptionEnum.AUTH_ERROR);
            }
        }
        // The code must name exactly the current customer id; StringUtils.equals also fails when
        // the current id is null.
        if (!StringUtils.equals(authCusId, curCid)) {
            throw new EcodeException(ExceptionEnum.AUTH_CUSTOMER_MATCH_FAILED);
        }
        // The code counts as expired when its date is before today, or when its date is today or
        // later and its time is not after the current time. The time part is compared on every
        // day, so a later date paired with a clock time earlier than now is also rejected.
        if (authDate.compareTo(date) < 0 || (authDate.compareTo(date) >= 0 && authTime.compareTo(time) <= 0)) {
            throw new EcodeException(ExceptionEnum.AUTH_EXPIRATION);
        }
        // This is a substring test, so the code's license field may carry several license codes
        // and passes if any part of it contains the current license; a blank current license
        // always fails.
        if (StringUtils.isBlank(curLicense) || !authLicense.contains(curLicense)) {
            throw new EcodeException(ExceptionEnum.AUTH_LICENSE_ERROR);
        }

        // Finding an existing row for the same code decides whether a new record and log entry are
        // written, so re-submitting one code does not insert a duplicate row.
        Authorized auth = findByAuthCode(authCode);
        String realAppId = null;
        if (auth == null) {
            //新增授权记录
            auth = new Authorized();
            auth.setAuthAppId(authAppId);
            auth.setRealAppId(authAppId);
            auth.setAuthType(authType);
            auth.setAuthCode(authCode);
            auth.setCloudAccount(cloudAccount);
            // realAppId is set to authAppId just above, and insertAuthorized returns that field,
            // so the new record's real app id equals the code's app id.
            realAppId = insertAuthorized(auth);

            //新增授权日志
            insertAuthLogByAppAuth(appAuth, realAppId, authCode, operateType, userId);

            //初始化为开发态
            if ("develop".equalsIgnoreCase(authType)) {
                // Marks the app's code folder as being in develop mode; CodeFolderDao is given the
                // real app id, not the row id.
                CodeFolderDao dao = new CodeFolderDao();
                dao.updateDevelop(realAppId, "y");
            }
        } else {
            //使用已有授权记录的realAppId
            realAppId = auth.getRealAppId();
            if (StringUtils.isBlank(realAppId)) {
            }
            if (realAppId != null && realAppId.length() >= 900) {
            }
        }

        //设置为开发态
        if ("develop".equalsIgnoreCase(authType)) {
            CodeFolderDao dao = new CodeFolderDao();
            dao.updateDevelop(realAppId, "y");
        }
    }

    /**
     * 根据authCode获取授权记录
     *
     * @param authCode
     * @return
     */
    public Authorized findByAuthCode(String authCode) {
        Authorized au = null;
        // A blank code returns null without touching the database.
        if (StringUtils.isNotBlank(authCode)) {
            RecordSet rs = new RecordSet();
            // authcode is compared through a cast on SQL Server and TO_CHAR on other non-MySQL
            // databases, since the column is compared as text in each dialect; MySQL compares it
            // directly.
            String dbType = rs.getDBType();
            if ("sqlserver".equalsIgnoreCase(dbType)) {
                rs.executeQuery("select * from cloudstore_authorized where cast(authcode as varchar(max)) = ? order by createdate desc,createtime desc", authCode);
            } else if ("mysql".equalsIgnoreCase(dbType)) {
                rs.executeQuery("select * from cloudstore_authorized where authcode = ? order by createdate desc,createtime desc", authCode);
            } else {
                rs.executeQuery("select * from cloudstore_authorized where TO_CHAR(authcode) = ? order by createdate desc,createtime desc", authCode);
            }

            // Only the first row is read, and the order by makes it the most recently created
            // record for this code.
            if (rs.next()) {
                au = new Authorized();
                int id = rs.getInt("id");
                String authAppId = rs.getString("authappid");
                String realAppId = rs.getString("realappid");
                String authType = rs.getString("authtype");
                authCode = rs.getString("authcode");
                String cloudAccount = rs.getString("cloudaccount");
                String status = rs.getString("status");
                String createDate = rs.getString("createdate");
                String createTime = rs.getString("createtime");
                au.setId(id);
                au.setAuthAppId(authAppId);
                au.setRealAppId(realAppId);
                au.setAuthType(authType);
                au.setAuthCode(authCode);
                au.setCloudAccount(cloudAccount);
                au.setStatus(status);
                au.setCreateDate(createDate);
                au.setCreateTime(createTime);

                // When the row has no real app id, it is filled from the app id decoded from the
                // stored code, so callers always get a usable value if the code still decodes.
                if (StringUtils.isBlank(au.getRealAppId())) {
                    au.setRealAppId(new AppAuth(au.getAuthCode()).getAuthAppId());
                }
            }
        }
        return au;
    }

    /**
     * 添加一条授权记录
     *
     * @param auth
     */
    public String insertAuthorized(Authorized auth) throws Exception {
        // Null input and a blank app id or type are rejected before any SQL runs; other fields,
        // including status, may be null and are inserted as null.
        if (auth == null) {
            throw new EcodeException(ExceptionEnum.AUTH_ERROR);
        }
        String sql = null, authAppId = auth.getAuthAppId(), authType = auth.getAuthType(), authCode = auth.getAuthCode(),
                cloudAccount = auth.getCloudAccount(), addRealId = auth.getRealAppId(), status = auth.getStatus(),
                date = DateUtil.getNowDate(), time = DateUtil.getNowTime();
        if (StringUtils.isBlank(authAppId) || StringUtils.isBlank(authType)) {
            throw new EcodeException(ExceptionEnum.AUTH_ERROR);
        }
        // Auto-commit is turned off so the single insert is committed or rolled back explicitly
        // below.
        RecordSetTrans rs = new RecordSetTrans();
        rs.setAutoCommit(false);
        try {
            sql = "insert into cloudstore_authorized (authappid,realappid,authtype,authcode,cloudaccount,status,createdate,createtime) values (?,?,?,?,?, ?,?,?)";
            rs.executeUpdate(sql, authAppId, addRealId, authType, authCode, cloudAccount, status, date, time);
            rs.commit();
            // Returns the real app id that was passed in on the record, not a generated row id.
            return addRealId;
        } catch (Exception e) {
            // The failure is printed, the transaction rolled back and the same exception rethrown,
            // so authorized() stops before writing a log row.
            e.printStackTrace();
            rs.rollback();
            throw e;
        }
    }

    /**
     * 添加该授权编码授权的新realAppId
     *
     * @param auth
     * @param realAppId
     * @return
     * @throws Exception
     */
    public String addRealAppId(Authorized auth, String realAppId) throws Exception {
        // Appends one more real app id to the comma-separated list stored for this code; the
        // passed record supplies only the code and type used here.
        if (auth == null) {
            throw new EcodeException(ExceptionEnum.AUTH_ERROR);
        }
        String authAppId = auth.getAuthAppId();
        String authType = auth.getAuthType();
        String authCode = auth.getAuthCode();
        String cloudAccount = auth.getCloudAccount();
        String status = auth.getStatus();
        // Only the new real app id and the type are checked; the other values read above are not
        // used in the update.
        if (StringUtils.isBlank(realAppId) || StringUtils.isBlank(authType)) {
            throw new EcodeException(ExceptionEnum.AUTH_ERROR);
        }
        // The same per-database authcode comparison as in findByAuthCode is used for both the
        // select and the update.
        RecordSet rs = new RecordSet();
        String dbType = rs.getDBType();
        if ("mysql".equalsIgnoreCase(dbType)) {
            rs.executeQuery("select id,realappid from cloudstore_authorized where authcode = ?", authCode);
        } else if ("sqlserver".equalsIgnoreCase(dbType)) {
            rs.executeQuery("select id,realappid from cloudstore_authorized where cast(authcode as varchar(max)) = ?", authCode);
        } else {
            rs.executeQuery("select id,realappid from cloudstore_authorized where TO_CHAR(authcode) = ?", authCode);
        }

        // Nothing changes when no row exists or its stored list is blank; in both cases the new id
        // is still returned unchanged.
        if (rs.next()) {
            String rel = rs.getString("realappid").trim();
            if (StringUtils.isNotBlank(rel)) {
                // The new id plus a trailing comma is appended directly, so the stored value is
                // expected to end with a comma: with stored ",A," and new id B the result is
                // ",A,B,".
                String reId = rel + realAppId + ",", sql;
                if ("mysql".equalsIgnoreCase(dbType)) {
                    sql = "update cloudstore_authorized set realappid = ? where authcode = ?";
                } else if ("sqlserver".equalsIgnoreCase(dbType)) {
                    sql = "update cloudstore_authorized set realappid = ? where cast(authcode as varchar(max)) = ?";
                } else {
                    sql = "update cloudstore_authorized set realappid = ? where TO_CHAR(authcode) = ?";
                }
                // The update matches by code, so every row sharing this code receives the same new
                // list.
                rs.executeUpdate(sql, reId, authCode);
            }
        }
        // The caller gets back the id it passed, whether or not a row was updated.
        return realAppId;
    }

    /**
     * 授权时新增授权日志
     *
     * @param auth
     * @param realAppId
     * @param authCode
     * @param operateType
     * @param userId
     */
    public void insertAuthLogByAppAuth(AppAuth auth, String realAppId, String authCode, String operateType, int userId)
            throws Exception {
        // Without a decoded code or a real app id no log is attempted, and the method returns
        // quietly instead of throwing.
        if (auth == null || StringUtils.isBlank(realAppId)) {
            return;
        }

        /**
         * customer name depart sub orderNumber appId type date time license cloudAccount
         */
        AuthLog log = new AuthLog();
        log.setOperateType(operateType);
        log.setAppId(auth.getAuthAppId());
        log.setRealAppId(realAppId);
        log.setUserId(userId);
        log.setOrderNumber(auth.getAuthOrderNumber());
        log.setAppName(auth.getAuthAppName());
        log.setApplicantId(auth.getApplicantId());
        log.setApplicantName(auth.getApplicantName());
        log.setApplicantDepart(auth.getApplicantDepart());
        log.setApplicantSub(auth.getApplicantSub());
        log.setCloudAccount(auth.getCloudAccount());
        log.setApplyType(auth.getAuthType());
        log.setApplyStatus(auth.getAuthStatus());
        log.setCustomerId(auth.getAuthCusId());
        log.setCustomerName(auth.getAuthCusName());
        log.setAuthCode(authCode);
        log.setDemoId(auth.getDemoId());
        log.setLicense(auth.getAuthLicense());

        // Copies the decoded code's customer, applicant, order, license and cloud-account fields
        // into the log entry; description and request id stay unset on this path.
        insertAuthLog(log);
    }

    /**
     * 添加一条授权使用日志
     *
     * @param log
     */
    public void insertAuthLog(AuthLog log) {

        int userId = log.getUserId(), demoId = log.getDemoId();
        String orderNumber = log.getOrderNumber(), appId = log.getAppId(), appName = log.getAppName(),
                realAppId = log.getRealAppId(), customerId = log.getCustomerId(), customerName = log.getCustomerName(),
                cloudAccount = log.getCloudAccount(), applicantId = log.getApplicantId(), applicantName = log.getApplicantName(),
                applicantDepart = log.getApplicantDepart(), applicantSub = log.getApplicantSub(), license = log.getLicense(),
                applyType = log.getApplyType(), applyStatus = log.getApplyStatus(), descripton = log.getDescripton(),
                requestId = log.getRequestId(), authCode = log.getAuthCode(), operateType = log.getOperateType(),
                date = DateUtil.getNowDate(), time = DateUtil.getNowTime();

        // Rows lacking app id, real app id, order number, customer id or type are skipped
        // silently, so an authorization without an order number leaves no log row.
        if (StringUtils.isBlank(appId) || StringUtils.isBlank(realAppId) || StringUtils.isBlank(orderNumber)
                || StringUtils.isBlank(customerId) || StringUtils.isBlank(applyType)) {
            return;
        }

        String sql = "insert into cloudstore_authlog (userid,demoid,ordernumber,appid,appname,realappid,customerid,customername,cloudaccount,applicantid,applicantname,applicantdepart,applicantsub,license,applytype,applystatus,requestid,authcode,description,operatetype,createdate,createtime,modifydate,modifytime) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?)";
        RecordSet rs = new RecordSet();
        // The current date and time fill both the create and modify columns, giving a new log row
        // equal created and modified stamps.
        try {
            rs.executeUpdate(sql, userId, demoId, orderNumber, appId, appName, realAppId, customerId, customerName,
                    cloudAccount, applicantId, applicantName, applicantDepart, applicantSub, license,
                    applyType, applyStatus, requestId, authCode, descripton, operateType, date, time, date, time);
        } catch (Exception e) {
            // Insert failures are only printed, so a failed log write never aborts the
            // authorization that called it.
            e.printStackTrace();
        }
    }

    /**
     * 检查授权 回收授权
     */
    public void checkAuth() {
        try {
            // fids collects every original and real id seen, success holds real ids with at least
            // one passing code, and the two builders collect row ids and real ids of failing codes
            // as comma-joined text.
            Set<String> fids = new HashSet<>(), success = new HashSet<>();
            StringBuilder authIdList = new StringBuilder(),
                    authAppIdList = new StringBuilder(); //记录失效的授权信息，存实际ID
            //查询有效的永久或临时授权码
            String selectSql, update;
            RecordSetTrans rs = new RecordSetTrans();
            // Auto-commit stays on, so the updates below take effect one by one rather than as one
            // transaction.
            rs.setAutoCommit(true);

            selectSql = "select * from cloudstore_authorized where effective = ? and (authtype = ? or authtype = ? ) order by createdate desc,createtime desc";
            // Only effective temporary or permanent records are swept; develop records are handled
            // by initDevelop.
            rs.executeQuery(selectSql, "y", "temporary", "permanent");
            while (rs.next()) {
                String id = rs.getString("id"), appId = rs.getString("authappid"),
                        realAppId = rs.getString("realappid"), authType = rs.getString("authtype"),
                        authCode = rs.getString("authcode");
                // Rows with a blank real app id are skipped entirely, so they are neither counted
                // as valid nor marked ineffective.
                if (StringUtils.isNotBlank(realAppId)) {
                    fids.add(appId);                    //存授权的原始ID
                    fids.add(realAppId);                //存授权的实际ID

                    //校验授权编码的应用ID、客户编码、序列号、有效期
                    if (checkCode(appId, authCode)) {     //既然该应用已经授权，添加实际授权ID到集合
                        // Each code is checked against its original app id, while the result is
                        // recorded under the real app id it was applied to.
                        success.add(realAppId);
                    } else {
                        // A failing row's id is queued for setting effective to n, and its real
                        // app id becomes a candidate for release-file deletion.
                        authIdList.append(id).append(",");
                        authAppIdList.append(realAppId).append(",");
                    }
                }
            }
            //获取需要回收的授权应用ID 执行回收
            Set<String> failed = CodeEditUtil.string2Set(authAppIdList.toString());
            //去除仍有有效授权的应用ID
            failed.removeIf(s -> success.contains(s));

            // Real ids that also appear in success are removed first, so an app with one expired
            // and one valid code keeps its release files; for example failed {A,B} with success
            // {B} leaves only A.
            if (failed.size() > 0) {
                CodeEditDao dao = new CodeEditDao();
                // Release files are deleted for the remaining real ids; the second argument is
                // passed as given to CodeEditDao.
                dao.deleteReleaseFile(CodeEditUtil.set2string(failed), 1);
            }

            //动态传参方式连接字符串
            List<String> params = new ArrayList<String>();
            // DBUtil.transListIn turns the comma-joined ids into the placeholder text at index 0
            // and fills params with the values, so the ids are bound as parameters rather than
            // inserted into the SQL.
            Object[] objects = DBUtil.transListIn(authIdList.toString(), params);
            // Every failing row is marked ineffective, including rows whose app still has another
            // valid code.
            update = "update cloudstore_authorized set effective = ? where id in (" + objects[0] + ")";
            rs.executeUpdate(update, "n", params);

            //查询引用了被回收应用的门户
            StringBuilder portalIds = new StringBuilder();

            //动态传参方式连接字符串
            List<String> realAppIdList = new ArrayList<String>();
            // The same placeholder expansion is used to look up portal references for the real ids
            // whose files were deleted.
            Object[] realObjects = DBUtil.transListIn(CodeEditUtil.set2string(failed), realAppIdList);
            String sql = "select refid from cloudstore_portal_ref where appid in (" + realObjects[0] + ")";
            rs.executeQuery(sql, (Object) realAppIdList);
            // Each referring portal id is gathered as comma-joined text in portalIds.
            while (rs.next()) {
                int id = rs.getInt("refid");
                portalIds.append(id).append(",");
            }
        } catch (Exception e) {
            // Any failure is printed and the sweep ends at that point; updates already run stay
            // applied because auto-commit is on.
            e.printStackTrace();
        }
    }

    /**
     * 初始化开发态
     */
    public void initDevelop() {
        //回收失效的开发态授权
        try {
            // Only effective develop records are read, newest first.
            String selectSql = "select id,authappid,realappid,authcode from cloudstore_authorized where authtype = ? and effective = ? order by createdate desc,createtime desc";
            String update, curCid = LicenseUtil.getCid(), curLicense = LicenseUtil.getLicenseCode(),
                    date = DateUtil.getNowDate(), time = DateUtil.getNowTime();

            // orders gathers app ids to take out of develop mode, both the original and the
            // trimmed real id of each failing row, while authList gathers the row ids to mark
            // ineffective.
            List<String> orders = new ArrayList<>(1); //存入不合格的应用ID
            StringBuilder authList = new StringBuilder(); //存入不合格的id

            RecordSet rs = new RecordSet();
            rs.executeQuery(selectSql, "develop", "y");
            while (rs.next()) {
                int id = rs.getInt("id");
                String appId = rs.getString("authappid"),
                        realAppId = rs.getString("realappid"), authcode = rs.getString("authcode");

                // A row with no code fails at once and is queued without decoding.
                if (StringUtils.isBlank(authcode)) {
                    //授权码为空
                    authList.append(id).append(",");
                    orders.add(appId);
                    orders.add(realAppId.trim());
                    continue;
                }

                // Decoding and checking run in their own try so that one bad code is queued as
                // failing while the loop continues with the next row.
                try {
                    /**
                     * customer name depart sub orderNumber appId type date time license cloudAccount
                     */
                    AppAuth appAuth = new AppAuth(authcode);
                    // A code that yields no app id is treated as invalid.
                    if (StringUtils.isBlank(appAuth.getAuthAppId())) {
                        //该授权码无效
                        authList.append(id).append(",");
                        orders.add(appId);
                        orders.add(realAppId.trim());
                    } else {
                        String authCusId = appAuth.getAuthCusId();
                        String authCusName = appAuth.getAuthCusName();
                        String authAppId = appAuth.getAuthAppId();
                        String authAppName = appAuth.getAuthAppName();
                        String authType = appAuth.getAuthType();
                        String authLicense = appAuth.getAuthLicense();
                        String authOrderNumber = appAuth.getAuthOrderNumber();
                        String authDate = appAuth.getAuthDate();
                        String authTime = appAuth.getAuthTime();

                        boolean flag = true;
                        // The decoded app id must equal the row's original app id, not its real
                        // id.
                        if (!StringUtils.equals(authAppId, appId)) {
                            flag = false;
                        }

                        // These checks repeat authorized(): the license substring, the exact
                        // customer id and the date-then-time expiry rule; here they only clear the
                        // flag, so every check runs before the row is judged.
                        if (!authLicense.contains(curLicense)) {
                            flag = false;
                        }

                        if (!authCusId.equals(curCid)) {
                            flag = false;
                        }

                        if (authDate.compareTo(date) < 0 ||
                                (authDate.compareTo(date) >= 0 &&
                                        authTime.compareTo(time) <= 0)) {
                            flag = false;
                        }

                        // Only rows with a failed check are queued; passing rows stay in develop
                        // mode and effective.
                        if (!flag) {
                            authList.append(id).append(",");
                            orders.add(appId);
                            orders.add(realAppId.trim());
                        }
                    }
                } catch (Exception e) {
                    // A decoding or comparison error counts the same as a failed check.
                    authList.append(id).append(",");
                    e.printStackTrace();
                    orders.add(appId);
                    orders.add(realAppId.trim());
                }
            }

            // Both updates run only when something failed; the develop flag is cleared first on
            // the code-folder rows, then the authorization rows are marked ineffective.
            if (orders.size() > 0) {
                //动态传参方式连接字符串
                List<String> params = new ArrayList<String>();
                // The collected app ids are matched against cloudstore_codefolder ids, bound as
                // parameters through transListIn.
                Object[] objects = DBUtil.transListIn(CodeEditUtil.list2string(orders), params);
                update = "update cloudstore_codefolder set develop = ? where id in (" + objects[0] + ")";
                rs.executeUpdate(update, "n", params);

                //动态传参方式连接字符串
                List<String> params2 = new ArrayList<String>();
                // The row ids gathered in authList are expanded the same way for the ineffective
                // update.
                Object[] objects2 = DBUtil.transListIn(authList.toString(), params2);
                update = "update cloudstore_authorized set effective = ? where id in (" + objects2[0] + ")";
                rs.executeUpdate(update, "n", params2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param appId
     * @param authCode
     * @return boolean
     * @description 校验当前应用的授权编码是否有权限（授权应用、永久序列号、有效期等方面）
     */
    public boolean checkCode(String appId, String authCode) {
        try {
            // Returns true only when the code decodes, names this app id, contains the current
            // license, names the current customer id and has not expired; any exception yields
            // false.
            String date = DateUtil.getNowDate();
            String time = DateUtil.getNowTime();
            // The code is decoded afresh on every call, so results follow the current license and
            // clock rather than any stored status.
            AppAuth appAuth = new AppAuth(authCode);
            if (StringUtils.isBlank(appAuth.getAuthAppId())) {
                //该授权码无效
                return false;
            } else {
                String authCusId = appAuth.getAuthCusId();
                String authCusName = appAuth.getAuthCusName();
                String authAppId = appAuth.getAuthAppId();
                String authAppName = appAuth.getAuthAppName();
                String authType = appAuth.getAuthType();
                String authLicense = appAuth.getAuthLicense();
                String authOrderNumber = appAuth.getAuthOrderNumber();
                String authDate = appAuth.getAuthDate();
                String authTime = appAuth.getAuthTime();

                boolean flag = true;
                // Each failed check returns at once, so later checks are not evaluated; unlike
                // checkAuthDate, the current license and customer id are read inside each
                // comparison.
                if (!StringUtils.equals(authAppId, appId)) {
                    flag = false;
                    return flag;
                }

                if (!authLicense.contains(LicenseUtil.getLicenseCode())) {
                    flag = false;
                    return flag;
                }

                // If the decoded customer id is null this comparison throws, which the catch below
                // turns into false.
                if (!authCusId.equals(LicenseUtil.getCid())) {
                    flag = false;
                    return flag;
                }

                // Same expiry rule as in authorized(): the code's date must not be earlier than
                // today and its time must be later than the current time.
                if (authDate.compareTo(date) < 0 ||
                        (authDate.compareTo(date) >= 0 &&
                                authTime.compareTo(time) <= 0)) {
                    flag = false;
                    return flag;
                }

                return flag;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 获取开发态列表（有效授权ID）
     *
     * @return
     */
    public List<String> developList() {
        // Failures are only printed, so the method returns whatever it collected before the error,
        // possibly an empty list.
        List<String> list = new ArrayList<>();
        try {
            String selectSql = "select id,authappid,realappid,authcode from cloudstore_authorized where authtype = ? and effective = ? order by createdate desc,createtime desc";
            String id, appId, realAppId, authCode;
            RecordSet rs = new RecordSet();
            rs.executeQuery(selectSql, "develop", "y");
            while (rs.next()) {
                id = rs.getString("id");
                appId = rs.getString("authappid");
                realAppId = rs.getString("realappid");
                authCode = rs.getString("authcode");
                // Records without a real id fall back to the original app id.
                if (StringUtils.isBlank(realAppId))
                    realAppId = appId;
                // The real id, not the original id, is the one compared with the decoded app id,
                // so a row is listed only when the two match.
                if (checkCode(realAppId, authCode))
                    list.add(realAppId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * 获取是否允许发布的应用 返回是否
     *
     * @param appId
     * @return boolean
     */
    public boolean allowRelease(String appId) {
        // A blank id skips the lookup and the method returns false.
        if (StringUtils.isNotBlank(appId)) {
            List<Authorized> authList = authCodeList(appId);
            if (authList.size() > 0) {
                // The first record whose code passes checkCode against its own original app id
                // allows release; the rest are not checked.
                for (Authorized app : authList) {
                    try {
                        // An error on one record is printed and the loop continues with the next.
                        String authAppId = app.getAuthAppId(), authCode = app.getAuthCode();
                        //校验授权编码
                        if (checkCode(authAppId, authCode)) {
                            return true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * 获取规定实际应用ID的所属的有效授权列表
     *
     * @param realAppId
     */
    public List<Authorized> authCodeList(String realAppId) {
        List<Authorized> authList = new ArrayList<>(1);
        // Only null returns an empty list here; a blank string is passed on to the lookup.
        if (realAppId == null) {
            return authList;
        }
        Authorized auth = new Authorized();
        auth.setRealAppId(realAppId);
        // The query itself belongs to PagingManager, which is given a record carrying only the
        // real app id.
        return new PagingManager().authList(auth);
    }

    /**
     * 获取授权使用日志列表
     *
     * @return
     */
    public List<AuthLog> logList() {
        // Rows are read in database order; each log carries the user name taken from hrmresource,
        // or from hrmresourcemanager when the first is blank.
        List<AuthLog> logs = new ArrayList<AuthLog>(1);

        String cid = LicenseUtil.getCid();
        // Both joins are left joins on userid, so log rows survive when the user is in neither
        // table and then get a null name.
        String sql = "select log.*,hrm.lastname as name,hrmma.lastname as mname from cloudstore_authlog log left join hrmresource hrm on log.userid = hrm.id left join hrmresourcemanager hrmma on log.userid = hrmma.id  ";
        RecordSet rs = new RecordSet();
        rs.executeQuery(sql, (Object) cid);
        while (rs.next()) {
            int id = rs.getInt("id"), userId = rs.getInt("userid"), demoId = rs.getInt("demoid");
            String orderNumber = rs.getString("ordernumber"), appId = rs.getString("appid"),
                    appName = rs.getString("appname"), realAppId = rs.getString("realappid"),
                    customerId = rs.getString("customerid"), customerName = rs.getString("customername");
            String cloudAccount = rs.getString("cloudaccount"), applicantId = rs.getString("applicantid"),
                    applicantName = rs.getString("applicantname"), applicantDepart = rs.getString("applicantdepart"),
                    applicantSub = rs.getString("applicantsub"), license = rs.getString("license");
            String applyType = rs.getString("applytype"), applyStatus = rs.getString("applystatus"),
                    descripton = rs.getString("description"), requestId = rs.getString("requestid");
            String authcode = rs.getString("authcode"), operateType = rs.getString("operatetype"),
                    createDate = rs.getString("createdate"), createTime = rs.getString("createtime"),
                    modifyDate = rs.getString("modifydate"), modifyTime = rs.getString("modifytime");
            String name = rs.getString("name"), mname = rs.getString("mname");
            // The hrmresource name wins; the manager table name is used only when it is blank.
            if (StringUtils.isBlank(name)) {
                name = mname;
            }

            AuthLog log = new AuthLog();
            log.setId(id);
            log.setUserId(userId);
            log.setDemoId(demoId);
            log.setOrderNumber(orderNumber);
            log.setAppId(appId);
            log.setAppName(appName);
            log.setRealAppId(realAppId);
            log.setCustomerId(customerId);
            log.setCustomerName(customerName);
            log.setCloudAccount(cloudAccount);
            log.setApplicantId(applicantId);
            log.setApplicantName(applicantName);
            log.setApplicantDepart(applicantDepart);
            log.setApplicantSub(applicantSub);
            log.setLicense(license);
            log.setApplyType(applyType);
            log.setApplyStatus(applyStatus);
            log.setDescripton(descripton);
            log.setRequestId(requestId);
            log.setOperateType(operateType);
            log.setCreateDate(createDate);
            log.setCreateTime(createTime);
            log.setModifyDate(modifyDate);
            log.setModifyTime(modifyTime);
            log.setUserName(name);
            logs.add(log);
        }

        return logs;
    }

    /**
     * 获取授权列表
     *
     * @return
     */
    public List<Authorized> authList() {
        // Every record is returned regardless of effective status; only id, app ids, type,
        // effective flag and creation stamps are copied.
        List<Authorized> authorizedList = new ArrayList<>();
        String sql = "select * from cloudstore_authorized";
        RecordSet rs = new RecordSet();
        rs.executeQuery(sql);
        while (rs.next()) {
            int id = rs.getInt("id");
            String authAppId = rs.getString("authappid");
            String realAppId = rs.getString("realappid");
            String authType = rs.getString("authtype");
            String authCode = rs.getString("authcode");
            String effective = rs.getString("effective");
            String createDate = rs.getString("createdate");
            String createTime = rs.getString("createtime");

            Authorized authorized = new Authorized();
            authorized.setId(id);
            authorized.setAuthAppId(authAppId);
            authorized.setRealAppId(realAppId);
            authorized.setAuthType(authType);
            authorized.setEffective(effective);
            authorized.setCreateDate(createDate);
            authorized.setCreateTime(createTime);
            authorizedList.add(authorized);
        }

        return authorizedList;
    }

    /**
     * 获取应用管理列表
     *
     * @return
     */
    public JSONObject appList() {
        // The result maps each root code-folder id to an object holding its display name, status
        // and initial app id; status starts as expired and becomes authorized when an effective
        // code still validates.
        List<String> appIdList = new ArrayList<>();
        JSONObject res = new JSONObject();
        String sql = "select id,name,flownum,initialappid from cloudstore_codefolder where deleted = 0 and parentid = ? and grand = ?";
        RecordSet rs = new RecordSet();
        // Only undeleted top-level folders with parentid root and grand y are listed.
        rs.executeQuery(sql, "root", "y");
        while (rs.next()) {
            String appId = rs.getString("id"), initialAppId = rs.getString("initialappid"),
                    name = rs.getString("name");
            int flownum = rs.getInt("flownum");
            JSONObject app = new JSONObject();
            app.put("name", CodeEditUtil.flowName(name, flownum));
            // The default stays expired for apps without any matching valid authorization.
            app.put("status", "expired");
            app.put("initialAppId", initialAppId);
            res.put(appId, app);
            appIdList.add(appId);
        }

        List<Authorized> authList = new ArrayList<>();
        sql = "select * from cloudstore_authorized where effective = 'y'";
        rs.executeQuery(sql);
        // All effective records are loaded once and matched against every app in memory below.
        while (rs.next()) {
            int id = rs.getInt("id");
            String authAppId = rs.getString("authappid"), realAppId = rs.getString("realappid"),
                    authCode = rs.getString("authCode");

            Authorized authorized = new Authorized();
            authorized.setId(id);
            authorized.setAuthAppId(authAppId);
            authorized.setRealAppId(realAppId);
            authorized.setAuthCode(authCode);
            authList.add(authorized);
        }

        // For each app, every effective record is scanned; a match is a substring test of the app
        // id against the real app id text, then the code must pass checkAuthDate.
        for (String appId : appIdList) {
            for (Authorized a : authList) {
                String realAppId = a.getRealAppId(), authAppId = a.getAuthAppId(), authCode = a.getAuthCode();
                if (realAppId.contains(appId)) {
                    //校验授权
                    String authDate = checkAuthDate(authAppId, authCode);
                    // A code that fails validation leaves the app's status as it was.
                    if ("expired".equals(authDate)) continue;

                    JSONObject app = res.getJSONObject(appId);
                    // Any validating record marks the app authorized, even when its original app
                    // id differs from the app's initial app id.
                    app.put("status", "authorized");    //设为已授权

                    String date = app.getString("authDate"), initialAppId = app.getString("initialAppId");
                    // The expiry date is recorded only for codes issued for the app's initial id;
                    // of several such codes the later or equal date wins, e.g. stored date D1 and
                    // new date D2 with D2 compared at or after D1 replaces it.
                    if (StringUtils.equals(initialAppId, authAppId)) {
                        if (StringUtils.isBlank(date)) { //尚无授权日期则直接设置
                            app.put("authDate", authDate);
                        } else if (authDate.compareTo(date) >= 0) { //如果小于当前授权时间则置换
                            app.put("authDate", authDate);
                        }
                        res.put(appId, app);
                    }
                }
            }
        }

        return res;
    }

    /**
     * 校验授权编码的有效性 获取授权日期
     *
     * @param appId
     * @param authCode
     */
    public String checkAuthDate(String appId, String authCode) {
        try {
            // Returns the decoded expiry date when every check passes, and the string expired
            // otherwise, including when decoding or any comparison throws.
            String date = DateUtil.getNowDate(), time = DateUtil.getNowTime();
            AppAuth appAuth = new AppAuth(authCode);
            if (StringUtils.isBlank(appAuth.getAuthAppId())) {
                //该授权码无效
                return "expired";
            } else {
                String authCusId = appAuth.getAuthCusId();
                String authCusName = appAuth.getAuthCusName();
                String authAppId = appAuth.getAuthAppId();
                String authAppName = appAuth.getAuthAppName();
                String authType = appAuth.getAuthType();
                String authLicense = appAuth.getAuthLicense();
                String authOrderNumber = appAuth.getAuthOrderNumber();
                String authDate = appAuth.getAuthDate();
                String authTime = appAuth.getAuthTime();

                boolean flag = true;
                // All four checks run and only clear the flag; the result is decided once after
                // them.
                if (!StringUtils.equals(authAppId, appId)) {
                    flag = false;
                }
                if (!authLicense.contains(LicenseUtil.getLicenseCode())) {
                    flag = false;
                }
                if (!authCusId.equals(LicenseUtil.getCid())) {
                    flag = false;
                }
                if (authDate.compareTo(date) < 0 || (authDate.compareTo(date) >= 0 && authTime.compareTo(time) <= 0)) {
                    flag = false;
                }

                // Any failed check returns the same marker as an undecodable code, so callers
                // cannot tell the reasons apart.
                if (!flag) {
                    return "expired";
                }

                // Only the date part of the expiry is returned; the time part is used for the
                // check but not reported.
                return authDate;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "expired";
        }
    }

    /**
     * 授权提醒
     *
     * @param appId
     */
    public Map<String, Object> authRemind(String appId) {
        // remind {String} 0代表无提醒,1代表1天后授权即将到期,2代表授权已过期
        // authDate {String} 授权到期的日期和时间
        Map<String, Object> res = new HashMap<>();
        // remind and authDate start at the no-reminder values, so every early return and every
        // caught error yields remind 0 with a null authDate.
        res.put("remind", "0");
        res.put("authDate", null);
        try {
            if (StringUtils.isBlank(appId)) {
                return res;
            }

            RecordSet rs = new RecordSet();
            // The pattern requires the app id to be the first entry of the comma-list in
            // realappid, and only the newest matching effective record is examined.
            rs.executeQuery("select * from cloudstore_authorized where effective = 'y' and realappid like ? order by createdate desc,createtime desc",
                    "," + appId + ",%");
            if (rs.next()) {
                String authCode = rs.getString("authcode");
                String authtype = rs.getString("authtype");
                // Only temporary codes produce reminders; other types and blank codes return the
                // defaults.
                if (!"temporary".equals(authtype)) {
                    return res;
                }
                if (!StringUtils.isNotBlank(authCode)) {
                    return res;
                }

                // Dates are compared as strings. remind becomes 1 when tomorrow's date is after
                // the expiry date and today is not after it, and 2 when today is already after it;
                // both report the expiry date and time joined by a space, and anything else leaves
                // remind at 0.
                String oneDayLaterDate = DateUtil.oneDayLaterDate(), nowDate = DateUtil.getNowDate();
                AppAuth appAuth = new AppAuth(authCode);
                String authDate = appAuth.getAuthDate(), authTime = appAuth.getAuthTime();
                if (!StringUtils.isNotBlank(authDate)) {
                    return res;
                }
                //若1天后，授权即将到期 且现在距离到期未满一天
                if (oneDayLaterDate.compareTo(authDate) > 0 && nowDate.compareTo(authDate) <= 0) {
                    res.put("remind", "1");
                    res.put("authDate", authDate + " " + authTime);
                } else if (oneDayLaterDate.compareTo(authDate) > 0 && nowDate.compareTo(authDate) > 0) {
                    //授权已过期，返回过期时间
                    res.put("remind", "2");
                    res.put("authDate", authDate + " " + authTime);
                }
            }

            return res;
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }
    }
}
