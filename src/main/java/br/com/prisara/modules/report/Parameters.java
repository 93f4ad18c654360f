/*
 * Serves an HTML form that asks for the String parameters of a JasperReports design. A request
 * needs a valid session, which is created only for builder requests, and a permission check. The
 * requested .jrxml name is then resolved inside either the web app's /WEB-INF/xml/ folder or the
 * project's report definition folder. Each prompting parameter takes its value from the request
 * map, a builder placeholder or its evaluated default expression, and
 * DevelFunction.getParametersPage renders the list.
 */
package br.com.prisara.modules.report;

import br.com.prisara.modules.report.devel.DevelFunction;
import br.com.prisara.modules.report.devel.Directory;
import br.com.webinside.runtime.exception.SessionTimeoutException;
import br.com.webinside.runtime.integration.JavaParameter;
import br.com.webinside.runtime.report.ReportFunction;
import br.com.webinside.runtime.util.WIMap;
import br.com.webinside.runtime.util.WISession;

import bsh.Interpreter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * This class shows a prompt for parameters.
 */
public class Parameters extends HttpServlet {
  private static final long serialVersionUID = 1L;

  /**
   * {@inheritDoc}
   * @see javax.servlet.GenericServlet#init()
   */
  public void init() throws ServletException {
    super.init();

    // Setup runs only while the builder folder is still unset, so later inits keep the first
    // value. The folder is a wi5 sibling of the web app's real root, e.g. root /srv/app gives
    // /srv/wi5.
    if( Directory.getBuilderDir().equals("") ) {
      File dir = new File( getServletContext().getRealPath("") );
      Directory.setBuilderDir( dir.getParent()+"/wi5" );

      Directory.setBldClassLoader( getClass().getClassLoader() );
    }
  }

  /**
   * {@inheritDoc}
   * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  public void doGet( final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
    // GET is handled exactly as POST.
    doPost( request, response );
  }

  /**
   * {@inheritDoc}
   * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  public void doPost( final HttpServletRequest request, final HttpServletResponse response ) throws IOException, ServletException {
    final ServletContext servletContext = getServletConfig().getServletContext();
    DevelFunction.setHeaders( response );
    Util.setSystemProperties(servletContext);
    final PrintWriter out = response.getWriter();

    final WISession session = new WISession( request );
    // An expired session is an error unless the request carries fromBuilder=true, in which case a
    // new session is made and processing goes on.
    if( !session.isValid() ) {
      if( !"true".equals(request.getParameter("fromBuilder")) )
        throw new ServletException( new SessionTimeoutException( "Session expired" ) );

      session.makeSession();
    }

    final WIMap context = Util.getWIMap( request );
    // Access needs the reportUser session attribute, or else a builder request that names a
    // non-empty user.
    if( session.getAttribute("reportUser") == null && ( !context.get("fromBuilder").equals("true") || context.get("user").equals("") ) ) 
      throw new WIException("WIReport - Permission denied");


    String reportId = context.get("reportFileName");
    // A missing report name gives an empty response, and a bare name gets the suffix, e.g. sales
    // becomes sales.jrxml.
    if( reportId.equals("") ) return;
    if( !reportId.endsWith(".jrxml") )
      reportId += ".jrxml";

    final String projId = context.get("wi.proj.id");
    String reportDir = "";

    if( projId.equals("") ) {
      final String dir =  "/WEB-INF/xml/";
      reportDir = getServletContext().getRealPath( dir )+"/";
    }
    else
      reportDir = ReportFunction.getReportDefDir( projId, context.get("cvsUser"), getServletContext() );

    final String reportPath = reportDir + reportId;
    // Both paths are made canonical before the check, so a name such as ../x.jrxml that climbs out
    // of the report folder ends the request with no output.
    if( !isWithin( reportDir, reportPath ) ) return;

    try {
      List parameters = new ArrayList();

      JasperDesign design = JRXmlLoader.load( reportPath );

      JRParameter[] params = design.getParameters();

      // Only parameters that prompt, are not system defined and hold String values reach the form.
      for( int i = 0; i < params.length; i++ ) 
        if( params[i].isForPrompting() && !params[i].isSystemDefined() &&
            params[i].getValueClass().equals(String.class) ) {
          // Underscores become dots to form the key, e.g. client_name becomes client.name, and
          // keys starting with wi. are skipped. Map lookups and writes use the lower-cased key.
          String id = params[i].getName().replace('_', '.');
          if( id.startsWith("wi.") ) continue;

          String label = params[i].getDescription();
          if( label == null || label.equals("") ) label = params[i].getName();

          boolean fromBuilder = "true".equals( context.get("fromBuilder") );

          // Values already in the request map win. Otherwise the builder gets a placeholder such
          // as |client.name|, while other callers get the default expression run through a
          // BeanShell interpreter, with null stored as an empty string. With no default, an empty
          // value is stored unless showVars is present.
          if( ! context.containsKey(id.toLowerCase()) ) {
            if(fromBuilder )
              context.put( id.toLowerCase(), "|"+id+"|");
            else
              if(params[i].getDefaultValueExpression() != null){
                final String value = params[i].getDefaultValueExpression().getText();

                Interpreter inter = new Interpreter();
                Object ret = inter.eval(value);

                if( ret == null ) ret = "";

                context.put( id.toLowerCase(), ret.toString() );
              }else if( ! context.containsKey("showVars"))
                context.put( id.toLowerCase(), "" );
          }

          JavaParameter parameter = new JavaParameter( id, label );
          parameter.setValue( context.get(id.toLowerCase()) );

          parameters.add( parameter );
          
        }

      // Set only after the design has loaded, so a failed load leaves any earlier value in place.
      session.setAttribute( "view-reportFileName", reportPath );

      JavaParameter[] jParams = (JavaParameter[])parameters.toArray( new JavaParameter[parameters.size()] );
      out.println( "<html><head>" );
      out.println( "<LINK REL=StyleSheet HREF='report.css' TYPE='text/css'>" );
      out.print( "</head><body" );

      String content = "";
      // With nothing to ask and no fromBuilder key, the body's onload calls showReport at once.
      // Otherwise a Visualizar button is built, but it is printed only in prompt mode.
      if( parameters.isEmpty() && !context.containsKey("fromBuilder") )
        out.print( " onload='showReport()'" );
      else { 
        content = "<button type='button' class='button' onmouseover='this.className=\"buttonOver\"' style='width:80px' onmouseout='this.className=\"button\"' onclick='showReport()'>"+
        		"Visualizar"+
        "</button>"; 
      }

      out.println( "><form" );
      // Only in prompt mode does the form submit by GET to WIReport.
      if( context.get("prompt").equals("true") ) {
        out.print( " action='WIReport' method='get'" );
      }
      out.println( ">" );

      out.println( "<input type='hidden' name='do' value='showReport'>" );

      // Renders the collected parameters with the par. prefix and an empty second parameter array.
      final String parTable = DevelFunction.getParametersPage( jParams, new JavaParameter[]{}, context, "par." );
      out.print( parTable );

      if( context.get("prompt").equals("true") ) {
        out.print( content );

        // The script shows the top window's fraParameters frame. showReport opens a ShowWIReport
        // window sized to the screen, e.g. height 1080 gives 1016, submits the form into it and
        // hides the frame again.
        out.println( "<script type='text/javascript'>" );
        out.println( "if (top) {" );
        out.println( "  fra = top.document.getElementById('fraParameters')" );
        out.println( "  fra.style.display='block'"); 
        out.println( "}" );
        out.println( "function showReport(){" );
        out.println( "  var h = screen.height-64;var w = screen.width-10;" );
        out.println( "  wn = window.open('','ShowWIReport','scrollbars=yes,width='+w+',height='+h+',left=0,top=0,resizable');" );
        out.println( "  frm = document.forms[0];" );
        out.println( "  frm.target='ShowWIReport'; frm.submit()" );
        out.println( "if (top) {" );
        out.println( "  fra = top.document.getElementById('fraParameters')" );
        out.println( "  fra.style.display='none'"); 
        out.println( "}" );
        out.println( "}</script>" );
      }

      out.println( "</form></body>" );
      out.println( "</html>" );
    }
    catch( final Exception e ) { e.printStackTrace(); throw new ServletException( e ); }

  }

  /**
   * Walks up the parent chain of the canonical target and returns true on meeting the canonical
   * base. The base itself therefore does not count as within it, e.g. base /r accepts /r/a/b.jrxml
   * but rejects /r.
   */
  private static boolean isWithin( final String baseDir, final String path ) throws IOException {
    final File base = new File( baseDir ).getCanonicalFile();
    final File target = new File( path ).getCanonicalFile();
    for( File f = target.getParentFile(); f != null; f = f.getParentFile() )
      if( f.equals(base) ) return true;
    return false;
  }
}
