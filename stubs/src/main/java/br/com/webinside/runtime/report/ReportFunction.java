// Stand-in for the host runtime (br.com.webinside.runtime): report folders and connections.
package br.com.webinside.runtime.report;

import br.com.prisara.modules.report.devel.Directory;
import br.com.webinside.runtime.database.impl.ConnectionSql;
import br.com.webinside.runtime.util.StringA;
import br.com.webinside.runtime.util.WIMap;

import java.io.File;
import java.sql.Connection;
import java.util.Map;

import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

/**
 * Where report definitions and compiled reports live, and the connections
 * reports run on. The principal project (id "") keeps definitions in
 * webapp/WEB-INF/xml/ and compiled reports in webapp/reports/; a project P
 * keeps them in P/WEB-INF/definitions/reports/ and P/WEB-INF/reports/,
 * P being Directory.prjsDir() + id, or prjsDir() + "WI-CVS/" + cvsUser + "/" + id
 * with a cvs user.
 */
public class ReportFunction {

	public ReportFunction() {
	}

	/**
	 * The compiled report of a definition: /WEB-INF/xml/ becomes /reports/,
	 * /WEB-INF/definitions/reports/ becomes /WEB-INF/reports/ and the
	 * extension (.jrxml or .xml) .jasper. "" for a null or empty name.
	 */
	public static String getJasperFilePath(String defFile) {
		if (defFile == null || defFile.equals("")) {
			return "";
		}
		String ret = StringA.change(defFile, "/WEB-INF/xml/", "/reports/");
		ret = StringA.change(ret, "/WEB-INF/definitions/reports/", "/WEB-INF/reports/");
		if (ret.endsWith(".jrxml")) {
			ret = ret.substring(0, ret.length() - ".jrxml".length());
		} else if (ret.endsWith(".xml")) {
			ret = ret.substring(0, ret.length() - ".xml".length());
		} else if (ret.endsWith(".jasper")) {
			return ret;
		}
		return ret + ".jasper";
	}

	/**
	 * The folder of the compiled reports of the request's project (wiMap
	 * wi.proj.id and cvsUser), created when missing; no trailing '/'.
	 */
	public static String getReportDir(WIMap wiMap, ServletContext sc) {
		String projId = wiMap.get("wi.proj.id");
		String dir;
		if (projId.equals("")) {
			dir = webappPath(sc, "reports");
		} else {
			dir = projectPath(projId, wiMap.get("cvsUser")) + "/WEB-INF/reports";
		}
		new File(dir).mkdirs();
		return dir;
	}

	/** The folder of the report definitions of a project, with a trailing '/'. */
	public static String getReportDefDir(String projId, String cvsUser,
			ServletContext sc) {
		if (projId == null || projId.equals("")) {
			return webappPath(sc, "WEB-INF/xml") + "/";
		}
		return projectPath(projId, cvsUser) + "/WEB-INF/definitions/reports/";
	}

	/**
	 * The connection of the database alias named by wiMap "database", the
	 * alias being a key of the Map in wiMap "wi.databasealiases" whose value
	 * is a JNDI name; null when there is no such alias or it cannot connect.
	 */
	public static ConnectionSql getWIConnection(WIMap wiMap) {
		Object obj = wiMap.getObj("wi.databasealiases");
		if (!(obj instanceof Map)) {
			return null;
		}
		Object target = ((Map) obj).get(wiMap.get("database"));
		if (target == null) {
			return null;
		}
		Connection conn = getConnection(target.toString());
		return (conn == null) ? null : new ConnectionSql(conn);
	}

	/**
	 * A connection from the JNDI DataSource named database (a "java:..."
	 * name); null for another name or when it cannot connect.
	 */
	public static Connection getConnection(String database) {
		if (database == null || !database.startsWith("java:")) {
			return null;
		}
		try {
			DataSource ds = (DataSource) new InitialContext().lookup(database);
			return ds.getConnection();
		} catch (Exception e) {
			System.err.println("ReportFunction: " + database + ": " + e);
			return null;
		}
	}

	private static String projectPath(String projId, String cvsUser) {
		if (cvsUser == null || cvsUser.equals("")) {
			return Directory.prjsDir() + projId;
		}
		return Directory.prjsDir() + "WI-CVS/" + cvsUser + "/" + projId;
	}

	private static String webappPath(ServletContext sc, String sub) {
		String root = sc.getRealPath("/");
		return new File(root, sub).getPath().replace('\\', '/');
	}
}
