/*
 * Stores source code for attachments in the cloudstore_sourcecode table, keyed by attachment id,
 * and offers reading, insertion, batch insertion, update and deletion, plus two bulk jobs that
 * refill the table. One job parses a JSON object of id-to-content pairs fetched through
 * DaoFactory's DAO. The other collects the attachment and compiled ids of undeleted code segments
 * and loads each one's code through EcodeUtil.attachCode. Both jobs end in batchInsert, which
 * writes every row with encrypted set to "n", while reads decrypt and URL-decode only rows flagged
 * "y". Most methods catch their exceptions, log or print them and return quietly, so callers get
 * an empty string or no change rather than an error.
 */
package com.pritavel.dev.dao;

import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.SourceCode;
import com.pritavel.dev.util.DESUtil;
import com.pritavel.dev.util.EcodeUtil;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import weaver.conn.RecordSet;
import weaver.conn.RecordSetTrans;
import weaver.general.BaseBean;
import weaver.general.Util;

public class SourceCodeDao {


    /**
     * 根据附件id查询附件源代码  findby key
     * @param id 附件id
     * @return 源代码，加密的会先解密
     */
    public String find(int id){
        // Returned unchanged when the id is not positive, no row matches or any step throws, so an
        // empty string covers a missing row, a bad id and a failure alike.
        String content = "";
        if (id <= 0) return content;
        try {
            RecordSet rs = new RecordSet();
            String sql = "select content,encrypted from cloudstore_sourcecode where id = ?";
            rs.executeQuery(sql, id);
            if (rs.next()){
                content = rs.getString("content");
                String encrypted = rs.getString("encrypted");
                // StringUtils.equalsIgnoreCase treats "Y" and "y" the same and gives false for a
                // null flag, so only a flagged row is decrypted with the DESUtil singleton; any
                // other row returns the column as stored.
                if (StringUtils.equalsIgnoreCase("y",encrypted)){
                    content = DESUtil.getInstance().decrypt(content);
                    // Decoding runs after decryption because the decrypted text is what holds the
                    // URL-encoded form; URLDecoder also turns each '+' into a space.
                    content = URLDecoder.decode(content,"UTF-8");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return content;
    }


    /**
     * 根据id插入源代码
     * @param code  sourceCode 对象
     */
    public void insert(SourceCode code){
        if (code == null) return;
        int id = code.getId();
        String content = code.getContent();
        // Rows without a positive id or with blank content (null, empty or whitespace) are skipped
        // silently, and each insert stores plain text with encrypted set to "n", so find returns
        // it without decryption.
        if (id <= 0 || StringUtils.isBlank(content)) return;
        try {
            RecordSet rs = new RecordSet();
            String sql = "insert into cloudstore_sourcecode (id,content,encrypted) values (?,?,?)";
            rs.executeUpdate(sql, id,content,"n");
        }catch (Exception e){
            new BaseBean().writeLog("ecode保存源代码失败");
            e.printStackTrace();
        }

    }

    /**
     *  批量插入源代码
     * @param list  源代码集合
     */
    public void batchInsert(List<SourceCode> list){
        if (list == null || list.size() == 0)  return;
        // Holds one parameter list per row, in the column order id, content, encrypted of the SQL
        // below.
        List<List> params = new ArrayList<>(list.size());
        for (SourceCode co : list){
            if (co == null) continue;
            List<Object> param = new ArrayList<>(3);
            try {
                int id = co.getId();
                String content = co.getContent();
                // Same filter as insert: null entries, non-positive ids and blank content are
                // dropped, so params may end up shorter than list, or even empty.
                if (id <= 0 || StringUtils.isBlank(content)) continue;

                param.add(id);
                param.add(content);
                params.add(Arrays.asList(id,content,"n"));

            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // All kept rows go to the database in one executeBatchSql call, and a failure is logged
        // once for the whole batch, with no per-row report.
        try {
            RecordSet rs = new RecordSet();
            String sql = "insert into cloudstore_sourcecode (id,content,encrypted) values (?,?,?)";
            rs.executeBatchSql(sql,params);
        }catch (Exception e){
            new BaseBean().writeLog("ecode保存源代码失败");
            e.printStackTrace();
        }

    }

    /**
     * 更新源代码
     * @param id 附件id
     * @param content 源代码
     */
    public void update(int id, String content){
        // Only the id is checked; content, even null or blank, is written as given, and the
        // encrypted flag is left as it was.
        if (id <= 0) return;
        try {
            RecordSet rs = new RecordSet();
            String sql = "update cloudstore_sourcecode set content=? where id = ?";
            rs.executeUpdate(sql, content,id);
        }catch (Exception e){
            new BaseBean().writeLog("ecode更新源代码失败 附件id = " + id);
            e.printStackTrace();
        }
    }


    /**
     * 删除源代码
     * @param id 附件id
     */
    public void deleteByKey(int id){
        // Non-positive ids return at once; a failed delete is logged with the id.
        if (id <= 0) return;
        try {
            RecordSet rs = new RecordSet();
            String sql = "delete from cloudstore_sourcecode where id = ?";
            rs.executeUpdate(sql, id);
        }catch (Exception e){
            new BaseBean().writeLog("ecode删除源代码失败 附件id = " + id);
            e.printStackTrace();
        }
    }

    /**
     * 从旧版本备份数据迁移到新版本备份中
     */
    public void recoverFromOldBackup(){
        try {
            long start = System.currentTimeMillis();
            new BaseBean().writeLog("ecode旧版本备份数据迁移到新版本备份 start");
            // Expects a JSON object whose keys are attachment ids and whose values are source
            // strings. If parsing yields no object or a value is not a String, the exception
            // reaches the catch before any row is inserted; a key that is not a number becomes id
            // 0 through the default and is later dropped by batchInsert.
            String dataValue = DaoFactory.getInstance().getDao().selectDataValue();
            JSONObject json = JSONObject.parseObject(dataValue);
            List<SourceCode> list = new ArrayList<>(10);
            for (Map.Entry<String,Object> entry : json.entrySet()){
                int id = Util.getIntValue(entry.getKey(),0);
                String content = (String) entry.getValue();
                SourceCode code = new SourceCode();
                code.setId(id);
                code.setContent(content);
                list.add(code);
            }
            // Counts every parsed entry, including those batchInsert will skip, so the logged
            // total can exceed the rows written.
            int size = list.size();
            long mid = System.currentTimeMillis();
            new BaseBean().writeLog("需要备份" + size + "条 耗时：" + (mid-start) + "ms");
            batchInsert(list);
            long end = System.currentTimeMillis();
            new BaseBean().writeLog("批量插入" + size + "条 耗时：" + (end-mid) + "ms");
            new BaseBean().writeLog("ecode旧版本备份数据迁移到新版本备份 end");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 重新备份全部附件源代码，再重新保存到cloudstore_sourcecode
     */
    public String backUpAllAttachNew(){
        long start = System.currentTimeMillis();
        List<SourceCode> codeList = new ArrayList<>(10);
        // A set, because one id may appear in several segments or as both attachment and compiled
        // id; collecting first means each attachment is read and inserted once.
        Set<Integer> set = new HashSet<>(10);
        String sql = "select attachmentid,compiledid from cloudstore_codesegment where deleted = ?";
        RecordSet rs = new RecordSet();
        // Only segments with deleted = 0 are backed up, and ids of 0 or below are ignored below.
        rs.executeQuery(sql,0);
        while (rs.next()){
            int attachmentId = rs.getInt("attachmentid");
            int compiledId = rs.getInt("compiledid");
            if (attachmentId > 0){
                set.add(attachmentId);
            }
            if (compiledId > 0){
                set.add(compiledId);
            }

        }
        for (Iterator<Integer> iterator = set.iterator();iterator.hasNext();){
            int id = iterator.next();
            SourceCode code = new SourceCode();
            code.setId(id);
            // Content comes from EcodeUtil.attachCode for the id; blank results are dropped later
            // by batchInsert.
            code.setContent(EcodeUtil.attachCode(id));
            codeList.add(code);
        }
        long mid = System.currentTimeMillis();
        new BaseBean().writeLog("ecode重新备份所有附件 数量：" + codeList.size());
        new BaseBean().writeLog("耗时：" + (mid-start) + "ms");
        // Nothing here clears cloudstore_sourcecode first; deleteAllAttach is the method that
        // empties it.
        batchInsert(codeList);
        long end = System.currentTimeMillis();
        new BaseBean().writeLog("批量插入 耗时：" + (end-mid) + " ms");
        // Returns timing and count as JSON, e.g. {"time1":"120ms","time2":"45 ms","size":3}: time1
        // is collection time, time2 insert time, and size counts ids gathered, not rows written.
        JSONObject json = new JSONObject();
        json.put("time1",(mid-start)+"ms");
        json.put("time2",(end-mid)+" ms");
        json.put("size",codeList.size());
        return json.toJSONString();
    }

    /**
     * Copies every row into cloudstore_codebak with select *, so both tables need matching columns
     * in the same order, then empties cloudstore_sourcecode. Both statements share one transaction
     * with auto-commit off, so if either throws, the rollback undoes both.
     */
    public void deleteAllAttach(){
        RecordSetTrans rs = new RecordSetTrans();
        try {
            rs.setAutoCommit(false);
            rs.executeUpdate("insert into cloudstore_codebak select * from cloudstore_sourcecode");
            rs.executeUpdate("delete from cloudstore_sourcecode");
            rs.commit();
        }catch (Exception e){
            rs.rollback();
            e.printStackTrace();
        }


    }



}
