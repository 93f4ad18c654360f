/*
 * Handles the report builder's property panel requests on a JasperDesign held in the request map
 * under bld-design. An empty do value only shows the properties page. Any other action is
 * dispatched by Constants.parseAction to CoreProperties, ShowProperties or ReportTemplate, may
 * move elements, and then writes scripts that update the viewer and warning icon. Undo restores
 * the newest history copy, while other actions first move the current file into a per-session
 * history folder; the design is then rewritten in ISO-8859-1, compiled and previewed. Exceptions
 * after the permission check are logged, not propagated.
 */
package br.com.prisara.modules.report;

import br.com.prisara.modules.report.devel.CvsFunction;
import br.com.prisara.modules.report.devel.DevelFunction;
import br.com.prisara.modules.report.templates.ReportTemplate;
import br.com.webinside.runtime.report.Constants;
import br.com.webinside.runtime.report.ReportFunction;
import br.com.webinside.runtime.util.FileIO;
import br.com.webinside.runtime.util.Function;
import br.com.webinside.runtime.util.StringA;
import br.com.webinside.runtime.util.WIMap;
import br.com.webinside.runtime.util.WISession;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

/**
 * This servlet handles properties of report elemens.
 */
public class Properties extends HttpServlet {
  private static final long serialVersionUID = 1L;
  /**
   * Count of history copies per report at which the first listed copy is deleted as each new one
   * is added.
   */
  private static final int MAX_HISTORY = 10;

  /**
   * {@inheritDoc}
   * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
   */
  protected void doPost( final HttpServletRequest request, final HttpServletResponse response ) throws ServletException, IOException {
    // POST is handled exactly as GET.
    doGet( request, response );
  }

  /**
   * {@inheritDoc}
   * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
   */
  protected void doGet( final HttpServletRequest request, final HttpServletResponse response ) throws IOException, ServletException {
    final ServletContext servletContext = getServletConfig().getServletContext();
    DevelFunction.setHeaders( response );
    Util.setSystemProperties(servletContext);
    final PrintWriter out = response.getWriter();

    final WIMap wiMap = Util.getWIMap( request );
    final WISession session = new WISession(request);
    
    // The check runs before the try block, so this exception reaches the container instead of
    // being logged.
    if( session.getAttribute("reportUser") == null ) 
      throw new WIException("WIReport - Permission denied");

    String action = wiMap.get("do");

    try {
      JasperDesign design = (JasperDesign)wiMap.getObj("bld-design");
      // No design in the request map gives an empty response with no scripts.
      if( design == null ) return;

      CoreProperties core = new CoreProperties( design, wiMap, out, servletContext.getRealPath("/"), getClass().getClassLoader() );
      ShowProperties coreShow = new ShowProperties( design, wiMap, out, servletContext.getRealPath("/"), getClass().getClassLoader() );

      // The session mirrors the current multi-selection and drops it when the request has none, so
      // later requests see only the latest selection.
      if( wiMap.containsKey("rpt.elementsList") ) 
        session.setAttribute("rpt.elementsList", wiMap.get("rpt.elementsList") );
      else
        session.removeAttribute("rpt.elementsList");

      String spc = wiMap.get("rpt.spacing");
      // Spacing defaults to 1 when absent and is always stored in the session.
      if( spc.equals("") ) spc = "1";
      session.setAttribute("rpt.spacing", spc );

      if( "".equals(action) ){ 
        coreShow.showProperties(false);
      } else {
        boolean makeNow =  wiMap.get("rpt.makeNow").equalsIgnoreCase("on"); 
        ReportTemplate template = Util.getTemplate( design );
        final String sElement = wiMap.get("element");

        // Codes with no case here do nothing in the switch, but still reach the move, warning and
        // save steps below.
        switch( Constants.parseAction(action) ){
          case 0: 
            core.saveProperties();
            // When an alignment was requested, the element's 1-based position in its group goes
            // into the rpt.seq field of the properties frame, e.g. index 2 gives 3, and the page
            // is reloaded.
            if( ! wiMap.get( "rpt.elementsAlign" ).equals("") ) {
              JRDesignElement el = core.element;
              final int pos = el.getElementGroup().getChildren().indexOf(el)+1;
              out.println(
                "<script> top.frames['WIReportProps'].document.forms[0]['rpt.seq'].value='"
                +pos+"';"+
              "</script>" );
              core.reloadPage( wiMap.get("element") );
            }
            // Redraws the edited element and every element listed in rpt.elementsList.
            refreshAll( out, session, design, wiMap );

            if( wiMap.containsKey("rpt.elementsList") )
              session.setAttribute("rpt.elementsList", wiMap.get("rpt.elementsList"));

          break;
          case 1: core.add(); break;
          case 2: core.remove(); break;
          case 3: core.move("up"); break;
          case 4: core.move("down"); break;
          case 5: {
            // Saves, adds fields taken from the design's query, then reloads and shows the
            // properties.
            core.saveProperties();
            putFields(design, wiMap);
            core.reloadPage( wiMap.get("element") );
            coreShow.showProperties(true);
            break;
          }
          // Returns at once, skipping the warning, history and save steps.
          case 6: core.showExpressionWizard(false); return;
          case 7: core.evalExpression(); break;
          case 8: {
            core.saveProperties();
            template.addNewField( wiMap.get("rpt.name") );

            // With makeNow on, the flag is put back and properties are saved a second time after
            // the field is added. Because rpt.makeNow was just put, the condition below is then
            // true.
            if( makeNow ) {
              wiMap.put("rpt.makeNow", "on");
              core.saveProperties();

              coreShow.showProperties( !wiMap.get("element").equals("") || wiMap.containsKey("rpt.makeNow") );
            } else
              coreShow.showProperties(true);

            core.reloadPage( wiMap.get("element") );
            break;
          }
          case 9: {
            // Removes the selected element key before saving and adding the group. Without
            // makeNow, the page reloads with no element selected.
            wiMap.remove("element");
            core.saveProperties();
            template.addNewGroup( wiMap.get("rpt.name") );
            if( makeNow ) {
              wiMap.put("rpt.makeNow", "on");
              core.saveProperties();

              coreShow.showProperties( !wiMap.get("element").equals("") || wiMap.containsKey("rpt.makeNow") );
            } else
              core.reloadPage( "" );

            break;
          }
          case 12: {
            // Only action=save applies the borders and redraws the element, passing a null writer
            // so no script is printed. Otherwise the border editor is shown.
            if( wiMap.get("action").equals("save") ) {
              core.setBorders();
              refresh( null, session, design, wiMap.get("element") );
            } else
              coreShow.showBorders();
            break;
          }
        }

        // Each listed key that has an .x value gets its bounds from key.x, key.y, key.w and key.h.
        // Its image is redrawn only when position or size differs from a clone taken before the
        // change. Keys not found in the design are skipped.
        if( action.equals("moveElements") ) {
          List elements = StringA.pieceAsList( wiMap.get("elementsList"), ",", 0, 0, false);
          
          for( int i=0; i < elements.size(); i++ ) {
            String key = (String)elements.get(i);
            JRDesignElement ele = (JRDesignElement)Util.getElementsMap(design).get( key );
            if( ele == null ) continue;

            JRDesignElement oldEle = (JRDesignElement)Util.clone( ele );

            if( wiMap.containsKey( key+".x" ) ) {
              int x = Function.parseInt( wiMap.get(key+".x") );
              int y = Function.parseInt( wiMap.get(key+".y") );
              int w = Function.parseInt( wiMap.get(key+".w") );
              int h = Function.parseInt( wiMap.get(key+".h") );

              Rectangle bounds = new Rectangle(x,y,w,h);

              Util.setElementPosition( design, ele, bounds );

              if( reloadImage( ele, oldEle ) ) 
                refresh( out, session, design, ele.getKey() );
            }
          }
        }

        // The alert icon is shown only when the request carries a warning key.
        String show = "none";
        if( wiMap.containsKey("warning") )
          show = "block";

        if( ! "setBorders".equals(action) ) { 
          // Quotes become an acute accent, carriage returns are dropped and newlines become \n, so
          // the text fits a single-quoted JavaScript string.
          String warning = StringA.change( StringA.change( StringA.change( wiMap.get("warning").trim(), "'", "\u00B4" ), "\r", "" ), "\n", "\\n" );
          out.println( "<script>try {parent.warning='"+warning+"';" );
          out.println( "parent.document.getElementById('imgAlert').style.display='"+show+"';" );
          out.println( "} catch(e){}</script>" );
        }

        // Save a copy of the old file
        final String historyDir = Function.tmpDir()+".wi/"+session.getId()+"/reportHistory";
        // With no report file name in the session, nothing is saved or compiled and the final
        // button script is skipped.
        String filePath = (String)session.getAttribute("bld-reportFileName");
        if( filePath == null ) return;
        
        File reportFile = new File(filePath);
        String fileName = reportFile.getName();

        boolean putInCvs = false;

        // History copies are named after the report plus a dot and the file's last modification
        // time.
        String[] files = Function.listDir( historyDir, fileName+".*", true, false, true );

        // Undo loads the last listed copy, puts it into the servlet context's designs map under
        // the report path and deletes the copy. The loaded design is then written and compiled
        // below like any other change.
        if( "undo".equals(action) ) {
          if( files.length == 0 )
            DevelFunction.alert(out, "Nada para desfazer.");
          else {
            String file = historyDir+"/"+files[ files.length - 1 ];
            design = JRXmlLoader.load( file );

            Map designs = (Map)servletContext.getAttribute("designs");
            designs.put( filePath, design );

            new File(file).delete();

            out.println( "<script>window.open('ReportProperties','WIReportProps')</script>" );
            
            core.reloadPage("report");
          }
        } else {
          // Other actions move the current file into history, e.g. report.jrxml modified at 12345
          // becomes report.jrxml.12345. A file that does not exist yet is marked for adding to CVS
          // after a clean compile.
          if( reportFile.exists() ) {
            File newFile = new File( historyDir+"/"+fileName+"."+reportFile.lastModified() );
            newFile.getParentFile().mkdirs();

            reportFile.renameTo( newFile );

            // files was listed before this copy was added, so with 10 listed copies the first one
            // is deleted and 10 remain.
            if( files.length >= MAX_HISTORY ) 
              new File( historyDir+"/"+files[0] ).delete();
          } else if( ! reportFile.exists() )
            putInCvs = true;
        }

        reportFile.getParentFile().mkdirs();

        // Writing and compiling are skipped only when the report element itself is removed.
        if( ! action.equals("remove") || ! sElement.equals("report") ) {
	        // write the jasper to the xml file
	        if( design.getPrintOrder() == JasperDesign.PRINT_ORDER_HORIZONTAL ){
	          String xmlString = JRXmlWriter.writeReport(design,"ISO-8859-1");
	          if( xmlString.indexOf("printOrder") == -1 )
	            xmlString = StringA.change( xmlString, "<jasperReport ", "<jasperReport printOrder=\"Horizontal\" " );
	
	          FileIO fio = new FileIO( filePath, 'W' );
	          fio.writeText( xmlString );
	          fio.close();
	        } else
	          JRXmlWriter.writeReport( design, filePath ,"ISO-8859-1");
	
	        // compile the jasper
	        String reportDir = ReportFunction.getReportDir( wiMap, getServletContext() );
	        reportDir += "/";
	
	        // A non-empty compiler message is escaped like the warning and shown as an alert. Only
	        // a clean compile builds the preview and, for a new file under a /WI-CVS/ path, adds
	        // it to CVS.
	        String err = Util.compile(filePath);
	        if( !err.equals("") ) {
	          err = StringA.change( err.trim(), "'", "\u00B4" );
	          err = StringA.change( err.trim(), "\r", "" );
	          err = StringA.change( err.trim(), "\n", "\\n" );
	          DevelFunction.alert( out, err );
	        } else {
	          Util.makePreview( design, reportDir );
	
	          if( putInCvs ) 
	            if( filePath.indexOf("/WI-CVS/") != -1 ) {
	              new CvsFunction().add( filePath );
	            }
	        }
        }
      }
      
      // Makes the Save button of the properties frame visible and re-enables dragging in the
      // parent. Both steps sit in a try block so that missing frames are ignored.
      out.println(
        "<script>" +
        "try {" +
        "if(self != top) { top.frames['WIReportProps'].document.getElementById('btnSave').style.visibility = 'visible'; }" +
        "if(parent && parent.setDrag) parent.setDrag(true);" +
        "} catch(e) {}" +
      "</script>" );

    } catch( Exception e) {
      // Writes the trace to standard error and the servlet log, and sends the client nothing
      // further.
      e.printStackTrace();

      StringWriter sw = new StringWriter();
      e.printStackTrace( new PrintWriter(sw) );
  
      log( sw.toString() );
    }
  }

  /**
   * Refreshes the selected element, then each id in the comma-separated rpt.elementsList.
   */
  private void refreshAll(final PrintWriter out, final WISession session, final JasperDesign design, final WIMap wiMap ) {
    refresh( out, session, design, wiMap.get("element") );

    final List list = StringA.pieceAsList( wiMap.get("rpt.elementsList"), ",", 0, 0, false);
    for( int i = 0; i < list.size(); i++ )
      refresh( out, session, design, (String)list.get(i) );
  }

  /**
   * Only keys starting with element_ are handled. The whole design is drawn at the session zoom,
   * its element list is stored in the session under reportElements, and the element's area is
   * looked up. A null writer stops after this session update. Otherwise a script reloads the
   * viewer image, using a timestamp hash so the URL changes each time, then resizes and moves it,
   * e.g. area 100x20 at (40,30) gives size 102x22 at (51,45).
   */
  private void refresh(final PrintWriter out, final WISession session, final JasperDesign  design, final String elementId ) {
    if( elementId.startsWith("element_") ) {
      DesignViewer viewer = new DesignViewer( design );

      float zoom = Function.parseFloat( (String)session.getAttribute("zoom") );
      viewer.setZoom( zoom );

      viewer.printDesignToImage();
      List list = viewer.getElements();

      session.setAttribute("reportElements", list);

      Rectangle r = null;
      for( int i = 0; list != null && i < list.size(); i++ ) {
        ReportElement re = (ReportElement)list.get(i);
        if( re.getKey().equals( elementId ) ) {
          r = re.getArea();
          break;
        }
      }
      
      if( out == null ) return;

      String s = "top.frames['WIReportViewer'].document.getElementById('"+CoreProperties.jsString(elementId)+"')";
      s = "top.frames['WIReportViewer'].dd.elements['"+CoreProperties.jsString(elementId)+"'];";

      out.println( "<script>" );
        out.print( "i = " );
        out.println( s );
        out.print( "if (i) { i.div.src='ReportViewer?action=getImage&key=" );
        out.print( CoreProperties.jsString(elementId) );
        out.print( "&hash=" );
        out.print( new Date().getTime() );
        out.println( "';" );

        if( r != null ) {
          out.print( "i.resizeTo(" );
          out.println( (r.getWidth()+2)+","+ (r.getHeight()+2) +");" );
          out.println( "i.maxoffr += (i.oldW - i.w);" );
          out.println( "i.maxoffb += (i.oldH - i.h);" );
          out.println( "i.oldW = i.w;" );
          out.println( "i.oldH = i.h;" );
          out.print( "i.moveTo(" );
          out.print( r.getX()+11 );
          out.print( "," );
          out.print( 15+r.y );
          out.println( ");" );
        }

        out.println( "}</script>" );
    }
  }

  /**
   * True when width, height, x or y differs from the copy taken before the move.
   */
  private boolean reloadImage(final JRDesignElement ele, final JRDesignElement oldEle) {
    boolean reload = false;

    reload = reload || ele.getWidth() != oldEle.getWidth();
    reload = reload || ele.getHeight() != oldEle.getHeight();
    reload = reload || ele.getX() != oldEle.getX();
    reload = reload || ele.getY() != oldEle.getY();

    return reload;
  }

  private void putFields(final JasperDesign design, final WIMap context) {
    // Nothing happens for a design without a query; otherwise the query text is handed to
    // ReportWizard.putFields.
    final JRDesignQuery q = (JRDesignQuery)design.getQuery();
    if( q == null ) return;

    ReportWizard.putFields( q.getText(), design, context );
  }
}
