/* Stand-in for the host platform's form-mode scene export/import: the scene's mode_scene_graph row as a small JSON
 * file (see host.RowFile); an import reads that file from an attachment and adds the scene as a new one. */
package com.module.formmode.service;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.engine.edc.util.UUID;

import host.RowFile;
import weaver.file.ImageFileManager;
import weaver.hrm.User;

public class SceneDesignService {

	private static final String FILE = "mode_scene_graph.json";

	/** "filePath": the file, blank when there is no such scene. */
	public Map<String, String> exportSceneDesign(String id, User user) {
		Map<String, String> result = new HashMap<String, String>();
		JSONObject content = RowFile.content("mode_scene_graph", id);
		if (content == null) {
			result.put("filePath", "");
			return result;
		}
		File file = RowFile.write(UUID.randomKey(), FILE, content);
		result.put("filePath", file.getAbsolutePath());
		return result;
	}

	/** Imports the scene file held by attachment fileId (the file itself or a zip holding it); "error" on failure. */
	public Map<String, Object> importSceneDesign(String fileId, User user) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			InputStream in = ImageFileManager.getInputStreamById(Integer.parseInt(fileId.trim()));
			JSONObject content = in == null ? null : RowFile.read(in, FILE);
			if (content == null) {
				result.put("error", "no scene in attachment " + fileId);
				return result;
			}
			RowFile.insertAll(content, "mode_scene_graph", RowFile.NEW);
		} catch (RuntimeException e) {
			result.put("error", String.valueOf(e.getMessage()));
		}
		return result;
	}
}
