/* Stand-in for the host platform's pinyin lookup: no pinyin table here, so a character stands for itself. */
package weaver.general;

import java.util.ArrayList;
import java.util.List;

public class PinyinUtil {

	public static List<String> getPinyin(String oneChar) {
		List<String> list = new ArrayList<String>();
		list.add(oneChar);
		return list;
	}
}
