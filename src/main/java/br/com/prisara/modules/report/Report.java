package br.com.prisara.modules.report;

import br.com.prisara.modules.report.devel.AccessDef;
import br.com.prisara.modules.report.devel.DevelFunction;
import br.com.prisara.modules.report.devel.Directory;
import br.com.prisara.modules.report.devel.WebAppFunction;
import br.com.webinside.runtime.component.ReportRef;
import br.com.webinside.runtime.core.CoreReport;
import br.com.webinside.runtime.core.ExecuteParams;
import br.com.webinside.runtime.database.DatabaseThread;
import br.com.webinside.runtime.exception.SessionTimeoutException;
import br.com.webinside.runtime.report.ReportFunction;
import br.com.webinside.runtime.util.Crypto;
import br.com.webinside.runtime.util.Function;
import br.com.webinside.runtime.util.StringA;
import br.com.webinside.runtime.util.WIMap;
import br.com.webinside.runtime.util.WISession;
import br.com.webinside.runtime.util.WIVersion;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to run reports.<br>
 * Entry point for the WIReport module
 */
public class Report extends HttpServlet {

  /**
   * Name of the session attribute containing the report file name
   */
  public static final String REPORT_FILENAME = "bld-reportFileName";

  private static final long serialVersionUID = 1L;

  private static final String HTML_IMG_DIR = "wireport/img/";

  /**
   * Inicia o Servlet.<br>
   * Define o diretório do builder, se ainda não definido, e remove o
   * diretório de imagens dos projetos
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
    Util.setSystemProperties(getServletContext());

    File f = new File(Directory.prjsDir() + HTML_IMG_DIR);
    Function.removeDir(f.getAbsolutePath(), true);
  }

  /**
   * Responde "OK" quando o parâmetro do é "test"; caso contrário
   * delega para doPost.
   *
   * @param request an object implementing the interface ServletRequest
   * @param response an object implementing the interface ServlerResponse
   *
   * @throws IOException Input/Output Exception
   * @throws ServletException Servlet Exception
   */
  protected void doGet(HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {
    if (!"test".equals(request.getParameter("do"))) {
      doPost(request, response);
    }
    else {
      DevelFunction.setHeaders(response);
      response.getWriter().write("OK");
    }
  }

  /**
   * Método principal próprio de Servlet.<br>
   * Executa o fluxo de geração de relatórios JasperReports Na primeira vez, mostra
   * uma tela para que o usuário possa se identificar. Em seguida apresenta ao
   * usuário a tela principal do WIReport. Se o parâmetro do é igual
   * a "showReport" é chamado o método showReport.
   *
   * @param request an object implementing the interface ServletRequest
   * @param response an object implementing the interface ServlerResponse
   *
   * @throws IOException Input/Output Exception
   * @throws ServletException Servlet Exception
   */
  protected void doPost(HttpServletRequest request,
      HttpServletResponse response) throws IOException, ServletException {
	  
    DatabaseThread.execute("wireport");
    
    WISession session = new WISession(request);

    if (!session.isValid()) {
      if (!"new".equals(request.getParameter("type"))) {
        throw new ServletException(new SessionTimeoutException("Session expired"));
      }

      session.makeSession();
    }

    WIMap wiMap = Util.getWIMap(request);
    String projId = wiMap.get("wi.proj.id");

    if (null == session.getAttribute(projId + "_filesOk")) {
      copyFiles(wiMap);
      session.setAttribute(projId + "_filesOk", Boolean.TRUE);
    }

    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);

    if (wiMap.get("do").equals("showReport") ||
        wiMap.get("tmp.reportShow").equals("true")) {
        // o mesmo controle de acesso da página principal
        AccessDef access = new AccessDef().read();
        String rptUser = wiMap.get("user");
        String rptGroup = access.getUserGroup(rptUser, projId);
        if (projId.equals("") ? session.getAttribute("reportUser") == null
            : !access.isMaster(rptUser) && (rptGroup.equals("") || rptGroup.equals("guest"))) {
          throw new WIException("WIReport - Permission denied");
        }
        showReport(wiMap, request, response);
    }
    else {
      session.setAttribute("bld-prj", projId);
      DevelFunction.setHeaders(response);
      out = response.getWriter();
      String dir = null;
      AccessDef access = new AccessDef().read();

      if (projId.equals("")) {
        String rptUser = wiMap.get("reportUser");
        String rptPass = wiMap.get("reportPass");

        if (!rptUser.equals("")) {
          String pass = access.getPass(rptUser);
          if (Crypto.encodeMD5(rptPass).equals(pass)) {
            session.setAttribute("reportUser", rptUser);
            wiMap.put("user", rptUser);
          }
        }
        if (session.getAttribute("reportUser") == null) {
          Util.producer(out, wiMap, "utilog01.html", getServletContext().getRealPath("/"));
          return;
        }
        dir = getServletContext().getRealPath("/WEB-INF/xml/");
        wiMap.put("dbCombo", Util.getDataSourcesCombo());
      }
      else {
        String userId = wiMap.get("user");
        String userGroup = access.getUserGroup(userId, projId);
        if (!access.isMaster(userId) &&
            (userGroup.equals("") || userGroup.equals("guest"))) {
          throw new WIException("WIReport - Permission denied");
        }
        session.setAttribute("reportUser", userId);
        dir = ReportFunction.getReportDefDir(projId, wiMap.get("cvsUser"), 
                                             getServletContext());

        wiMap.put("dbCombo", getDatabasesCombo(wiMap));
      }

      String userId = wiMap.get("user");
      Map functions = new HashMap();
      functions.put("if", "br.com.webinside.runtime.function.If");
      functions.put("in", "br.com.webinside.runtime.function.In");
      functions.put("hasrole",
          "br.com.webinside.runtime.function.HasRole");
      functions.put("random",
          "br.com.webinside.runtime.function.Random");
      wiMap.putObj("wi.functions", functions);
      wiMap.put("wireport", "true");
      wiMap.put("masterUser", access.isMaster(userId) + "");

      String[] names = Function.listDir(dir, "*.xml", false, true, true);

      // renomeia as definicoes .xml para .jrxml
      for ( int i = 0 ; i < names.length ; i++ ) {
        String newName = StringA.change(names[i], ".xml", ".jrxml");
        new File(dir + "/" + names[i]).renameTo(new File(dir + "/" +
                newName));
      }

      names = Function.listDir(dir, "*.jrxml", false, true, true);

      StringBuffer files = new StringBuffer();
      for ( int i = 0 ; i < names.length ; i++ ) {
        files.append("<option value='").append(names[i]);
        files.append("'>");
        files.append(StringA.piece(names[i], ".jrxml", 1));
        files.append("\n");
      }
      wiMap.put("combo.reportFiles", files.toString());

      // inclui a versao do WIReport
      wiMap.put("wiReportVersion", WIVersion.VERSION);

      Util.producer(out, wiMap, "utirep30.html", getServletContext().getRealPath("/"));
    }
  }

  /**
   * Métodod responsável por mandar executar a geração de relatórios a partir de
   * definições XML.
   *
   * @param wiMap Map de variáveis
   * @param request an object implementing the interface ServletRequest
   * @param response an object implementing the interface ServlerResponse
   */
  private void showReport(WIMap wiMap, HttpServletRequest request,
      HttpServletResponse response) {
    WISession session = new WISession(request);
    String reportFileName = "";

    if (wiMap.containsKey("rpt.outputFormat")) {
      reportFileName = wiMap.get("bld-reportFileName");
      session.setAttribute("view-reportFileName", reportFileName);
    }
    else {
      reportFileName =
          (String) session.getAttribute("view-reportFileName");
    }

    String jasperFileName = ReportFunction.getJasperFilePath(reportFileName);
    // compila a definição ainda não compilada, ou alterada depois da compilação
    if (!jasperFileName.equals("") && !jasperFileName.equals(reportFileName) &&
        new File(jasperFileName).lastModified() < new File(reportFileName).lastModified()) {
      Util.compile(reportFileName);
    }
    reportFileName = jasperFileName;
    wiMap.put("reportFileName", reportFileName);
    wiMap.put("wi.showReport", "true");

    ExecuteParams wiParams = new ExecuteParams(request, response, 
                                               getServletContext());

    wiParams.setParameter(14, wiMap);

    String reportId = new File(reportFileName).getName();
    reportId = reportId.replaceAll("\\.jasper$", "");

    String format = wiMap.get("rpt.outputFormat");
    format = ("".equals(format)) ? "PDF" : format;

    ReportRef reportRef = new ReportRef();
    reportRef.setCondition("true");
    reportRef.setOutputFormat(format);
    reportRef.setId(reportId);
    reportRef.setParameters((WIMap) wiMap.getObj("par."));

    new CoreReport(wiParams, reportRef).execute();
  }

  /**
   * Monta a tabela de opção (combinação) de conexões (databases).
   *
   * @param wiMap Map de variáveis
   *
   * @return String com a tabela de combinações montada
   */
  private String getDatabasesCombo(WIMap wiMap) {
    StringBuffer ret = new StringBuffer();

    ret.append("<option value=''>[Nenhum]</option>\n");

    if (wiMap.containsKey("wi.databasealiases")) {
      Map dba = (Map) wiMap.getObj("wi.databasealiases");

      if (dba != null) {
        List dbs = new ArrayList(dba.keySet());
        dbs.remove("WI-JAVA");

        Collections.sort(dbs);

        for ( int i = 0 ; i < dbs.size() ; i++ ) {
          ret.append("<option value='");
          ret.append(dbs.get(i)).append("'>");
          ret.append(dbs.get(i)).append("</option>\n");
        }
      }
    }

    return ret.toString();
  }

  /**
   * Copia para o projeto os arquivos necessários ao WIReport, parando e
   * reiniciando a aplicação, quando ainda não estiverem presentes.
   *
   * @param wiMap Map de variáveis
   */
  private void copyFiles(WIMap wiMap) {
    String projId = wiMap.get("wi.proj.id");

    if (!"".equals(projId)) {
      String path = wiMap.get("wi.proj.path");
      String[] files = Function.listDir(path + "/WEB-INF/lib",
          "wireport-*", false);
      String[] wiengine = Function.listDir(path + "/WEB-INF/lib",
          "wi-5*", false);

      if ((files.length == 0) && (wiengine.length > 0)) {
        String error = WebAppFunction.getInstance().stop(projId, true);

        if (!"".equals(error)) {
          String msg =
              "Os arquivos necessários para o funcionamento do WIReport precisam ser copiados para o projeto e" +
              " a aplicação reiniciada.<br>" +
              "Ocorreu um erro ao reiniciar a aplicação.<br>" +
              "Verifique 'Configuração do Servidor de Aplicações'";
          throw new WIException(msg);
        }

        new File(path, "WEB-INF/definitions/reports").mkdirs();
        DevelFunction.copyReportFiles(path);
        WebAppFunction.getInstance().start(projId, false);
      }
    }
  }
}
