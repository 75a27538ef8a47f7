/* Stand-in for the host platform's RecordSetTrans: a RecordSet on one connection from setAutoCommit(false) until commit/rollback; SQL errors throw. */
package weaver.conn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class RecordSetTrans extends RecordSet {

	private Connection conn;

	private boolean autoCommit = true;

	/** false: the statements up to commit/rollback share one connection. Until then each statement commits on its own. */
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	/** Throws an unchecked exception on SQL failure so that the caller rolls back. */
	@Override
	boolean execute(String sql, Object[] params) {
		try {
			run(connection(), sql, params);
			return true;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			releaseIfAutoCommit();
		}
	}

	@Override
	public boolean executeBatchSql(String sql, List rows) {
		try {
			runBatch(connection(), sql, rows);
			return true;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			releaseIfAutoCommit();
		}
	}

	/** Ends the transaction; later statements commit on their own again. */
	public boolean commit() {
		try {
			if (conn != null) {
				conn.commit();
			}
			return true;
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			end();
		}
	}

	public boolean rollback() {
		try {
			if (conn != null) {
				conn.rollback();
			}
			return true;
		} catch (SQLException e) {
			return false;
		} finally {
			end();
		}
	}

	private Connection connection() throws SQLException {
		if (conn == null) {
			conn = ConnectionPool.getDataSource().getConnection();
			conn.setAutoCommit(autoCommit);
		}
		return conn;
	}

	private void releaseIfAutoCommit() {
		if (autoCommit) {
			close(conn);
			conn = null;
		}
	}

	private void end() {
		close(conn);
		conn = null;
		autoCommit = true;
	}
}
