/* Stand-in for the host platform's system settings: no separate file store is set, so attachments go under the root folder. */
package weaver.system;

public class SystemComInfo {

	/** The configured file-store folder; "" means the default (FileUpload.getCreateDir). */
	public String getFilesystem() {
		return "";
	}
}
