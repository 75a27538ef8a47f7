/* Stand-in for the host platform's data-center data-set service: the columns of a table of the shared database. */
package com.module.datacenter.app.util;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import com.engine.edc.entity.EdcDataSourceField;

import weaver.conn.ConnectionPool;
import weaver.hrm.User;

public class DataSetBiz {

	/** The pool name; the stand-in has one database only. */
	public DataSetBiz(String poolName) {
	}

	/** The columns of table, each with its kind as EdcDataSourceField names them. */
	public List<EdcDataSourceField> listField2(String table, User user) {
		Connection conn = null;
		try {
			conn = ConnectionPool.getDataSource().getConnection();
			Statement st = conn.createStatement();
			ResultSetMetaData md = st.executeQuery("select * from " + table + " where 1 = 0").getMetaData();
			List<EdcDataSourceField> fields = new ArrayList<EdcDataSourceField>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				fields.add(new EdcDataSourceField(md.getColumnLabel(i), kind(md.getColumnType(i), md.getPrecision(i))));
			}
			st.close();
			return fields;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
	}

	/** Text longer than 4000 (TEXT and LONGTEXT, which H2 keeps as long VARCHAR) counts as large text. */
	private static String kind(int sqlType, int precision) {
		if (sqlType == Types.VARCHAR && precision > 4000) {
			return "大数据类型";
		}
		switch (sqlType) {
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
				return "数字";
			case Types.DECIMAL: case Types.NUMERIC: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
				return "浮点";
			case Types.CLOB: case Types.NCLOB: case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.BLOB:
				return "大数据类型";
			case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
				return "时间";
			default:
				return "文本";
		}
	}
}
