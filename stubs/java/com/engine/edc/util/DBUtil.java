/* Stand-in for the host platform's data-center database helper: real SQL on the shared H2 database, through JDBC
 * connections of weaver.conn.ConnectionPool. SQL errors are thrown (unchecked). Between beginTransaction and
 * commitTransaction/rollbackTransaction the calls of the same thread share one connection. */
package com.engine.edc.util;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import weaver.conn.ConnectionPool;

public class DBUtil {

	private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<Connection>();

	/**
	 * The first row, or null when there is none: with Map.class a Map<String,String> (lower-case column names, String
	 * values); with Integer.class or String.class its first column; with a bean class the bean.
	 */
	public static <T> T queryForObject(String sql, Class<T> cls, Object... params) {
		List<T> list = queryForList(sql, cls, params);
		return list.isEmpty() ? null : list.get(0);
	}

	/** All rows, each converted as for queryForObject. */
	public static <T> List<T> queryForList(String sql, Class<T> cls, Object... params) {
		List<T> list = new ArrayList<T>();
		for (Map<String, String> row : query(sql, params)) {
			list.add(convert(row, cls));
		}
		return list;
	}

	/** Runs DML or DDL. */
	public static void update(String sql, Object... params) {
		Connection conn = connection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			bind(ps, params);
			ps.executeUpdate();
			ps.close();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			release(conn);
		}
	}

	public static void executeSqlWithoutCheck(String sql) {
		update(sql);
	}

	public static boolean isExistTable(String table) {
		return queryForObject("select count(1) from information_schema.tables where lower(table_name) = lower(?)",
				Integer.class, table) > 0;
	}

	public static boolean isExistColumn(String table, String column) {
		return queryForObject("select count(1) from information_schema.columns where lower(table_name) = lower(?)"
				+ " and lower(column_name) = lower(?)", Integer.class, table, column) > 0;
	}

	/** The lower-case column names of table. */
	public static List<String> getAllColumns(String table) {
		Connection conn = connection();
		try {
			PreparedStatement ps = conn.prepareStatement("select * from " + table + " where 1 = 0");
			ResultSetMetaData md = ps.executeQuery().getMetaData();
			List<String> columns = new ArrayList<String>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				columns.add(md.getColumnLabel(i).toLowerCase());
			}
			ps.close();
			return columns;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			release(conn);
		}
	}

	public static void beginTransaction() {
		try {
			Connection conn = ConnectionPool.getDataSource().getConnection();
			conn.setAutoCommit(false);
			TRANSACTION.set(conn);
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public static void commitTransaction() {
		end(true);
	}

	public static void rollbackTransaction() {
		end(false);
	}

	private static void end(boolean commit) {
		Connection conn = TRANSACTION.get();
		TRANSACTION.remove();
		if (conn == null) {
			return;
		}
		try {
			if (commit) {
				conn.commit();
			} else {
				conn.rollback();
			}
			conn.setAutoCommit(true);
			conn.close();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static List<Map<String, String>> query(String sql, Object... params) {
		Connection conn = connection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			bind(ps, params);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			while (rs.next()) {
				Map<String, String> row = new LinkedHashMap<String, String>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					row.put(md.getColumnLabel(i).toLowerCase(), rs.getString(i));
				}
				rows.add(row);
			}
			ps.close();
			return rows;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			release(conn);
		}
	}

	/** Binds the values as text (NULL for null), which H2 converts to the column's type; surplus values are left out. */
	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		int count = Math.min(params == null ? 0 : params.length, ps.getParameterMetaData().getParameterCount());
		for (int i = 0; i < count; i++) {
			ps.setString(i + 1, params[i] == null ? null : params[i].toString());
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T convert(Map<String, String> row, Class<T> cls) {
		if (Map.class.isAssignableFrom(cls)) {
			return (T) row;
		}
		String first = row.isEmpty() ? null : row.values().iterator().next();
		if (cls == String.class) {
			return (T) first;
		}
		if (cls == Integer.class) {
			return first == null ? null : (T) Integer.valueOf(new BigDecimal(first.trim()).intValue());
		}
		return toBean(row, cls);
	}

	/** A bean whose fields are filled from the columns of the same name (any case). */
	private static <T> T toBean(Map<String, String> row, Class<T> cls) {
		try {
			T bean = cls.newInstance();
			for (Field field : cls.getDeclaredFields()) {
				String value = row.get(field.getName().toLowerCase());
				if (value == null) {
					continue;
				}
				field.setAccessible(true);
				Class<?> type = field.getType();
				if (type == String.class) {
					field.set(bean, value);
				} else if (type == int.class || type == Integer.class) {
					field.set(bean, new BigDecimal(value.trim()).intValue());
				}
			}
			return bean;
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static Connection connection() {
		Connection conn = TRANSACTION.get();
		if (conn != null) {
			return conn;
		}
		try {
			return ConnectionPool.getDataSource().getConnection();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static void release(Connection conn) {
		if (conn != TRANSACTION.get()) {
			try {
				conn.close();
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}
}
