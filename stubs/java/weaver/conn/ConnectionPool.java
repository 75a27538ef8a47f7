/* Stand-in for the host platform's connection pool: owns the JDBC URL and one shared H2 DataSource (MySQL mode). */
package weaver.conn;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;

import weaver.general.GCONST;

public class ConnectionPool {

	private static final ConnectionPool INSTANCE = new ConnectionPool();

	private static JdbcConnectionPool dataSource;

	public static ConnectionPool getInstance() {
		return INSTANCE;
	}

	/** System property host.jdbc, else an H2 file database under <root>/db/. */
	private static String getUrl() {
		String url = System.getProperty("host.jdbc");
		if (url != null && !url.trim().isEmpty()) {
			return url;
		}
		return "jdbc:h2:file:" + GCONST.getRootPath() + "db/ecode;MODE=MySQL;DATABASE_TO_LOWER=TRUE;"
				+ "CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=VALUE,KEY;DB_CLOSE_DELAY=-1";
	}

	/** The DataSource that RecordSet, RecordSetTrans and MyBatisFactory share. */
	public static synchronized DataSource getDataSource() {
		if (dataSource == null) {
			dataSource = JdbcConnectionPool.create(getUrl(), "sa", "");
			dataSource.setMaxConnections(100);
		}
		return dataSource;
	}

	public String getDbtype() {
		return "mysql";
	}

	public String getOrgindbtype() {
		return "";
	}
}
