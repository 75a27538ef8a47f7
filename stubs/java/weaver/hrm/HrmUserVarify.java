/* Stand-in for the host platform's session user and rights check: the user that /login put into the session. */
package weaver.hrm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import weaver.systeminfo.systemright.CheckUserRight;

public class HrmUserVarify {

	/** The signed-in user of the request's session, or null. */
	public static User getUser(HttpServletRequest request, HttpServletResponse response) {
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}
		Object user = session.getAttribute("weaver_user@bean");
		return user instanceof User ? (User) user : null;
	}

	public static boolean checkUserRight(String rightKey, User user) {
		return new CheckUserRight().checkUserRight(rightKey, user);
	}
}
