/* Stand-in for the host platform's settings reader: the same store as BaseBean.getPropValue. */
package weaver.file;

import weaver.general.BaseBean;

public class Prop {

	public static String getPropValue(String file, String key) {
		return new BaseBean().getPropValue(file, key);
	}
}
