package com.pritavel.dev.dao;

import com.pritavel.dev.util.CacheUtil;
import com.pritavel.dev.util.EcodeUtil;

import weaver.conn.RecordSet;
import weaver.conn.RecordSetTrans;

public class FixVersionDao {
	
	/**
	 * Cache keys are this prefix plus the user id, e.g. user 5 gives "ecode:init:cache:5".
	 */
	public static final String initCache = "ecode:init:cache:";
	
	private static String getKey(int userId){
		return initCache+userId;
	}
	
	/**
	 * A userId of 0 or less gets a fresh unId on every call, never cached.
	 */
	public static int getVersion(int userId){
		int version = 0;
		if(userId>0){
			Object o = CacheUtil.getCache(getKey(userId));
			if(o!=null){
				return (int)o;
			}
			RecordSet rs = new RecordSet();
			rs.executeQuery("select version from ecode_init_version where user_id = ?", new Object[]{userId});
			if(rs.next()){
				version = rs.getInt("version");
			}
			// No row, or a stored version of 0 or less, gets a newly generated one inserted and cached.
			if(version<=0){
				version = EcodeUtil.unId();
				rs.executeUpdate("insert into ecode_init_version (id,user_id,version) values (?,?,?) ", new Object[]{EcodeUtil.unId(),userId,version});
			}
			CacheUtil.setCache(getKey(userId), version);
			return version;
		}else{
			return EcodeUtil.unId();
		}
	}
	
	/**
	 * Replaces the user's row with a new version in one transaction. The cache entry is updated
	 * once the write commits, and the version is returned even if the write rolled back.
	 */
	public static int setVersion(int userId){
		int version = EcodeUtil.unId();
		if(userId>0){
			RecordSetTrans rs = new RecordSetTrans();
			rs.setAutoCommit(false);
			try{
				rs.executeUpdate("delete from ecode_init_version where user_id = ?", new Object[]{userId});
				rs.executeUpdate("insert into ecode_init_version (id,user_id,version) values (?,?,?) ", new Object[]{EcodeUtil.unId(),userId,version});
				rs.commit();
				CacheUtil.setCache(getKey(userId), version);
			}catch(Exception e){
				e.printStackTrace();
				rs.rollback();
			}
		}
		return version;
	}
	
	public static void clear() throws Exception {
		// The cache is cleared first, then every ecode_init_version row is deleted.
		CacheUtil.delCache();
		RecordSetTrans rs = new RecordSetTrans();
		rs.setAutoCommit(false);
		try{
			rs.executeUpdate("delete from ecode_init_version", new Object[]{});
			rs.commit();
		}catch(Exception e){
			e.printStackTrace();
			rs.rollback();
			throw e;
		}
	}
}
