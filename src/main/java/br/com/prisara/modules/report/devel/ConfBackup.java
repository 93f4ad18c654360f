package br.com.prisara.modules.report.devel;

import br.com.webinside.runtime.net.FileUpload;
import br.com.webinside.runtime.util.WIMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Pagina de configuracao do WIReport (ReportAdmin?type=config): pasta de
 * logs, copia (backup) e restauracao dos arquivos de configuracao
 * (access.def e report.def) num zip.
 */
public class ConfBackup {

	// nomes dos arquivos de configuracao no zip
	private static final String[] FILES = {"access.def", "report.def"};

	/**
	 * Campos do pedido (alem de type=config):
	 * <ul>
	 * <li>action=logsdir&amp;logsdir=PASTA - grava a pasta de logs (feito por ReportAdmin)</li>
	 * <li>action=backup - devolve wireport-conf.zip com os arquivos de configuracao</li>
	 * <li>multipart com action=restore e o arquivo backupFile (um zip feito pelo backup):
	 * regrava os arquivos conhecidos do zip</li>
	 * </ul>
	 * Nos demais casos mostra a pagina de configuracao.
	 * @param wiMap
	 * @param out
	 * @param response
	 * @param fup o upload, null quando o pedido nao e multipart
	 * @throws IOException
	 */
	public static void execute(WIMap wiMap, PrintWriter out,
			HttpServletResponse response, FileUpload fup) throws IOException {
		String action = wiMap.get("action");
		String msg = "";

		if (action.equals("backup")) {
			backup(response);
			return;
		}

		if (fup != null) {
			msg = restore(fup.getInputStream("backupFile"));
			wiMap.put("logsdir", ReportDef.read().getLogsdir());
		} else if (action.equals("logsdir")) {
			msg = "Pasta de logs gravada.";
		}

		DevelFunction.setHeaders(response);
		DevelFunction.adminHead(out, "Configura&ccedil;&atilde;o", "<a href='ReportAdmin?type=users'>Usu&aacute;rios</a>", msg);

		out.println("<form method='post' action='ReportAdmin'>");
		out.println("<input type='hidden' name='type' value='config'>");
		out.println("<input type='hidden' name='action' value='logsdir'>");
		out.println("<table cellpadding='2' cellspacing='0' border='1'><tr>");
		out.println("<td class='label'>Pasta de logs</td><td><input type='text' name='logsdir' size='50' value=\""
				+ DevelFunction.htmlEscape(wiMap.get("logsdir")) + "\"></td>");
		out.println("<td><button type='submit'>Gravar</button></td></tr></table>");
		out.println("</form>");

		out.println("<h4>C&oacute;pia da configura&ccedil;&atilde;o</h4>");
		out.println("<p><a href='ReportAdmin?type=config&amp;action=backup'>Baixar wireport-conf.zip</a></p>");
		out.println("<form method='post' action='ReportAdmin' enctype='multipart/form-data'>");
		out.println("<input type='hidden' name='type' value='config'>");
		out.println("<input type='hidden' name='action' value='restore'>");
		out.println("<table cellpadding='2' cellspacing='0' border='1'><tr>");
		out.println("<td class='label'>Restaurar de</td><td><input type='file' name='backupFile'></td>");
		out.println("<td><button type='submit'>Restaurar</button></td></tr></table>");
		out.println("</form>");
		out.println("</body></html>");
		out.flush();
	}

	// envia o zip com os arquivos de configuracao existentes
	private static void backup(HttpServletResponse response) throws IOException {
		response.setContentType("application/zip");
		response.setHeader("Content-Disposition", "attachment; filename=\"wireport-conf.zip\"");
		ZipOutputStream zip = new ZipOutputStream(response.getOutputStream());
		for (int i = 0; i < FILES.length; i++) {
			File file = getFile(FILES[i]);
			if (!file.isFile()) {
				continue;
			}
			zip.putNextEntry(new ZipEntry(FILES[i]));
			InputStream in = new FileInputStream(file);
			try {
				IOUtils.copy(in, zip);
			} finally {
				in.close();
			}
			zip.closeEntry();
		}
		zip.finish();
	}

	// regrava os arquivos conhecidos do zip; devolve a mensagem (HTML)
	private static String restore(InputStream in) throws IOException {
		if (in == null) {
			return "Escolha o arquivo zip da c&oacute;pia.";
		}
		StringBuffer restored = new StringBuffer();
		ZipInputStream zip = new ZipInputStream(in);
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				for (int i = 0; i < FILES.length; i++) {
					if (entry.getName().equals(FILES[i])) {
						File file = getFile(FILES[i]);
						file.getParentFile().mkdirs();
						OutputStream fout = new FileOutputStream(file);
						try {
							IOUtils.copy(zip, fout);
						} finally {
							fout.close();
						}
						restored.append(restored.length() > 0 ? ", " : "").append(FILES[i]);
					}
				}
			}
		} finally {
			zip.close();
		}
		if (restored.length() == 0) {
			return "Nenhum arquivo de configura&ccedil;&atilde;o no zip.";
		}
		return "Configura&ccedil;&atilde;o restaurada: " + restored + ".";
	}

	// o arquivo de configuracao (access.def onde AccessDef o usa)
	private static File getFile(String name) {
		if (name.equals("access.def")) {
			return new AccessDef().getFileDef();
		}
		return new File(Directory.reportConf(name));
	}
}
