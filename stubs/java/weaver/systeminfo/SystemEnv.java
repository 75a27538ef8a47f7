/* Stand-in for the host platform's label texts: htmllabelinfo, falling back to the label id as text. */
package weaver.systeminfo;

import weaver.conn.RecordSet;

public class SystemEnv {

	public static String getHtmlLabelName(int labelId, int langId) {
		RecordSet rs = new RecordSet();
		rs.executeQuery("select labelname from htmllabelinfo where indexid=? and languageid=?", labelId, langId);
		if (rs.next()) {
			String name = rs.getString("labelname");
			if (name != null) {
				return name;
			}
		}
		return String.valueOf(labelId);
	}
}
