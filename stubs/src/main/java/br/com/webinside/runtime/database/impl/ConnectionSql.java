// Stand-in for the host runtime (br.com.webinside.runtime): a database alias' connection.
package br.com.webinside.runtime.database.impl;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * An open JDBC connection reached through a project's database alias.
 */
public class ConnectionSql {

	private final Connection connection;

	public ConnectionSql(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	/** Closes the connection, ignoring errors. */
	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
		}
	}
}
