/*
 * Keeps cloudstore_plugin in step with plugin files on disk. Each row records name, category path,
 * datakey, extension, status, the file's modification date/time, the last operation date/time and
 * host. In a cluster (EcodeUtil.isCluster) a plugin is identified by name plus this server's host,
 * otherwise by name alone. check compares a plugin's modification stamp with the stored row.
 * checkAfter runs the same comparison and then calls update for a changed row or add for a missing
 * one, and add inserts only when the category path is valid, exists and no row has the same name
 * and host.
 */
package com.pritavel.dev.dao;

import com.pritavel.dev.bean.EcodePlugin;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

import weaver.conn.RecordSet;
import weaver.general.BaseBean;
import weaver.security.util.SecurityMethodUtil;

public class EcodePluginDao {

	/**
	 * In a cluster, delegates to get(name, host) with this server's IP. Otherwise it maps the
	 * first row with that name. Returns null when no row matches.
	 */
	public EcodePlugin get(String name) {
		RecordSet rs = new RecordSet();
		if (EcodeUtil.isCluster()) {
			String host = EcodeUtil.serverIp();
			String sql = "select * from cloudstore_plugin where name = ? and host = ?";
			rs.executeQuery(sql, name, host);
			return this.get(name, host);
		} else {
			String sql = "select * from cloudstore_plugin where name = ?";
			rs.executeQuery(sql, name);
			if (rs.next()) {
				EcodePlugin plugin = new EcodePlugin();
				plugin.setId(rs.getString("id"));
				plugin.setName(rs.getString("name"));
				// The datakey column is exposed through the setDatekey/getDatekey accessors.
				plugin.setDatekey(rs.getString("datakey"));
				plugin.setExtension(rs.getString("extension"));
				plugin.setCategory(rs.getString("category"));
				plugin.setStatus(rs.getString("status"));
				plugin.setModifyDate(rs.getString("modifydate"));
				plugin.setModifyTime(rs.getString("modifytime"));
				plugin.setOperatingDate(rs.getString("operatingdate"));
				plugin.setOperatingTime(rs.getString("operatingtime"));
				plugin.setHost(rs.getString("host"));
				return plugin;
			}
		}
		return null;
	}

	/**
	 * Returns the first row for this name on this host, or null.
	 */
	public EcodePlugin get(String name, String host) {
		String sql = "select * from cloudstore_plugin where name = ? and host = ?";
		RecordSet rs = new RecordSet();
		rs.executeQuery(sql, name, host);
		if (rs.next()) {
			EcodePlugin plugin = new EcodePlugin();
			plugin.setId(rs.getString("id"));
			plugin.setName(rs.getString("name"));
			plugin.setDatekey(rs.getString("datakey"));
			plugin.setExtension(rs.getString("extension"));
			plugin.setCategory(rs.getString("category"));
			plugin.setStatus(rs.getString("status"));
			plugin.setModifyDate(rs.getString("modifydate"));
			plugin.setModifyTime(rs.getString("modifytime"));
			plugin.setOperatingDate(rs.getString("operatingdate"));
			plugin.setOperatingTime(rs.getString("operatingtime"));
			plugin.setHost(rs.getString("host"));
			return plugin;
		}
		return null;
	}

	public void add(EcodePlugin plugin) {
		BaseBean log = new BaseBean();
		String id = plugin.getId();
		String name = plugin.getName();
		String category = plugin.getCategory();
		String status = plugin.getStatus();
		String datakey = plugin.getDatekey();
		String host = plugin.getHost();
		String date = DateUtil.getNowDate();
		String time = DateUtil.getNowTime();
		// A blank id becomes a random UUID with its four hyphens removed, so 36 characters become
		// 32.
		if (StringUtils.isBlank(id)) {
			id = UUID.randomUUID().toString().replaceAll("-", "");
		}
		if (StringUtils.isBlank(name)) {
			return;
		}
		String extension = CodeEditUtil.getFileExtension(name);
		// category is the plugin's file path. An invalid path is logged and the insert is skipped.
		if (!SecurityMethodUtil.isValidPath(category)) {
			log.writeLog("Ecode Plugin Error!");
			log.writeLog("name = " + name);
			log.writeLog("category = " + category);
			return;
		}
		RecordSet rs = new RecordSet();
		String selectSql = "select id from cloudstore_plugin where name = ? and host = ?";
		rs.executeQuery(selectSql, name, host);
		// An existing (name, host) row makes add a silent no-op, so repeated calls insert at most
		// once per host.
		if (rs.next())
			return;
		File tmp = new File(category);
		// Nothing is inserted if the file is missing. The stored modification date/time come from
		// the file itself, not the plugin object, while operatingdate/time are the current moment.
		if (tmp.exists()) {
			String modifyDate = DateUtil.getModDate(tmp);
			String modifyTime = DateUtil.getModTime(tmp);
			String sql = "insert into cloudstore_plugin (id,name,category,datakey,extension,status,modifydate,modifytime,operatingdate,operatingtime,host) values (?,?,?,?,?, ?,?,?,?,?, ?)";
			rs.executeUpdate(sql, id, name, category, datakey, extension, status, modifyDate, modifyTime, date, time,
					host);
		}
	}

	/**
	 * Keyed by id, and name must be non-blank though it is not written. The modification stamp
	 * comes from the plugin fields and the operation stamp is now.
	 */
	public void update(EcodePlugin plugin) {
		String id = plugin.getId(),name = plugin.getName(),host = plugin.getHost(),
				category = plugin.getCategory(),status = plugin.getStatus(),datakey = plugin.getDatekey(),
				modDate = plugin.getModifyDate(),modTime = plugin.getModifyTime();
		String date = DateUtil.getNowDate();
		String time = DateUtil.getNowTime();
		if (StringUtils.isBlank(id) || StringUtils.isBlank(name)) {
			return;
		}
		String sql = "update cloudstore_plugin set category=?,status=?,datakey=?,modifydate=?,modifytime=?,operatingdate=?,operatingtime=?,host=? where id = ?";
		RecordSet rs = new RecordSet();
		rs.executeUpdate(sql, category, status, datakey, modDate, modTime, date, time, host, id);
	}

	public void updateDataKey(EcodePlugin plugin) {
		String name = plugin.getName(), datakey = plugin.getDatekey();
		if (StringUtils.isBlank(name)) {
			return;
		}
		// Matches by name only, so in a cluster it changes the datakey for that name on every
		// host.
		String sql = "update cloudstore_plugin set datakey=? where name = ?";
		RecordSet rs = new RecordSet();
		rs.executeUpdate(sql, datakey, name);
	}

	/**
	 * Checks by name only, ignoring host, so a row on any server counts.
	 */
	public boolean exist(String name) {
		if (StringUtils.isBlank(name)) {
			return false;
		}
		RecordSet rs = new RecordSet();
		rs.executeQuery("select id from cloudstore_plugin where name = ?", name);
		if (rs.next()) {
			return true;
		} else {
			return false;
		}
	}

	public List<EcodePlugin> all() {
		List<EcodePlugin> list = new ArrayList<EcodePlugin>();
		RecordSet rs = new RecordSet();
		// host is not read here, so plugins from this list carry no host.
		String sql = "select * from cloudstore_plugin where 1=1";
		rs.executeQuery(sql);
		while (rs.next()) {
			String id = rs.getString("id");
			String name = rs.getString("name");
			String extension = rs.getString("extension");
			String category = rs.getString("category");
			String datakey = rs.getString("datakey");
			String status = rs.getString("status");
			String modifyDate = rs.getString("modifydate");
			String modifyTime = rs.getString("modifytime");
			String operatingdate = rs.getString("operatingdate");
			String operatingtime = rs.getString("operatingtime");
			EcodePlugin plu = new EcodePlugin();
			plu.setId(id);
			plu.setName(name);
			plu.setExtension(extension);
			plu.setCategory(category);
			plu.setDatekey(datakey);
			plu.setStatus(status);
			plu.setModifyDate(modifyDate);
			plu.setModifyTime(modifyTime);
			plu.setOperatingDate(operatingdate);
			plu.setOperatingTime(operatingtime);
			list.add(plu);
		}
		return list;
	}

	/**
	 * 函数说明: 检查插件的修改日期和时间与数据库记录是否一致 flag: true-有变化 false-无变化
	 */
	public boolean check(EcodePlugin plugin) {
		if (plugin == null)
			return false; // 如果参数为空，不返回更新
		boolean flag = false;// false-无变化
		String id = plugin.getId(), name = plugin.getName(), host = plugin.getHost(),
				modDate = plugin.getModifyDate(),
				modTime = plugin.getModifyTime();
		// Blank name or host counts as unchanged.
		if (StringUtils.isBlank(name) || StringUtils.isBlank(host)) {
			return flag;
		}
		RecordSet rs = new RecordSet();
		String checkNameSql = "select * from cloudstore_plugin where name = ?";
		// If no row has this name on any host, the plugin is new and reported as changed.
		rs.executeQuery(checkNameSql, name);
		if (rs.next()) {
			if (EcodeUtil.isCluster()) {
				// 集群环境，需要根据名称和服务器获取到对应服务器的那条记录
				EcodePlugin tmp = this.get(name, host);
				if (tmp != null) {
					// 获取当前服务器下的信息加以判断
					id = tmp.getId();
					String lastDate = tmp.getModifyDate(), lastTime = tmp.getModifyTime();
					// StringUtils.equals is null-safe, so two null stamps count as equal and
					// report no change.
					if (StringUtils.equals(lastDate, modDate) && StringUtils.equals(lastTime, modTime))
						flag = false;
					else
						flag = true;
				} else {
					flag = false;
				}
			} else {
				// 单例环境，name是唯一的
				id = rs.getString("id");
				String lastDate = rs.getString("modifydate"), lastTime = rs.getString("modifytime");
				if (StringUtils.equals(lastDate, modDate) && StringUtils.equals(lastTime, modTime))
					flag = false;
				else
					flag = true;
			}
		} else {
			flag = true;
		}
		return flag;
	}

	/**
	 * 传入一个EcodePlugin知识脚本类，先与数据库检索，不存在，插入；存在，判断修改日期和时间是否一致，如果不一致，
	 * 则更新数据库中的记录。
	 */
	public boolean checkAfter(EcodePlugin plugin) {
		if (plugin == null)
			return false; // 如果参数为空，不返回更新
		boolean flag = false;// false-无变化
		String id = plugin.getId(), name = plugin.getName(), host = plugin.getHost(),
				modDate = plugin.getModifyDate(),
				modTime = plugin.getModifyTime();
		if (StringUtils.isBlank(name) || StringUtils.isBlank(host)) {
			return flag;
		}
		RecordSet rs = new RecordSet();
		String checkNameSql = "select * from cloudstore_plugin where name = ?";
		rs.executeQuery(checkNameSql, name);
		if (rs.next()) {
			// 存在则按修改时间判断是否更新，当前服务器下不存在就插入
			if (EcodeUtil.isCluster()) {
				// 集群环境，需要根据名称和服务器获取到对应服务器的那条记录的id
				EcodePlugin tmp = this.get(name, host);
				if (tmp != null) {
					// 获取当前服务器下的信息加以判断
					id = tmp.getId();
					String lastDate = tmp.getModifyDate(), lastTime = tmp.getModifyTime();
					// Equal date and time leave the database untouched and return false.
					if (StringUtils.equals(lastDate, modDate) && StringUtils.equals(lastTime, modTime)) {
						flag = false;
					}else {
						flag = true;
						// The stored row's id is copied into the plugin so that update targets
						// that row and not the caller's id.
						plugin.setId(id);
						this.update(plugin);
					}
				} else {
					// A name known only on other hosts is added for this host and returns false,
					// unlike a wholly new name, which returns true.
					flag = false;
					this.add(plugin);
				}
			} else {
				// 单例环境，name是唯一的
				id = rs.getString("id");
				String lastDate = rs.getString("modifydate"), lastTime = rs.getString("modifytime");
				if (StringUtils.equals(lastDate, modDate) && StringUtils.equals(lastTime, modTime))
					flag = false;
				else {
					flag = true;
					plugin.setId(id);
					this.update(plugin);
				}
			}
		} else {
			// An unknown name is inserted and reported as changed; add may still skip the insert
			// if the path is invalid or missing.
			flag = true;
			this.add(plugin);
		}
		return flag;
	}
}
