// Stand-in for the host runtime (br.com.webinside.runtime): the database housekeeping thread.
package br.com.webinside.runtime.database;

/**
 * The host starts here the thread that looks after an application's
 * database connections. The stand-in keeps no connections of its own (the
 * data sources are the container's, through JNDI), so there is nothing to start.
 */
public final class DatabaseThread {

	private DatabaseThread() {
	}

	/** @param appName the application whose connections are looked after */
	public static void execute(String appName) {
	}
}
