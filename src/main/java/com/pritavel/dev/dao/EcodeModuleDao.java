/*
 * Links platform elements such as workflow bills, document templates, portal layouts and
 * data-center items to generated appid values kept in cloudstore_*_ref tables. The init methods
 * read every id from a source table, give each one a fresh EcodeUtil.uuid(), and pass the list to
 * batchInsert, which picks the target table from demoType. getAppidByRefid is the shared
 * lookup-or-create step on cloudstore_module_ref used by getAppId and handleModule, and
 * importToFolder follows the same pattern before passing the appid to
 * CompatibleService.moduleToFolder. Several methods catch and print every exception, so callers
 * get no failure signal.
 */
package com.pritavel.dev.dao;

import com.pritavel.dev.bean.EcodeModule;
import com.pritavel.dev.service.impl.CompatibleService;
import com.pritavel.dev.util.EcodeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;
import weaver.general.BaseBean;
import weaver.hrm.User;

public class EcodeModuleDao {

	/**
	 * 函数说明: 将一个模块的元素插入到数据库
	 */
	public void save(Object id, String appId, String demoType) {
		try {
			String sql = null;
			// Only three demo types have a table here. id is cast with (int), so it must be an
			// Integer; any other type throws ClassCastException, which the catch below prints.
			switch (demoType) {
			case "workflowChart":
				sql = "insert into cloudstore_wfbill_ref (refid,appid) values (?,?)";
				break;
			case "portalTheme":
				sql = "insert into cloudstore_portal_ref (refid,appid) values (?,?)";
				break;
			case "docViewTemplate":
				sql = "insert into cloudstore_docmou_ref (refid,appid) values (?,?)";
				break;
			default:
				break;
			}
			RecordSet rs = new RecordSet();
			rs.executeUpdate(sql, (int)id, appId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 函数说明: 初始化流程和文档模板的知识文件夹
	 */
	public void init() {
		try {
			// 为所有流程知识文件夹初始化
			List<EcodeModule> wfList = new ArrayList<EcodeModule>();

			// Runs the same steps as initWfBill and then initDocTem inside one try, so a failure
			// in the workflow part also skips the document templates.
			int id = 0;
			String appId = null;
			EcodeModule module = null;
			String sql = "select id from workflow_bill";
			RecordSet rs = new RecordSet();
			rs.executeQuery(sql);
			while (rs.next()) {
				id = rs.getInt("id");
				// Each row gets a new appid on every call, and nothing checks for an existing link
				// first.
				appId = EcodeUtil.uuid();
				module = new EcodeModule();
				module.setRefId(id);
				module.setAppId(appId);
				wfList.add(module);
			}
			batchInsertWf(wfList);

			// 为所有文档模板知识文件夹初始化
			List<EcodeModule> docList = new ArrayList<EcodeModule>();

			sql = "select id from docmould";
			// The same RecordSet is reused, so the workflow_bill results are replaced by this
			// query.
			rs.executeQuery(sql);
			while (rs.next()) {
				id = rs.getInt("id");
				appId = EcodeUtil.uuid();
				module = new EcodeModule();
				module.setRefId(id);
				module.setAppId(appId);
				docList.add(module);
			}
			batchInsertDoc(docList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 函数说明: 初始化流程知识文件夹
	 */
	public void initWfBill() {
		try {
			// 为所有流程知识文件夹初始化
			List<EcodeModule> wfList = new ArrayList<EcodeModule>();
			int id = 0;
			String appId = null;
			EcodeModule module = null;
			String sql = "select id from workflow_bill";
			RecordSet rs = new RecordSet();
			rs.executeQuery(sql);
			while (rs.next()) {
				id = rs.getInt("id");
				appId = EcodeUtil.uuid();
				module = new EcodeModule();
				module.setRefId(id);
				module.setAppId(appId);
				wfList.add(module);
			}
			batchInsertWf(wfList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 函数说明: 初始化文档模板文件夹
	 */
	public void initDocTem() {
		try {
			// 为所有文档模板知识文件夹初始化
			RecordSet rs = new RecordSet();
			List<EcodeModule> docList = new ArrayList<EcodeModule>();

			int id = 0;
			String appId = null;
			EcodeModule module = null;
			String sql = "select id from docmould";
			rs.executeQuery(sql);
			while (rs.next()) {
				id = rs.getInt("id");
				appId = EcodeUtil.uuid();
				module = new EcodeModule();
				module.setRefId(id);
				module.setAppId(appId);
				docList.add(module);
			}
			batchInsertDoc(docList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// -------------------- 封装函数说明：用于平台元素和知识文件夹的中间表数据批量导入 start
	// ---------------------
	public void batchInsertWf(List<EcodeModule> list) {
		// These wrappers only fix demoType. Each must match a case in batchInsert's switch, or
		// nothing is written.
		batchInsert(list, "workflowChart");
	}

	public void batchInsertPt(List<EcodeModule> list) {
		batchInsert(list, "portalTheme");
	}

	public void batchInsertDoc(List<EcodeModule> list) {
		batchInsert(list, "docViewTemplate");
	}

	public void batchInsertDataApp(List<EcodeModule> list) {
		batchInsert(list, "dataCenterApp");
	}

	public void batchInsertDataForm(List<EcodeModule> list) {
		batchInsert(list, "dataCenterForm");
	}

	// -------------------- 封装函数说明：用于平台元素和知识文件夹的中间表数据批量导入 end
	// ---------------------

	public void batchInsert(List<EcodeModule> list, String demoType) {
		try {
			String sql = null;
			// An unknown demoType returns before any SQL runs, so the caller's list is silently
			// ignored.
			switch (demoType) {
			case "workflowChart":
				sql = "insert into cloudstore_wfbill_ref (refid,appid) values (?,?)";
				break;
			case "portalTheme":
				sql = "insert into cloudstore_portal_ref (refid,appid) values (?,?)";
				break;
			case "docViewTemplate":
				sql = "insert into cloudstore_docmou_ref (refid,appid) values (?,?)";
				break;
			case "dataCenterApp":
				sql = "insert into cloudstore_dataapp_ref (refid,appid) values (?,?)";
				break;
			case "dataCenterForm":
				sql = "insert into cloudstore_datareport_ref (refid,appid) values (?,?)";
				break;
			default:
				return;
			}
			// Each inner list holds refId then appId, matching the (refid,appid) column order of
			// every insert statement above.
			List<List> params = new ArrayList<List>(10);
			List<Object> param = null;
			for (EcodeModule mo : list) {
				param = new ArrayList<Object>(2);
				param.add(mo.getRefId());
				param.add(mo.getAppId());
				params.add(param);
				new BaseBean().writeLog("id: " + mo.getAppId() + " appid " + mo.getRefId() + "sql " + sql);
			}
			RecordSet rs = new RecordSet();
			// All rows go in one batch call with the single statement chosen above.
			rs.executeBatchSql(sql, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Can insert a row as a side effect: a refid with no link gets a new appid stored under this
	 * demoType.
	 */
	public String getAppId(int id, String demoType) {
		return getAppidByRefid(id, demoType);
	}

	/**
	 * Returns refid→appid for links that updateRecord has marked upload='y'. Blank ids give an
	 * empty map without a query.
	 */
	public Map getUuid(String ids, String demoType) {
		Map<String, Object> map = new HashMap<String, Object>();
		if (StringUtils.isNotBlank(ids)) {
			List<Integer> list = new ArrayList<>();
			Object[] objects = DBUtil.transListIn(ids, list);
			// objects[0] is spliced into the IN clause, and the list filled by transListIn is
			// bound ahead of demoType, so the demotype placeholder must stay last.
			String sql = "select * from cloudstore_module_ref where upload = 'y' and refid in (" + objects[0] + ") and demotype = ?";
			RecordSet recordSet = new RecordSet();
			recordSet.executeQuery(sql, list, demoType);
			while (recordSet.next()) {
				String refid = recordSet.getString("refid");
				String appid = recordSet.getString("appid");
				// Keys are refid strings. If two rows share a refid, the later row's appid wins.
				map.put(refid, appid);
			}
		}
		return map;
	}

	/**
	 * Resolves a layout uuid to its hp_grid_layout id and records the (id, appId) pair in
	 * cloudstore_portal_rel only if that pair is not already there. An unknown uuid writes
	 * nothing.
	 */
	public void addPortalUuid(String appId, String uuid) {
		RecordSet recordSet = new RecordSet();
		String sql = "select id from hp_grid_layout where layout_uuid = ?";
		String insertSql = "insert into cloudstore_portal_rel (refid,appid) values (?,?)";
		String selectSql = "select * from cloudstore_portal_rel where refid = ? and appid = ?";
		recordSet.executeQuery(sql, uuid);
		if (recordSet.next()) {
			int id = recordSet.getInt("id");
			RecordSet rs = new RecordSet();
			rs.executeQuery(selectSql, id, appId);
			if (!rs.next()) {
				rs.executeUpdate(insertSql, id, appId);
			}
		}
	}

	/**
	 * Sets the upload='y' flag that getUuid filters on. A blank appId or demoType makes it a
	 * no-op.
	 */
	public void updateRecord(String appId, String demoType) {
		if (StringUtils.isBlank(appId) || StringUtils.isBlank(demoType)) {
			return;
		}
		RecordSet recordSet = new RecordSet();
		String sql = "update cloudstore_module_ref set upload = 'y' where demotype = ? and appid = ?";
		recordSet.executeUpdate(sql, demoType, appId);
	}

	// 门户主题按布局uuid查出布局id后登记appid，门户元素库直接登记
	public void handleModule(Object ids, String folerId, String demoType) {
		try {
			BaseBean bs = new BaseBean();
			bs.writeLog("===> id: " + ids + "  folderId: " + folerId + "  demoType : " + demoType);
			if (StringUtils.isBlank(ids + "") || StringUtils.isBlank(folerId) || StringUtils.isBlank(demoType)) {
				return;
			}
			RecordSet recordSet = new RecordSet();
			// Portal themes arrive as a layout uuid and are first turned into the numeric layout
			// id. Element libraries use ids directly, and every other type does nothing. The appid
			// returned by getAppidByRefid is discarded, so the effect here is only that a
			// cloudstore_module_ref row exists.
			if ("portalTheme".equals(demoType) || "loginPortalTheme".equals(demoType)) {
				String sql = "select id from hp_grid_layout where layout_uuid = ?";
				recordSet.executeQuery(sql, ids);
				if (recordSet.next()) {
					int id = recordSet.getInt("id");
					getAppidByRefid(id, demoType);
				}
			} else if ("portalElementLib".equals(demoType)) {
				getAppidByRefid(ids, demoType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getAppId(String id, String demoType) {
		return getAppidByRefid(id, demoType);
	}

	// 将模块导入到知识文件夹
	public void importToFolder(Object id, String name, String demoType, User user) {
		try {
			// id.toString() requires a non-null id; a null throws NullPointerException, which the
			// catch prints.
			if (StringUtils.isBlank(demoType) || StringUtils.isBlank(id.toString())) {
				return;
			}
			String selectSql = "select appid from cloudstore_module_ref where demotype = ? and refid = ?";
			String insertSql = "insert into cloudstore_module_ref (refid, appid, demotype) values (?,?,?)";
			new BaseBean().writeLog("id : " + id + "; name : " + name + "  ; demoType ; " + demoType);
			if ("workflowChart".equals(demoType)) {
				String sql = "select labelname from HtmlLabelInfo where indexid = (select namelabel from workflow_bill where id = ?) and languageid = ?";
				RecordSet rs = new RecordSet();
				rs.executeQuery(selectSql, demoType, id);
				// An existing link is reused, and the caller's name is passed through unchanged.
				if (rs.next()) {
					String appId = rs.getString("appid");
					CompatibleService service = new CompatibleService();
					service.moduleToFolder(demoType, user, appId, name);
				} else {
					String uuid = EcodeUtil.uuid();
					CompatibleService service = new CompatibleService();
					// A name of "1" selects the label lookup in the user's language. Any other
					// value ignores the given name and uses formname from workflow_formbase.
					if (!"1".equals(name)) {
						sql = "select formname from workflow_formbase where id = ? ";
						rs.executeQuery(sql, id);
						if (rs.next()) {
							String formName = rs.getString("formname");
							// Keeps the second `~`-separated segment minus its first two
							// characters, e.g. "x`~`ABfoo`~`y" → "ABfoo" → "foo". A segment
							// shorter than two characters throws, and the catch handles it.
							if (formName.contains("`~`")) {
								String[] arr = formName.split("`~`");
								formName = arr[1];
								formName = formName.substring(2, formName.length());
							}
							// 插入关联记录
							rs.executeUpdate(insertSql, id, uuid, demoType);
							service.moduleToFolder(demoType, user, uuid, formName);
						}
					} else {
						// user must be non-null here, since its language id is bound as the second
						// parameter.
						rs.executeQuery(sql, id, user.getLanguage());
						if (rs.next()) {
							String formName = rs.getString("labelname");
							// 插入关联记录
							rs.executeUpdate(insertSql, id, uuid, demoType);
							service.moduleToFolder(demoType, user, uuid, formName);
						}
					}
				}
			} else if ("formDisplayTemplate".equals(demoType) || "formPrintTemplate".equals(demoType) ||
					"formMobileTemplate".equals(demoType)) {
				RecordSet rs = new RecordSet();
				// 取最新的模板布局
				String sql = "select layoutname,id from workflow_initlayout where id = "
						+ "(select max(id) from workflow_initlayout )";
				// This reads the workflow_initlayout row with the highest id, whatever id was
				// passed. id then becomes that row's id, and name is replaced only when layoutname
				// contains the separator.
				rs.executeQuery(sql, id);
				if (rs.next()) {
					String layoutname = rs.getString("layoutname");
					id = rs.getInt("id");
					if (layoutname.contains("`~`")) {
						String[] arr = layoutname.split("`~`");
						layoutname = arr[1];
						name = layoutname.substring(2, layoutname.length());
					}
				}

				// 先判断有没有，再决定是新建还是套用之前的uuid
				rs.executeQuery(selectSql, demoType, id);
				if (rs.next()) {
					String appId = rs.getString("appid");
					CompatibleService service = new CompatibleService();
					service.moduleToFolder(demoType, user, appId, name);
				} else {
					String uuid = EcodeUtil.uuid();
					// 插入关联记录
					rs.executeUpdate(insertSql, id, uuid, demoType);
					CompatibleService service = new CompatibleService();
					service.moduleToFolder(demoType, user, uuid, name);
				}
			} else {
				// Every other demo type does a plain lookup-or-create on the given id, with the
				// caller's name.
				RecordSet rs = new RecordSet();
				rs.executeQuery(selectSql, demoType, id);
				if (rs.next()) {
					String appId = rs.getString("appid");
					CompatibleService service = new CompatibleService();
					service.moduleToFolder(demoType, user, appId, name);
				} else {
					String uuid = EcodeUtil.uuid();
					// 插入关联记录
					rs.executeUpdate(insertSql, id, uuid, demoType);
					CompatibleService service = new CompatibleService();
					service.moduleToFolder(demoType, user, uuid, name);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored appid for (demoType, refId). If there is none, it creates a uuid, inserts
	 * it and returns it, so repeated calls give the same value.
	 */
	public String getAppidByRefid(Object refId, String demoType) {
		String appId = "";
		// Only when both arguments are blank does it return "" without touching the database.
		if (StringUtils.isNotBlank(refId + "") || StringUtils.isNotBlank(demoType)) {
			String selectSql = "select appid from cloudstore_module_ref where demotype = ? and refid = ?";
			String insertSql = "insert into cloudstore_module_ref (refid, appid, demotype) values (?,?,?)";
			RecordSet recordSet = new RecordSet();
			recordSet.executeQuery(selectSql, demoType, refId);
			if (recordSet.next()) {
				appId = recordSet.getString("appid");
			} else {
				appId = EcodeUtil.uuid();
				recordSet.executeUpdate(insertSql, refId, appId, demoType);
			}
		}
		return appId;
	}
}
