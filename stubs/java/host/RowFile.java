/* Helper of the host stand-ins (not a host class): the stand-ins of the host modules' exporters write an artefact's
 * table rows as a small JSON file ({"<table>": [row, ...]}, rows as column -> text), and the matching importers find
 * that file again (in a folder, a zip, or a zip inside a zip) and insert the rows of their own table. */
package host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.engine.edc.util.DBUtil;
import com.engine.edc.util.UUID;
import com.google.common.io.ByteStreams;

import weaver.conn.ConnectionPool;
import weaver.general.GCONST;

public class RowFile {

	/** Modes of insertAll: every row as a new row; keep the ids and report rows whose id is taken; overwrite those. */
	public static final int NEW = 0, KEEP = 1, OVERWRITE = 2;

	/** The folder of exports: <root>/filesystem/export. */
	public static String exportDir() {
		return GCONST.getRootPath() + "filesystem" + File.separator + "export";
	}

	/** The rows of table whose column col equals one of the comma-separated values. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<Map<String, String>> rows(String table, String col, String values) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String value : (values == null ? "" : values).split(",")) {
			if (!value.trim().isEmpty()) {
				rows.addAll((List) DBUtil.queryForList("select * from " + table + " where " + col + " = ?", Map.class, value.trim()));
			}
		}
		return rows;
	}

	/** {table: rows} of the rows of table whose id is one of ids; null when there are none. */
	public static JSONObject content(String table, String ids) {
		List<Map<String, String>> rows = rows(table, "id", ids);
		if (rows.isEmpty()) {
			return null;
		}
		JSONObject content = new JSONObject();
		content.put(table, rows);
		return content;
	}

	/** Writes content as <exportDir>/<folder>/datas/<name> and answers that file. */
	public static File write(String folder, String name, JSONObject content) {
		File file = new File(exportDir() + File.separator + folder + File.separator + "datas", name);
		file.getParentFile().mkdirs();
		save(file, content);
		return file;
	}

	public static void save(File file, JSONObject content) {
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(content.toJSONString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A zip holding content as the entry name. */
	public static byte[] zip(String name, JSONObject content) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content.toJSONString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bytes.toByteArray();
	}

	/** The JSON file called name at path: path itself, a file in the folder path, or an entry of a zip; null when absent. */
	public static JSONObject read(String path, String name) {
		return path == null ? null : read(new File(path), name);
	}

	/** As read(path, name) for the bytes of in, which are the file itself or a zip holding it. */
	public static JSONObject read(InputStream in, String name) {
		try (InputStream stream = in) {
			return read(ByteStreams.toByteArray(stream), name, name);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static JSONObject read(File file, String name) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			JSONObject content = read(files[i], name);
			if (content != null) {
				return content;
			}
		}
		if (!file.isFile()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			return read(ByteStreams.toByteArray(in), file.getName(), name);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static JSONObject read(byte[] data, String entry, String name) throws IOException {
		if (data.length > 3 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4) {
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				JSONObject content = e.isDirectory() ? null : read(ByteStreams.toByteArray(zip), e.getName(), name);
				if (content != null) {
					return content;
				}
			}
			return null;
		}
		String last = entry.substring(Math.max(entry.lastIndexOf('/'), entry.lastIndexOf('\\')) + 1);
		return last.equals(name) ? JSON.parseObject(new String(data, StandardCharsets.UTF_8)) : null;
	}

	/**
	 * Inserts the columns of row that table has, under id; a null id is left to the database when the id column is
	 * auto-increment, else it is max(id)+1 (numbers) or a new key (text). Answers the row's id.
	 */
	public static String insert(String table, Map<String, ?> row, Object id) {
		try (Connection conn = ConnectionPool.getDataSource().getConnection()) {
			Statement st = conn.createStatement();
			ResultSetMetaData md = st.executeQuery("select * from " + table + " where 1 = 0").getMetaData();
			List<String> columns = new ArrayList<String>();
			List<Object> values = new ArrayList<Object>();
			boolean auto = false;
			boolean numeric = true;
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String column = md.getColumnLabel(i).toLowerCase();
				if ("id".equals(column)) {
					auto = md.isAutoIncrement(i);
					numeric = md.getColumnType(i) != Types.VARCHAR && md.getColumnType(i) != Types.CHAR;
				} else if (row.containsKey(column)) {
					columns.add(column);
					values.add(row.get(column));
				}
			}
			st.close();
			if (id == null && !auto) {
				id = numeric ? nextId(table) : UUID.randomKey();
			}
			if (id != null) {
				columns.add(0, "id");
				values.add(0, id);
			}
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < columns.size(); i++) {
				marks.append(i == 0 ? "?" : ",?");
			}
			PreparedStatement ps = conn.prepareStatement(columns.isEmpty() ? "insert into " + table + " default values"
					: "insert into " + table + " (" + String.join(",", columns) + ") values (" + marks + ")",
					Statement.RETURN_GENERATED_KEYS);
			for (int i = 0; i < values.size(); i++) {
				ps.setString(i + 1, values.get(i) == null ? null : values.get(i).toString());
			}
			ps.executeUpdate();
			if (id == null) {
				ResultSet keys = ps.getGeneratedKeys();
				keys.next();
				id = keys.getString(1);
			}
			ps.close();
			return id.toString();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static int nextId(String table) {
		Integer max = DBUtil.queryForObject("select max(id) from " + table, Integer.class);
		return (max == null ? 0 : max.intValue()) + 1;
	}

	public static boolean exists(String table, Object id) {
		return DBUtil.queryForObject("select count(1) from " + table + " where id = ?", Integer.class, id) > 0;
	}

	/**
	 * Inserts the rows of table held in content (there must be some). NEW gives each row a new id; KEEP keeps the ids
	 * and leaves out the rows whose id is taken; OVERWRITE keeps the ids and replaces the rows whose id is taken.
	 * Answers one map per row: its old "id", its new "newid" and "status" (1 inserted, 2 left out as its id is taken).
	 */
	public static ArrayList<Map<String, Object>> insertAll(JSONObject content, String table, int mode) {
		JSONArray rows = content.getJSONArray(table);
		if (rows == null || rows.isEmpty()) {
			throw new IllegalStateException("no " + table + " rows in the file");
		}
		ArrayList<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
		for (Object o : rows) {
			JSONObject row = (JSONObject) o;
			String id = row.getString("id");
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("id", id);
			data.put("status", 1);
			if (mode == NEW) {
				data.put("newid", insert(table, row, null));
			} else if (!exists(table, id)) {
				data.put("newid", insert(table, row, id));
			} else if (mode == OVERWRITE) {
				DBUtil.update("delete from " + table + " where id = ?", id);
				data.put("newid", insert(table, row, id));
			} else {
				data.put("status", 2);
			}
			datas.add(data);
		}
		return datas;
	}

	/** An export in the mobile-mode shape: "msg" (blank when done), "path" (the export folder) and "uuid" (the sub-folder). */
	public static Map<String, Object> exportMobile(String table, String ids, String name) {
		JSONObject content = content(table, ids);
		if (content == null) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("msg", "no " + table + " row with id " + ids);
			return result;
		}
		return exportMobile(name, content);
	}

	/** Writes content as name in a new export sub-folder and answers the export in the mobile-mode shape. */
	public static Map<String, Object> exportMobile(String name, JSONObject content) {
		Map<String, Object> result = new HashMap<String, Object>();
		String folder = UUID.randomKey();
		write(folder, name, content);
		result.put("msg", "");
		result.put("path", exportDir());
		result.put("uuid", folder);
		return result;
	}

	/** An import of the table rows in the file name at path, in the mobile-mode shape: "status" 1 and the rows as "datas"
	 * (see insertAll), or "status" 0 and "msg". */
	public static Map<String, Object> importMobile(String path, String table, String name, int mode) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			JSONObject content = read(path, name);
			if (content == null) {
				result.put("status", 0);
				result.put("msg", name + " not found in " + path);
				return result;
			}
			result.put("datas", insertAll(content, table, mode));
			result.put("status", 1);
			result.put("msg", "");
		} catch (RuntimeException e) {
			result.put("status", 0);
			result.put("msg", e.getMessage());
		}
		return result;
	}
}
