/* Stand-in for the host platform's DBUtil: the placeholder list for an "in (...)" clause. */
package weaver.conn;

import java.util.List;

public class DBUtil {

	/** Appends each non-blank comma-separated value to params; [0] is "?,?,..." with one ? per value ("null" for none, still valid SQL). */
	public static Object[] transListIn(String ids, List params) {
		StringBuilder marks = new StringBuilder();
		if (ids != null) {
			for (String id : ids.split(",")) {
				if (id.trim().isEmpty()) {
					continue;
				}
				params.add(id);
				marks.append(marks.length() == 0 ? "?" : ",?");
			}
		}
		return new Object[]{marks.length() == 0 ? "null" : marks.toString()};
	}
}
