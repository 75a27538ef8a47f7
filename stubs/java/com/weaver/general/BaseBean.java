/* Stand-in for the host platform's base bean (second package): the log. */
package com.weaver.general;

public class BaseBean {

	public void writeLog(Object msg) {
		new weaver.general.BaseBean().writeLog(msg);
	}
}
