package br.com.prisara.modules.report.devel;

import br.com.webinside.runtime.xml.Inputter;
import br.com.webinside.runtime.xml.Outputter;
import br.com.webinside.runtime.xml.XMLFunction;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Arquivo de configuracao do WIReport (report.def): raiz REPORT com a
 * pasta de logs em LOGSDIR.
 */
public class ReportDef {

	private Element reportDef;

	private ReportDef(Element elem) {
		if (elem == null || !elem.getName().equals("REPORT")) {
			elem = new Element("REPORT");
		}
		reportDef = elem;
	}

	/**
	 * Le o arquivo (uma definicao vazia se nao existir).
	 * @return ReportDef
	 */
	public static ReportDef read() {
		Document doc = new Inputter().input(getFileDef());
		return new ReportDef(doc != null ? doc.getRootElement() : null);
	}

	/**
	 * Retorna a pasta de logs
	 * @return String
	 */
	public String getLogsdir() {
		return XMLFunction.getElemValue(reportDef, "LOGSDIR");
	}

	/**
	 * Define a pasta de logs
	 * @param logsdir
	 */
	public void setLogsdir(String logsdir) {
		XMLFunction.setElemValue(reportDef, "LOGSDIR", logsdir);
	}

	/**
	 * Grava o arquivo.
	 */
	public void write() {
		Document doc = reportDef.getDocument();
		if (doc == null) {
			doc = new Document(reportDef);
		}
		Outputter outxml = new Outputter();
		outxml.putFileTag(true);
		outxml.output(doc, getFileDef());
	}

	// o arquivo a trabalhar
	private static File getFileDef() {
		return new File(Directory.reportConf("report.def"));
	}
}
