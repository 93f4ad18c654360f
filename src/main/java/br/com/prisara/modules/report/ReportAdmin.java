package br.com.prisara.modules.report;

import br.com.prisara.modules.report.devel.AccessDef;
import br.com.prisara.modules.report.devel.ConfBackup;
import br.com.prisara.modules.report.devel.DevelFunction;
import br.com.prisara.modules.report.devel.Directory;
import br.com.prisara.modules.report.devel.ReportDef;
import br.com.webinside.runtime.net.FileUpload;
import br.com.webinside.runtime.util.WIMap;
import br.com.webinside.runtime.util.WISession;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

/**
 * Gerenciamento e configuração de relatórios
 */
public class ReportAdmin extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /**
   * Inicia a servlet fazendo configurações encessárias relativas ao WI
   *
   * @throws ServletException Exceção em Servlet
   */
  @Override
  public void init() throws ServletException {
    super.init();

    if (Directory.getBuilderDir().equals("")) {
      File dir = new File(getServletContext().getRealPath(""));
      Directory.setBuilderDir(dir.getParent() + "/wi5");
      Directory.setBldClassLoader(this.getClass().getClassLoader());
    }
  }

  /**
   * Delega a requisição para doGet().
   *
   * @param request Request
   * @param response Response
   *        
   * @throws IOException Exceção de entrada e saída (Servlet)
   * @throws ServletException Execção genérica em Servlet
   */
  protected void doPost(HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {
    doGet(request, response);
  }

  /**
   * Trata as requisições de administração do WIReport.<br>
   * Apenas usuários master têm acesso; para os demais é lançada uma
   * WIException.<br>
   * Em seguida executa a ação de administração selecionada
   * (usuários ou configuração/backup).
   *
   * @param request Request
   * @param response Response
   *        
   * @throws IOException Exceção de entrada e saída (Servlet)
   * @throws ServletException Execção genérica em Servlet
   */
  protected void doGet(HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {
    WISession session = new WISession(request);

    if (!session.isValid()) {
      session.makeSession();
    }

    ReportDef rptDef = ReportDef.read();
    WIMap wiMap = Util.getWIMap(request);
    AccessDef access = new AccessDef().read();
    String userId = wiMap.get("user");

    if (!access.isMaster(userId)) {
      throw new WIException("WIReport - Permission denied");
    }

    Map functions = new HashMap();
    functions.put("if", "br.com.webinside.runtime.function.If");
    functions.put("in", "br.com.webinside.runtime.function.In");
    functions.put("hasrole",
        "br.com.webinside.runtime.function.HasRole");
    functions.put("random",
        "br.com.webinside.runtime.function.Random");
    wiMap.putObj("wi.functions", functions);
    wiMap.put("wireport", "true");

    PrintWriter out = new PrintWriter(response.getOutputStream());
    String type = wiMap.get("type");
    String action = wiMap.get("action");

    if (type.equals("config") && action.equals("logsdir")) {
      rptDef.setLogsdir(wiMap.get("logsdir").trim());
      rptDef.write();
    }

    if (type.equals("users")) {
      wiMap.put("css_style", "report");
      DevelFunction.users(wiMap, out);
    }
    else {
      wiMap.put("logsdir", rptDef.getLogsdir());

      FileUpload fup = null;
      ServletRequestContext reqCtx = new ServletRequestContext(request);

      if (FileUploadBase.isMultipartContent(reqCtx)) {
    	  fup = new FileUpload();
    	  try {
    		  fup.parse(request);
      	} catch (FileUploadException err) {
      		throw new ServletException(err);
      	}
      }

      ConfBackup.execute(wiMap, out, response, fup);
    }
  }
}
