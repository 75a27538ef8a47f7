/* Stand-in for the host platform's signed-in user (an hrmresource / hrmresourcemanager id and its language). */
package weaver.hrm;

import java.util.ArrayList;
import java.util.List;

public class User {

	private int uid;

	private int language = 7;

	public User() {
	}

	public User(int uid) {
		this.uid = uid;
	}

	public int getUID() {
		return uid;
	}

	public int getLanguage() {
		return language;
	}

	/** The accounts that belong to this user; the stand-in knows no secondary accounts. */
	public static List getBelongtoUsersByUserId(int uid) {
		return new ArrayList();
	}
}
