/* Stand-in for the host platform's RecordSet: parameterised SQL on the shared H2 DataSource; the rows are read into memory. */
package weaver.conn;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import weaver.general.BaseBean;
import weaver.general.Util;

public class RecordSet {

	private List<String> columns = new ArrayList<String>();

	private List<String[]> rows = new ArrayList<String[]>();

	private int cursor = -1;

	/** Runs one statement; SQL errors are logged and give false with no rows. */
	public boolean executeQuery(String sql, Object... params) {
		return execute(sql, params);
	}

	/** Also runs a SELECT (its rows are kept as for executeQuery). */
	public boolean executeUpdate(String sql, Object... params) {
		return execute(sql, params);
	}

	/** Runs sql once per inner list of rows. */
	public boolean executeBatchSql(String sql, List rows) {
		Connection conn = null;
		try {
			conn = connection();
			runBatch(conn, sql, rows);
			return true;
		} catch (SQLException e) {
			return failed(e);
		} finally {
			release(conn);
		}
	}

	/** Only ImageFile_Insert: id, name, type, used, real path, zip, encrypt, size joined by Util.getSeparator(). */
	public boolean executeProc(String proc, String para) {
		if (!"ImageFile_Insert".equalsIgnoreCase(proc) || para == null) {
			return false;
		}
		String[] p = para.split(String.valueOf(Util.getSeparator()), -1);
		if (p.length < 8) {
			return false;
		}
		File file = new File(p[4]);
		Object size = file.isFile() ? (Object) file.length() : p[7];
		return execute("insert into imagefile(imagefileid,imagefilename,imagefiletype,filesize,filerealpath) values(?,?,?,?,?)",
				new Object[]{p[0], p[1], p[2], size, p[4]});
	}

	public boolean next() {
		if (cursor + 1 < rows.size()) {
			cursor++;
			return true;
		}
		cursor = rows.size();
		return false;
	}

	public boolean first() {
		cursor = 0;
		return !rows.isEmpty();
	}

	/** NULL gives null; an unknown column gives "". */
	public String getString(String column) {
		int i = columns.indexOf(column == null ? null : column.toLowerCase());
		return i < 0 ? "" : getString(i + 1);
	}

	/** 1-based. */
	public String getString(int index) {
		if (cursor < 0 || cursor >= rows.size() || index < 1 || index > columns.size()) {
			return "";
		}
		return rows.get(cursor)[index - 1];
	}

	/** NULL, an unknown column or a non-number gives -1. */
	public int getInt(String column) {
		return (int) toNumber(getString(column));
	}

	public int getInt(int index) {
		return (int) toNumber(getString(index));
	}

	public float getFloat(String column) {
		return (float) toNumber(getString(column));
	}

	public String getDBType() {
		return "mysql";
	}

	private static double toNumber(String value) {
		try {
			return Double.parseDouble(value.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	boolean execute(String sql, Object[] params) {
		Connection conn = null;
		try {
			conn = connection();
			run(conn, sql, params);
			return true;
		} catch (SQLException e) {
			return failed(e);
		} finally {
			release(conn);
		}
	}

	/** The connection for one statement (RecordSetTrans keeps its own). */
	Connection connection() throws SQLException {
		return ConnectionPool.getDataSource().getConnection();
	}

	/** Called after every statement with what connection() gave (null when it failed). */
	void release(Connection conn) {
		close(conn);
	}

	/** SQL errors are logged and give false. */
	boolean failed(SQLException e) {
		new BaseBean().writeLog(e.getMessage());
		return false;
	}

	/** Runs sql on conn and keeps its rows (none for a statement without a result). */
	void run(Connection conn, String sql, Object[] params) throws SQLException {
		reset();
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			bind(ps, params);
			if (ps.execute()) {
				ResultSet rs = ps.getResultSet();
				ResultSetMetaData md = rs.getMetaData();
				int n = md.getColumnCount();
				for (int i = 1; i <= n; i++) {
					columns.add(md.getColumnLabel(i).toLowerCase());
				}
				while (rs.next()) {
					String[] row = new String[n];
					for (int i = 1; i <= n; i++) {
						row[i - 1] = rs.getString(i);
					}
					rows.add(row);
				}
			}
		} finally {
			ps.close();
		}
	}

	void runBatch(Connection conn, String sql, List batch) throws SQLException {
		reset();
		if (batch == null || batch.isEmpty()) {
			return;
		}
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (Object row : batch) {
				bind(ps, new Object[]{row});
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			ps.close();
		}
	}

	private void reset() {
		columns = new ArrayList<String>();
		rows = new ArrayList<String[]>();
		cursor = -1;
	}

	/** Lists and arrays are flattened into the ? list; parameters beyond the ? count are ignored. */
	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		List<Object> flat = new ArrayList<Object>();
		flatten(params, flat);
		int n = Math.min(ps.getParameterMetaData().getParameterCount(), flat.size());
		for (int i = 0; i < n; i++) {
			Object value = flat.get(i);
			// Numbers go as text, so that a VARCHAR column compared with a number is not cast to a number.
			ps.setObject(i + 1, value instanceof Number ? value.toString() : value);
		}
	}

	private static void flatten(Object value, List<Object> out) {
		if (value instanceof Object[]) {
			for (Object o : (Object[]) value) {
				flatten(o, out);
			}
		} else if (value instanceof Collection) {
			for (Object o : (Collection) value) {
				flatten(o, out);
			}
		} else {
			out.add(value);
		}
	}

	static void close(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			new BaseBean().writeLog(e);
		}
	}
}
