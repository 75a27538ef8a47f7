/* Stand-in for the host platform's attachment store: an imagefile row plus the bytes under <root>/filesystem/. */
package weaver.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import weaver.conn.RecordSet;
import weaver.docs.docs.ImageFileIdUpdate;
import weaver.general.BaseBean;

public class ImageFileManager {

	private String imageFileName;

	private byte[] data;

	private String realPath;

	public void setImagFileName(String imageFileName) {
		this.imageFileName = imageFileName;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/** Stores the bytes and their imagefile row; answers the new imagefileid, or -1 on failure. */
	public int saveImageFile() {
		if (data == null) {
			return -1;
		}
		int id = new ImageFileIdUpdate().getImageFileNewId();
		File file = new File(FileUpload.getCreateDir(""), String.valueOf(id));
		file.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (Exception e) {
			new BaseBean().writeLog(e);
			return -1;
		} finally {
			try { if (out != null) out.close(); } catch (Exception e) { }
		}
		String name = imageFileName == null ? "" : imageFileName;
		String type = URLConnection.guessContentTypeFromName(name);
		if (type == null) {
			type = "application/octet-stream";
		}
		RecordSet rs = new RecordSet();
		boolean ok = rs.executeUpdate("insert into imagefile(imagefileid,imagefilename,imagefiletype,filesize,filerealpath) values(?,?,?,?,?)",
				id, name, type, data.length, file.getAbsolutePath());
		return ok ? id : -1;
	}

	/** Loads name and path of attachment id; getImageFileName/getInputStream answer null when it is absent. */
	public void getImageFileInfoById(int id) {
		imageFileName = null;
		realPath = null;
		RecordSet rs = new RecordSet();
		rs.executeQuery("select imagefilename,filerealpath from imagefile where imagefileid=?", id);
		if (rs.next()) {
			imageFileName = rs.getString("imagefilename");
			realPath = rs.getString("filerealpath");
		}
	}

	public String getImageFileName() {
		return imageFileName;
	}

	/** The bytes at the loaded path (always absolute: see saveImageFile and RecordSet.executeProc), or null. */
	public InputStream getInputStream() {
		if (realPath == null || realPath.trim().isEmpty()) {
			return null;
		}
		File file = new File(realPath);
		try {
			return file.isFile() ? new FileInputStream(file) : null;
		} catch (Exception e) {
			new BaseBean().writeLog(e);
			return null;
		}
	}

	/** The bytes of attachment id, or null when there is no such attachment. */
	public static InputStream getInputStreamById(int id) {
		ImageFileManager manager = new ImageFileManager();
		manager.getImageFileInfoById(id);
		return manager.getInputStream();
	}
}
