/*
 * Stores directory paths in cloudstore_customrelease, each keyed by a type value held in the
 * roottype column. add checks that the path is valid, is an existing directory and is not already
 * stored for that type; the remaining methods list the paths of a type and delete or rewrite rows
 * by a list of ids.
 */
package com.pritavel.dev.dao;

import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;

public class CustomReleaseDao {

    /**
     * appId is stored as roottype, so the same path may be registered once for each app.
     */
    public boolean add(String appId, String path) throws EcodeException {
        if (StringUtils.isBlank(path) || !EcodeUtil.isValidPath(path))
            throw new EcodeException(ExceptionEnum.ILLEGAL_PATH);
        File target = new File(path);
        if (!target.exists() || !target.isDirectory())
            throw new EcodeException(ExceptionEnum.INVALID_PATH);
        String sql = "select * from cloudstore_customrelease where roottype = ? and path = ?";
        RecordSet rs = new RecordSet();
        rs.executeQuery(sql, appId, path);
        if (rs.next()) {
            throw new EcodeException(ExceptionEnum.PATH_ALREADY_EXISTS);
        }
        int id = EcodeUtil.unId();
        String insert = "insert into cloudstore_customrelease (id,path,roottype,rootfolder,create_date,create_time) values (?,?,?,?,?, ?)";
        // The id comes from EcodeUtil.unId rather than the database, and rootfolder is left null.
        return rs.executeUpdate(insert, id, path, appId, null, DateUtil.getNowDate(), DateUtil.getNowTime());
    }

    /**
     * Returns paths sorted by the database, each non-null one ending in File.separator, so a
     * stored /a/b is returned as /a/b/.
     */
    public List<String> listByType(String uuid) {
        List<String> list = new ArrayList<>();
        String sql = "select path from cloudstore_customrelease where roottype = ? order by path";
        RecordSet rs = new RecordSet();
        rs.executeQuery(sql, uuid);
        while (rs.next()) {
            String path = rs.getString("path");
            if (path != null && !path.endsWith(File.separator)) {
                path += File.separator;
            }
            list.add(path);
        }
        return list;
    }

    /**
     * As used here, transListIn turns ids into the IN-clause placeholder text in objects[0] and
     * puts the matching values into params.
     */
    public boolean delete(String ids) {
        List<Integer> params = new ArrayList<>();
        Object[] objects = DBUtil.transListIn(ids, params);
        RecordSet rs = new RecordSet();
        return rs.executeUpdate("delete from cloudstore_customrelease where id in (" + objects[0] + ")", params);
    }

    public boolean update(String ids, String path) throws EcodeException {
        if (!EcodeUtil.isValidPath(path)) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }
        List<Integer> params = new ArrayList<>();
        Object[] objects = DBUtil.transListIn(ids, params);
        RecordSet rs = new RecordSet();
        // path is passed before params because its placeholder comes before those of the IN
        // clause; every matched row gets the same path, and no directory or duplicate check is
        // made.
        return rs.executeUpdate("update cloudstore_customrelease set path = ? where id in (" + objects[0] + ")", path, params);
    }
}
