/* Stand-in for the host platform's RecordSetTrans: a RecordSet on one connection from setAutoCommit(false) until commit/rollback; SQL errors throw. */
package weaver.conn;

import java.sql.Connection;
import java.sql.SQLException;

public class RecordSetTrans extends RecordSet {

	private Connection conn;

	private boolean autoCommit = true;

	/** false: the statements up to commit/rollback share one connection. Until then each statement commits on its own. */
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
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

	@Override
	Connection connection() throws SQLException {
		if (conn == null) {
			conn = super.connection();
			conn.setAutoCommit(autoCommit);
		}
		return conn;
	}

	/** Keeps the connection until commit/rollback unless auto-commit is on. */
	@Override
	void release(Connection used) {
		if (autoCommit) {
			close(conn);
			conn = null;
		}
	}

	/** Throws an unchecked exception on SQL failure so that the caller rolls back. */
	@Override
	boolean failed(SQLException e) {
		throw new IllegalStateException(e.getMessage(), e);
	}

	private void end() {
		close(conn);
		conn = null;
		autoCommit = true;
	}
}
