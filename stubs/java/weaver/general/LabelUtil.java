/* Stand-in for the host platform's label registry: finds or adds the htmllabelinfo label of a text. */
package weaver.general;

import weaver.conn.RecordSet;

public class LabelUtil {

	private static final int[] LANGUAGES = {7, 8, 9};

	/** The label id whose text is text; a new (negative) label holding it when there is none. */
	public int getLabelIdNew(String text) {
		synchronized (LabelUtil.class) {
			return labelId(text);
		}
	}

	private static int labelId(String text) {
		RecordSet rs = new RecordSet();
		rs.executeQuery("select indexid from htmllabelinfo where labelname=? and languageid=7", Util.formatMultiLang(text, "7"));
		if (rs.next()) {
			return rs.getInt("indexid");
		}
		rs.executeQuery("select coalesce(min(indexid),0) as minid from htmllabelinfo");
		int id = Math.min(rs.next() ? rs.getInt("minid") : 0, 0) - 1;
		for (int lang : LANGUAGES) {
			rs.executeUpdate("insert into htmllabelinfo(indexid,labelname,languageid) values(?,?,?)",
					id, Util.formatMultiLang(text, String.valueOf(lang)), lang);
		}
		return id;
	}

	/** The label of a workflow form name (called by reflection). */
	public int getLabelId4Workflow(String text) {
		return getLabelIdNew(text);
	}
}
