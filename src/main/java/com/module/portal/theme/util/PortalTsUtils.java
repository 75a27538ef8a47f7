/*
 * Stores and maintains custom portal and login page templates in the grid layout table and in the
 * related share and template tables. save picks a free name suffix, inserts the layout row with
 * the next id, and then adds a theme or login template row. update, delete and disable work by
 * layout uuid. batchDisable and getUuid take comma-separated id lists, which are expanded through
 * DBUtil.transListIn. Each method catches its own exceptions and returns a boolean or a map, and
 * failures inside the nested try blocks never change that result.
 */
package com.module.portal.theme.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;

public class PortalTsUtils {
	/**
	 * 新增自定义门户或登录页模板
	 * 
	 * @param type     类型：theme（门户），login（登录页）
	 * @param name     模板名称
	 * @param uuid     布局uuid
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public boolean save(String type, String name, String uuid) {// 新增模板，成功返回true
		try {
			int id = 0;

			if (uuid == null || "".equals(uuid) || name == null || "".equals(name) || type == null || "".equals(type))
				return false;
			RecordSet rs = new RecordSet();
			List<String> ids = new ArrayList<String>();
			// The LIKE prefix match returns the plain name and every name that starts with it,
			// such as Home, Home2 and Homepage.
			rs.executeQuery(
					"select layout_name from hp_grid_layout where layout_name like ? and (layout_delete is null or layout_delete = '' or layout_delete = '0')",
					new Object[] { name + "%" });
			while (rs.next()) {
				String bef_name = rs.getString("layout_name");
				// Splitting by the quoted name isolates the suffix. "Home2" gives ["", "2"], and
				// the numeric suffix is kept. "Homepage" gives a non-numeric suffix, which is
				// dropped. An exact "Home" gives an empty array, because trailing empty strings
				// are removed, and it is recorded as "1".
				String[] bef_names = bef_name.split(Pattern.quote(name));
				if (bef_names != null && bef_names.length == 2) {
					if (!"".equals(bef_names[1])) {
						try {
							Integer.parseInt(bef_names[1]);
							ids.add(bef_names[1]);
						}catch(Exception e) {
							
						}
					}
				} else if (bef_names != null && bef_names.length == 0) {
					ids.add("1");
				}
			}
			// Sorts the suffixes numerically, not as text.
			Collections.sort(ids, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					int result = Integer.parseInt(o1) - Integer.parseInt(o2);
					return result;
				}
			});
			// Numbering applies only when the lowest entry is "1". The loop then appends the first
			// value whose successor is absent. Example: Home and Home2 give [1,2]; 2 exists but 3
			// does not, so the new name is Home3. With no matches, or with a lowest entry above 1,
			// the name is kept as given.
			for (int i = 0; i < ids.size(); i++) {
				if ("1".equals(ids.get(0))) {
					if (!ids.contains((Integer.parseInt(ids.get(i)) + 1) + "")) {
						name += (Integer.parseInt(ids.get(i)) + 1);
						break;
					}
				} else {
					break;
				}
			}
			rs.executeQuery("select max(id) from hp_grid_layout");
			rs.first();
			// The new id is one past the current maximum, and a computed value of 0 is replaced by
			// 1.
			int _id = rs.getInt(1) + 1;
			id = _id == 0 ? 1 : _id;
			// The row is marked custom, with an empty config and a default preview image in its
			// settings. name fills both layout_name and layout_title.
			String sql = "insert into hp_grid_layout(id,layout_type,layout_name,layout_title,layout_custom,"
					+ "layout_config,layout_uuid,layout_setting)"
					+ " values(?,?,?,?,'1','{}',?,'{\"preview\":\"/wui/theme/ecology9/image/ts/themeTsDefaultPreview.png\"}')";
			rs.executeUpdate(sql, new Object[] { id, type, name, name, uuid });
			
			
			try {
				if("theme".equals(type)) {
					rs.executeQuery("select companyname,cversion from license");
					// A theme template row is added only when the version string has at least nine
					// characters and its first nine characters sort after "9.00.2011" in plain
					// string order. The row's skin value comes from a subquery on the highest
					// layout id.
					if(rs.next() && rs.getString("cversion").length() >= 9 && ("9.00.2011").compareTo((rs.getString("cversion").substring(0, 9))) < 0) {
						sql = "insert into SystemTemplate(templateName,templateTitle,companyId,isOpen,extendtempletid,skin,templatetype)"
								+ " values(?,?,0,'0',0,(select max(id) from hp_grid_layout),'tsECustom')";
						rs.executeUpdate(sql, new Object[]{name,name});
					}
				}else if("login".equals(type)) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					sql = "insert into systemlogintemplate(loginTemplateName,loginTemplateTitle,templateType,"
							+ "lasteditdate,isRememberPW,domainName,settingversion) values(?,?,?,?,?,?,?)";
					// The login template records today's date in yyyy-MM-dd form.
					rs.executeUpdate(sql, new Object[]{name,name,"ECustom",sdf.format(new Date()),1,"",1});
				}				
			}catch(Exception e) {
				
			}
			
			// Returns true even if the theme or login template insert failed.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean disable(String uuid) {
		boolean result = true;
		try {
			String sql = "delete from hpCustomShare where layout = (select id from"
					+ " hp_grid_layout where layout_uuid = ?)";
			RecordSet rs = new RecordSet();
			// Removes the share rows of the layout whose uuid matches.
			rs.executeUpdate(sql,new Object[] {uuid});
			
			
			try {
				//判断systemTemplate表中是否存在theme_id字段
				rs.executeUpdate("select 1 from systemTemplate where theme_id = ''");
				
				// If the probe above throws, this update is skipped and the method still returns
				// true. Otherwise, templates that point at the layout get their own id as theme_id
				// and a changed template type.
				sql = "update SystemTemplate set templatetype = 'ecology9',theme_id = id where theme_id ="
						+ " (select id from hp_grid_layout where layout_uuid = ?)";
				rs.executeUpdate(sql, new Object[] {uuid});
				
			}catch(Exception e) {
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	public boolean batchDisable(String ids) {
		boolean result = true;
		try {
			List list = new ArrayList();
			// objects[0] is concatenated into the IN clause, and list is passed as the statement
			// parameter. Unlike disable, this method takes layout ids, not uuids.
			Object[] objects = DBUtil.transListIn(ids, list);
			String sql = "delete from hpCustomShare where layout in ("+objects[0]+")";
			RecordSet rs = new RecordSet();
			rs.executeUpdate(sql,new Object[] {list});
			
			try {
				//判断systemTemplate表中是否存在theme_id字段
				rs.executeUpdate("select 1 from systemTemplate where theme_id = ''");
				
				sql = "update SystemTemplate set templatetype = 'ecology9',theme_id = id where theme_id in("+objects[0]+")";
				rs.executeUpdate(sql,new Object[] {list});
				
			}catch(Exception e) {
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	public boolean update(String name,String uuid) {
		try {
			if (uuid == null || "".equals(uuid) || name == null || "".equals(name))
				return false;
			RecordSet rs = new RecordSet();
			String sql = "update hp_grid_layout set layout_name = ? where layout_uuid = ?";
			// true means the statement ran, not that a row matched the uuid.
			rs.executeUpdate(sql,new Object[] {name,uuid});
			return true;
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean delete(String uuid) {
		try {
			if (uuid == null || "".equals(uuid))
				return false;
			RecordSet rs = new RecordSet();
			String sql = "delete from hp_grid_layout where layout_uuid = ?";
			// As with update, true does not confirm that any row was deleted.
			rs.executeUpdate(sql,new Object[] {uuid});
			return true;
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public Map getUuid(String ids) {
		Map<String,Object> map = new HashMap<String,Object>();
		try {
			if (ids == null || "".equals(ids))
				return map;
			
			List list = new ArrayList();
			Object[] objects = DBUtil.transListIn(ids, list);
			
			RecordSet rs = new RecordSet();
			String sql = "select id,layout_uuid from hp_grid_layout where id in ("+objects[0]+")";
			rs.executeQuery(sql, new Object[] {list});
			
			// Maps each layout id to its uuid. Ids with no row are absent, and an exception
			// returns whatever was collected before it.
			while(rs.next()) {
				String uuid = rs.getString("layout_uuid");
				String id = rs.getString("id");
				map.put(id, uuid);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return map;
	}

}
