/* Stand-in for the host platform's upload handler: stores a multipart part of the request through ImageFileManager. */
package weaver.file;

import java.io.File;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import weaver.general.BaseBean;
import weaver.general.GCONST;
import weaver.general.IOUtils;

public class FileUpload {

	private HttpServletRequest request;

	public FileUpload(HttpServletRequest request, String encoding, boolean isEncrypt) {
		this.request = request;
	}

	/** Stores the file of multipart field; answers its imagefileid as text, "" when there is none or it fails. */
	public String uploadFiles(String field) {
		InputStream in = null;
		try {
			Part part = request.getPart(field);
			if (part == null || part.getSubmittedFileName() == null) {
				return "";
			}
			String name = part.getSubmittedFileName();
			name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
			in = part.getInputStream();
			ImageFileManager manager = new ImageFileManager();
			manager.setImagFileName(name);
			manager.setData(IOUtils.toBytes(in));
			int id = manager.saveImageFile();
			return id > 0 ? String.valueOf(id) : "";
		} catch (Exception e) {
			new BaseBean().writeLog(e);
			return "";
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) { }
		}
	}

	/** The attachment folder, ending with a separator: filesystem when set, else <root>/filesystem/. */
	public static String getCreateDir(String filesystem) {
		String dir = filesystem == null || filesystem.trim().isEmpty() ? GCONST.getRootPath() + "filesystem" : filesystem.trim();
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}
}
