/* Stand-in for the host platform's per-user settings: no user shows belong-to accounts here. */
package weaver.systeminfo.setting;

public class HrmUserSettingComInfo {

	/** "1" when the user's belong-to accounts count; the stand-in has none. */
	public String getBelongtoshowByUserId(String uid) {
		return "0";
	}
}
