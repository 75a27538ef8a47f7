/*
 * Keeps one backup row per server MAC address in cloudstore_ecodefile, whose datavalue is a JSON
 * object mapping attachment id to content. The single-attachment update reads this server's JSON
 * through selectDataValue, puts one entry, and writes the whole object back through the record
 * update. The record update updates the row when the MAC address already has one, or inserts it
 * otherwise.
 */
package com.pritavel.dev.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.EcodeFile;
import com.pritavel.dev.service.TableDao;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;

import weaver.conn.RecordSet;

/**
 * 
 * @function 旧版附件备份（cloudstore_ecodefile，每个MAC地址一行）
 */
public class EcodeFileDao implements TableDao {

	/**
	 * Replaces the backup of the file's MAC address, or adds it when there is none.
	 */
	@Override
	public void updateEcodeFile(EcodeFile file) {
		String macAddress = file.getMacAddress();
		String date = DateUtil.getNowDate();
		String time = DateUtil.getNowTime();
		RecordSet rs = new RecordSet();
		// Only the presence of a row matters here; its id is not used.
		rs.executeQuery("select id from cloudstore_ecodefile where macaddress = ?", macAddress);
		if (rs.next()) {
			rs.executeUpdate("update cloudstore_ecodefile set datavalue = ?,modifydate = ?,modifytime = ? where macaddress = ?",
					file.getDataValue(), date, time, macAddress);
		} else {
			// A new row gets a fresh uuid as its id, with the current date and time.
			rs.executeUpdate("insert into cloudstore_ecodefile (id,macaddress,datavalue,modifydate,modifytime) values (?,?,?,?,?)",
					EcodeUtil.uuid(), macAddress, file.getDataValue(), date, time);
		}
	}

	/**
	 * Puts one attachment's content into this server's backup.
	 */
	@Override
	public void updateEcodeFile(int attachId, String content) {
		JSONObject json = JSON.parseObject(selectDataValue());
		// When this server has no row yet, the edit starts from an empty object.
		if (json == null) {
			json = new JSONObject();
		}
		// The key is the decimal text of attachId, so writing attachment 42 twice replaces the
		// "42" entry and leaves the other entries as they were.
		json.put(String.valueOf(attachId), content);
		EcodeFile file = new EcodeFile();
		file.setMacAddress(EcodeUtil.macAddress());
		file.setDataValue(json.toJSONString());
		updateEcodeFile(file);
	}

	/**
	 * This server's backup JSON, or null when it has none.
	 */
	@Override
	public String selectDataValue() {
		RecordSet rs = new RecordSet();
		rs.executeQuery("select datavalue from cloudstore_ecodefile where macaddress = ?", EcodeUtil.macAddress());
		if (rs.next()) {
			return rs.getString("datavalue");
		}
		return null;
	}
}
