// Stand-in for the host runtime (br.com.webinside.runtime): runs a compiled report to the response.
package br.com.webinside.runtime.core;

import br.com.webinside.runtime.component.ReportRef;
import br.com.webinside.runtime.database.impl.ConnectionSql;
import br.com.webinside.runtime.report.ReportFunction;
import br.com.webinside.runtime.util.StringA;
import br.com.webinside.runtime.util.WIMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.util.JRLoader;

/**
 * Fills the compiled report named by wiMap "reportFileName" (ExecuteParams
 * 14) and writes it to the response (ExecuteParams 2) in the ReportRef's
 * format: PDF (default), HTML or CSV, named after the ReportRef's id.
 * <p>
 * Each report parameter (not system defined) takes the ReportRef's value
 * whose key is the parameter name, or the name with '_' as '.', ignoring
 * case; a parameter whose name so read starts with "wi." not given there
 * takes the wiMap's value. Only parameters of class String (or Object) are
 * given values; the others keep their defaults. The connection is the one
 * named by the reportDB parameter (a given value, else its default
 * expression without quotes): a database alias (ReportFunction.getWIConnection)
 * or a JNDI name (ReportFunction.getConnection); none when it is empty.
 * On an error, a short HTML message is written instead.
 */
public class CoreReport {

	private final ExecuteParams params;
	private final ReportRef reportRef;

	public CoreReport(ExecuteParams params, ReportRef reportRef) {
		this.params = params;
		this.reportRef = reportRef;
	}

	public void execute() {
		HttpServletResponse response = (HttpServletResponse) params.getParameter(2);
		WIMap wiMap = (WIMap) params.getParameter(14);
		if (wiMap == null) {
			wiMap = new WIMap(true);
		}
		ConnectionSql connSql = null;
		Connection conn = null;
		try {
			String fileName = wiMap.get("reportFileName");
			File file = new File(fileName);
			if (fileName.equals("") || !file.isFile()) {
				throw new JRException("relat\u00f3rio compilado n\u00e3o encontrado: "
						+ (fileName.equals("") ? reportRef.getId() : file.getName()));
			}
			JasperReport report = (JasperReport) JRLoader.loadObject(file);

			Map values = new HashMap();
			String database = "";
			JRParameter[] pars = report.getParameters();
			for (int i = 0; pars != null && i < pars.length; i++) {
				JRParameter p = pars[i];
				if (p.isSystemDefined()) {
					continue;
				}
				String value = findValue(p.getName(), wiMap);
				if (p.getName().equals("reportDB")) {
					database = value;
					if (database == null) {
						JRExpression exp = p.getDefaultValueExpression();
						database = (exp == null || exp.getText() == null) ? "" : exp.getText();
						database = StringA.change(database, "\"", "").trim();
					}
				}
				if (value != null && p.getValueClass().isAssignableFrom(String.class)) {
					values.put(p.getName(), value);
				}
			}

			if (!database.equals("")) {
				wiMap.put("database", database);
				connSql = ReportFunction.getWIConnection(wiMap);
				conn = (connSql != null) ? connSql.getConnection()
						: ReportFunction.getConnection(database);
				if (conn == null) {
					throw new JRException("n\u00e3o foi poss\u00edvel conectar ao banco de dados "
							+ database);
				}
			}
			JasperPrint print = JasperFillManager.fillReport(report, values, conn);

			String format = reportRef.getOutputFormat();
			format = (format == null) ? "" : format.toUpperCase();
			JRExporter exporter;
			String contentType;
			String ext = "pdf";
			if (format.equals("HTML")) {
				exporter = new JRHtmlExporter();
				exporter.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN,
						Boolean.FALSE);
				exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "UTF-8");
				contentType = "text/html; charset=UTF-8";
				ext = "html";
			} else if (format.equals("CSV")) {
				exporter = new JRCsvExporter();
				exporter.setParameter(JRExporterParameter.CHARACTER_ENCODING, "UTF-8");
				contentType = "text/csv; charset=UTF-8";
				ext = "csv";
			} else {
				exporter = new JRPdfExporter();
				contentType = "application/pdf";
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
			exporter.setParameter(JRExporterParameter.OUTPUT_STREAM, buf);
			exporter.exportReport();

			response.setContentType(contentType);
			response.setHeader("Content-Disposition", "inline; filename=\""
					+ reportRef.getId() + "." + ext + "\"");
			response.setContentLength(buf.size());
			OutputStream out = response.getOutputStream();
			buf.writeTo(out);
			out.flush();
		} catch (Exception | LinkageError e) {
			e.printStackTrace();
			writeError(response, e);
		} finally {
			if (connSql != null) {
				connSql.close();
			} else if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The ReportRef's value for the parameter (name or name with '_' as '.',
	 * ignoring case); for a "wi." name not given there, the wiMap's; else null.
	 */
	private String findValue(String name, WIMap wiMap) {
		String dotted = name.replace('_', '.');
		WIMap given = reportRef.getParameters();
		if (given != null) {
			for (Iterator it = given.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				if (key.equalsIgnoreCase(name) || key.equalsIgnoreCase(dotted)) {
					return given.get(key);
				}
			}
		}
		if (dotted.toLowerCase().startsWith("wi.") && wiMap.containsKey(dotted)) {
			return wiMap.get(dotted);
		}
		return null;
	}

	private static void writeError(HttpServletResponse response, Throwable e) {
		String msg = (e.getMessage() != null) ? e.getMessage() : e.toString();
		msg = StringA.change(msg, "&", "&amp;");
		msg = StringA.change(msg, "<", "&lt;");
		msg = StringA.change(msg, ">", "&gt;");
		String html = "<html><body><p>Erro ao gerar o relat\u00f3rio: " + msg
				+ "</p></body></html>";
		try {
			if (!response.isCommitted()) {
				response.reset();
			}
			response.setContentType("text/html; charset=UTF-8");
			OutputStream out = response.getOutputStream();
			out.write(html.getBytes("UTF-8"));
			out.flush();
		} catch (IOException | IllegalStateException e2) {
			e2.printStackTrace();
		}
	}
}
