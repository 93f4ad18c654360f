package br.com.prisara.modules.report.devel;

import br.com.webinside.runtime.integration.JavaParameter;
import br.com.webinside.runtime.integration.Producer;
import br.com.webinside.runtime.integration.ProducerParam;
import br.com.webinside.runtime.util.Crypto;
import br.com.webinside.runtime.util.WIMap;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Funcoes de apoio do WIReport (cabecalhos, paginas e arquivos de projeto).
 */
public class DevelFunction {

	/**
	 * Define o tipo (HTML em UTF-8) e desliga o cache da resposta.
	 * @param response
	 */
	public static void setHeaders(HttpServletResponse response) {
		response.setContentType("text/html; charset=UTF-8");
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setDateHeader("Expires", 0);
	}

	/**
	 * Escreve um alert com a mensagem (ja preparada para uma string JS).
	 * @param out
	 * @param msg
	 */
	public static void alert(PrintWriter out, String msg) {
		out.println("<script type='text/javascript'>alert('" + msg + "')</script>");
	}

	/**
	 * Escreve o conteudo do reader trocando os |nomes| pelos valores do wiMap.
	 * @param wiMap
	 * @param out
	 * @param reader
	 */
	public static void makeHTML(WIMap wiMap, Writer out, Reader reader) {
		String content = "";
		try {
			content = IOUtils.toString(reader);
		} catch (IOException e) {
			System.err.println("WIReport: makeHTML: " + e);
		}
		ProducerParam param = new ProducerParam();
		param.setInput(content);
		param.setOutput(out);
		param.setWIMap(wiMap);
		param.addProtectedPipe("-");
		new Producer(param).execute();
	}

	/**
	 * Monta a tabela de parametros: um rotulo e um campo prefix+id com o
	 * valor de cada parametro.
	 * @param params parametros visiveis
	 * @param hidden parametros ocultos (o chamador nao passa nenhum)
	 * @param wiMap
	 * @param prefix prefixo dos nomes dos campos (ex: "par.")
	 * @return String HTML
	 */
	public static String getParametersPage(JavaParameter[] params,
			JavaParameter[] hidden, WIMap wiMap, String prefix) {
		StringBuffer html = new StringBuffer();
		html.append("<table cellpadding='2' cellspacing='0' border='0'>\n");
		for (int i = 0; i < params.length; i++) {
			String name = htmlEscape(prefix + params[i].getId());
			html.append("<tr><td class='label'>");
			html.append(htmlEscape(params[i].getLabel())).append("</td>");
			html.append("<td><input type='text' name=\"").append(name);
			html.append("\" id=\"").append(name).append("\" value=\"");
			html.append(htmlEscape(params[i].getValue())).append("\"></td></tr>\n");
		}
		html.append("</table>\n");
		return html.toString();
	}

	/**
	 * Indica se id e um projeto: uma webapp irma com WEB-INF/definitions.
	 * @param id
	 * @return boolean
	 */
	public static boolean isProject(String id) {
		return !id.equals("") && new File(Directory.prjsDir() + id, "WEB-INF/definitions").isDirectory();
	}

	/**
	 * Copia para projPath/WEB-INF/lib os jars do WEB-INF/lib desta webapp
	 * (entre eles o wireport-*.jar), sem sobrescrever os que o projeto ja tem.
	 * @param projPath
	 */
	public static void copyReportFiles(String projPath) {
		File webInf = Directory.webInf();
		File[] jars = (webInf == null ? null : new File(webInf, "lib").listFiles());
		if (jars == null) {
			System.err.println("WIReport: no WEB-INF/lib to copy from");
			return;
		}
		File dest = new File(projPath, "WEB-INF/lib");
		dest.mkdirs();
		for (int i = 0; i < jars.length; i++) {
			File target = new File(dest, jars[i].getName());
			if (!jars[i].getName().endsWith(".jar") || target.exists()) {
				continue;
			}
			try {
				Files.copy(jars[i].toPath(), target.toPath());
			} catch (IOException e) {
				System.err.println("WIReport: copy " + jars[i] + ": " + e);
			}
		}
	}

	/**
	 * Torna executavel uma query do desenho, para ler os metadados das
	 * colunas: $P{x} vira NULL e $P!{x} vira "".
	 * @param sql
	 * @return String
	 */
	public static String stripQuery(String sql) {
		if (sql == null) {
			return "";
		}
		String[] marks = {"$P{", "$P!{"};
		String[] values = {"NULL", ""};
		StringBuffer ret = new StringBuffer(sql);
		for (int m = 0; m < marks.length; m++) {
			int i;
			while ((i = ret.indexOf(marks[m])) != -1) {
				int end = ret.indexOf("}", i);
				if (end == -1) {
					break;
				}
				ret.replace(i, end + 1, values[m]);
			}
		}
		return ret.toString();
	}

	/**
	 * Pagina de administracao dos usuarios do WIReport (ReportAdmin?type=users).
	 * Campos do pedido (alem de type=users):
	 * <ul>
	 * <li>action=add&amp;userId=ID[&amp;pass=SENHA] - inclui o usuario</li>
	 * <li>action=remove&amp;userId=ID - remove o usuario</li>
	 * <li>action=save&amp;userId=ID&amp;pass=SENHA&amp;description=TEXTO&amp;master=on
	 * &amp;project.N=PROJETO&amp;group.N=GRUPO - grava o usuario: a senha so quando
	 * informada, master marcado ou nao, e para cada N (0, 1, ...) o grupo do
	 * usuario no projeto (grupo vazio tira o usuario do projeto)</li>
	 * </ul>
	 * @param wiMap
	 * @param out
	 */
	public static void users(WIMap wiMap, PrintWriter out) {
		AccessDef access = new AccessDef().read();
		String action = wiMap.get("action");
		String userId = wiMap.get("userId").trim();
		String msg = "";

		if (action.equals("add")) {
			int ret = access.addUser(userId);
			if (ret == 1) {
				if (!wiMap.get("pass").equals("")) {
					access.setPass(userId, Crypto.encodeMD5(wiMap.get("pass")));
				}
				access.write();
				msg = "Usu&aacute;rio inclu&iacute;do: " + htmlEscape(userId);
			} else if (ret == -5) {
				msg = "O usu&aacute;rio j&aacute; existe: " + htmlEscape(userId);
			} else {
				msg = "Informe o usu&aacute;rio.";
			}
		} else if (action.equals("remove")) {
			if (access.removeUser(userId) == 1) {
				access.write();
				msg = "Usu&aacute;rio removido: " + htmlEscape(userId);
			} else {
				msg = "Usu&aacute;rio n&atilde;o encontrado: " + htmlEscape(userId);
			}
		} else if (action.equals("save")) {
			if (access.setUserDescription(userId, wiMap.get("description").trim()) != 1) {
				msg = "Usu&aacute;rio n&atilde;o encontrado: " + htmlEscape(userId);
			} else {
				if (!wiMap.get("pass").equals("")) {
					access.setPass(userId, Crypto.encodeMD5(wiMap.get("pass")));
				}
				// a pagina nao mostra "master" para o admin
				if (!userId.equalsIgnoreCase("admin")) {
					access.setMaster(userId, wiMap.get("master").equals("on"));
				}
				for (int i = 0; wiMap.containsKey("project." + i); i++) {
					String project = wiMap.get("project." + i);
					String group = wiMap.get("group." + i);
					access.removeUserFromProject(userId, project);
					if (!group.equals("")) {
						access.addUserToGroup(userId, project, group);
					}
				}
				access.write();
				msg = "Usu&aacute;rio gravado: " + htmlEscape(userId);
			}
		}

		List projects = new ArrayList();
		String[] names = new File(Directory.prjsDir()).list();
		if (names != null) {
			Arrays.sort(names);
			for (int i = 0; i < names.length; i++) {
				if (isProject(names[i])) {
					projects.add(names[i]);
				}
			}
		}
		List groups = access.getGroups();
		List users = new ArrayList();
		users.add("admin");
		users.addAll(access.getUsers());

		adminHead(out, "Usu&aacute;rios", "<a href='ReportAdmin?type=config'>Configura&ccedil;&atilde;o</a>", msg);

		out.println("<form method='post' action='ReportAdmin'>");
		out.println("<input type='hidden' name='type' value='users'>");
		out.println("<input type='hidden' name='action' value='add'>");
		out.println("<table cellpadding='2' cellspacing='0' border='1'><tr>");
		out.println("<td class='label'>Novo usu&aacute;rio</td><td><input type='text' name='userId'></td>");
		out.println("<td class='label'>Senha</td><td><input type='password' name='pass'></td>");
		out.println("<td><button type='submit'>Incluir</button></td></tr></table>");
		out.println("</form>");

		for (int u = 0; u < users.size(); u++) {
			String id = (String) users.get(u);
			boolean admin = id.equalsIgnoreCase("admin");
			out.println("<form method='post' action='ReportAdmin'>");
			out.println("<input type='hidden' name='type' value='users'>");
			out.println("<input type='hidden' name='userId' value=\"" + htmlEscape(id) + "\">");
			out.println("<table cellpadding='2' cellspacing='0' border='1' width='500'>");
			out.println("<tr><td class='title' colspan='2'><b>" + htmlEscape(id) + "</b></td></tr>");
			out.println("<tr><td class='label' width='150'>Descri&ccedil;&atilde;o</td><td><input type='text' name='description' size='40' value=\""
					+ htmlEscape(access.getUserDescription(id)) + "\"></td></tr>");
			out.println("<tr><td class='label'>Nova senha</td><td><input type='password' name='pass'></td></tr>");
			if (!admin) {
				out.println("<tr><td class='label'>Master</td><td><input type='checkbox' name='master' value='on'"
						+ (access.isMaster(id) ? " checked" : "") + "></td></tr>");
				for (int p = 0; p < projects.size(); p++) {
					String project = (String) projects.get(p);
					String userGroup = access.getUserGroup(id, project);
					out.print("<tr><td class='label'>Projeto " + htmlEscape(project) + "</td><td>");
					out.print("<input type='hidden' name='project." + p + "' value=\"" + htmlEscape(project) + "\">");
					out.print("<select name='group." + p + "'><option value=''>[Nenhum]</option>");
					for (int g = 0; g < groups.size(); g++) {
						String group = (String) groups.get(g);
						out.print("<option value=\"" + htmlEscape(group) + "\""
								+ (group.equals(userGroup) ? " selected" : "") + ">" + htmlEscape(group) + "</option>");
					}
					out.println("</select></td></tr>");
				}
			}
			out.print("<tr><td colspan='2'><button type='submit' name='action' value='save'>Gravar</button>");
			if (!admin) {
				out.print(" <button type='submit' name='action' value='remove'"
						+ " onclick=\"return confirm('Remover o usu&aacute;rio?')\">Remover</button>");
			}
			out.println("</td></tr></table></form>");
		}
		out.println("</body></html>");
		out.flush();
	}

	// inicio das paginas de administracao: titulo, link para a outra pagina e mensagem
	static void adminHead(PrintWriter out, String title, String link, String msg) {
		out.println("<html><head>");
		out.println("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>");
		out.println("<title>WIReport - " + title + "</title>");
		out.println("<link rel='stylesheet' href='report.css' type='text/css'>");
		out.println("</head><body>");
		out.println("<h3>" + title + " do WIReport</h3>");
		out.println("<p>" + link + " | <a href='WIReport'>WIReport</a></p>");
		if (!msg.equals("")) {
			out.println("<p class='message'><b>" + msg + "</b></p>");
		}
	}

	// escapa um valor para HTML; caracteres fora do ASCII viram &#n; (a saida
	// de ReportAdmin usa a codificacao padrao da plataforma)
	public static String htmlEscape(String value) {
		if (value == null) {
			return "";
		}
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			int c = value.codePointAt(i);
			if (c > 0xFFFF) {
				i++;
			}
			if (c == '&') {
				ret.append("&amp;");
			} else if (c == '<') {
				ret.append("&lt;");
			} else if (c == '>') {
				ret.append("&gt;");
			} else if (c == '"') {
				ret.append("&quot;");
			} else if (c == '\'') {
				ret.append("&#39;");
			} else if (c > 127) {
				ret.append("&#").append(c).append(';');
			} else {
				ret.append((char) c);
			}
		}
		return ret.toString();
	}
}
