/* Stand-in for the host platform's mobile-mode template export/import. A template is its folder
 * <root>/mobilemode/templet/<id>; the export holds its files (relative path -> Base64) as a small JSON file, and an
 * import writes them back into the template's folder. */
package com.module.mobilemode.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.RowFile;
import weaver.general.GCONST;

public class ImpExpMobilemodeTemplateUtil {

	private static final String FILE = "mobilemode_templet.json";

	/** "msg" blank when done, "path" and "uuid": the export is <path>/<uuid>/datas/mobilemode_templet.json. */
	public static Map<String, Object> getTemplateExportPath(String ids, String title) {
		JSONArray templates = new JSONArray();
		for (String id : (ids == null ? "" : ids).split(",")) {
			File folder = folder(id.trim());
			if (!id.trim().isEmpty() && folder.isDirectory()) {
				JSONObject files = new JSONObject();
				collect(folder, "", files);
				JSONObject template = new JSONObject();
				template.put("id", id.trim());
				template.put("files", files);
				templates.add(template);
			}
		}
		if (templates.isEmpty()) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("msg", "no mobile-mode template " + ids);
			return result;
		}
		JSONObject content = new JSONObject();
		content.put("templates", templates);
		return RowFile.exportMobile(FILE, content);
	}

	/** "status" 1 when done, else 0 and "msg". */
	public static Map<String, Object> importTemplate(String path, int type) {
		Map<String, Object> result = new HashMap<String, Object>();
		JSONObject content = RowFile.read(path, FILE);
		if (content == null) {
			result.put("status", 0);
			result.put("msg", FILE + " not found in " + path);
			return result;
		}
		try {
			for (Object o : content.getJSONArray("templates")) {
				JSONObject template = (JSONObject) o;
				JSONObject files = template.getJSONObject("files");
				for (String name : files.keySet()) {
					File file = new File(folder(template.getString("id")), name);
					if (!file.getCanonicalPath().startsWith(folder("").getCanonicalPath() + File.separator)) {
						throw new IOException("outside the template folder: " + name);
					}
					file.getParentFile().mkdirs();
					Files.write(file.toPath(), Base64.getDecoder().decode(files.getString(name)));
				}
			}
			result.put("status", 1);
			result.put("msg", "");
		} catch (IOException e) {
			result.put("status", 0);
			result.put("msg", e.getMessage());
		}
		return result;
	}

	private static File folder(String id) {
		return new File(GCONST.getRootPath() + "mobilemode" + File.separator + "templet", id);
	}

	private static void collect(File dir, String prefix, JSONObject files) {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				collect(f, prefix + f.getName() + "/", files);
			} else {
				try {
					files.put(prefix + f.getName(), Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
	}
}
