/*
 * Serves the report designer: it rejects sessions without a report user, then opens a report,
 * writes the designer page, or sends one PNG. open loads the JRXML and keeps it in a context-wide
 * synchronized map under the file name. It compiles the report if no compiled file exists and
 * writes a frameset of this viewer beside ReportProperties. showDesign and writeImage both
 * re-render the design held in wiMap as "bld-design" through DesignViewer at the request's zoom,
 * so element positions in the page match the separately requested images. Drags in the page are
 * posted to ReportProperties.
 */
package br.com.prisara.modules.report;

import br.com.prisara.modules.report.devel.DevelFunction;
import br.com.webinside.runtime.report.ReportFunction;
import br.com.webinside.runtime.util.Function;
import br.com.webinside.runtime.util.StringA;
import br.com.webinside.runtime.util.WIMap;
import br.com.webinside.runtime.util.WISession;

import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * The designer: opens a report (frames WIReportViewer and WIReportProps),
 * shows the design image with its elements and writes their images.
 */
public class ReportViewer extends HttpServlet {
  private static final long serialVersionUID = 1L;

  /** Where the design image is placed in the viewer page */
  private static final int LEFT = 12, TOP = 16;

  protected void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
    // Form posts are handled exactly like GETs.
    doGet( request, response );
  }

  protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException {
    ServletContext sc = getServletContext();
    // before any JasperReports class reads the properties (it reads them once)
    Util.setSystemProperties( sc );
    WIMap wiMap = Util.getWIMap( request );
    WISession session = new WISession( request );
    // Without a reportUser attribute the request fails before anything is written to the response.
    if( session.getAttribute("reportUser") == null )
      throw new WIException("WIReport - Permission denied");

    // Image requests return before the HTML headers and the writer are set up, because the PNG
    // goes to the output stream and a servlet response cannot use both.
    if( wiMap.get("action").equals("getImage") ) {
      writeImage( wiMap, response );
      return;
    }

    DevelFunction.setHeaders( response );
    PrintWriter out = response.getWriter();
    // Any do value other than "open" shows the design currently held in wiMap.
    if( wiMap.get("do").equals("open") )
      open( wiMap, sc, out );
    else
      showDesign( wiMap, out );
  }

  /**
   * Loads the report into the context map "designs" and writes the designer frames
   */
  private void open( WIMap wiMap, ServletContext sc, PrintWriter out ) throws IOException {
    // The file name is both the path given to JRXmlLoader and the key in the designs map.
    String fileName = wiMap.get("bld-reportFileName");
    JasperDesign design;
    try {
      design = JRXmlLoader.load( fileName );
    } catch( JRException e ) {
      // On a load error only an alert is written, with the message escaped for a single-quoted JS
      // string, and no frameset follows.
      DevelFunction.alert( out, jsString( "Erro ao abrir o relat\u00f3rio: " + e.getMessage() ) );
      return;
    }

    Map designs;
    // Locking the context makes the check-and-create atomic, so two concurrent opens cannot each
    // install a separate map; the put below relies on the map being synchronized.
    synchronized( sc ) {
      designs = (Map)sc.getAttribute("designs");
      if( designs == null ) {
        designs = Collections.synchronizedMap( new HashMap() );
        sc.setAttribute( "designs", designs );
      }
    }
    // Reopening the same file name replaces the design stored earlier.
    designs.put( fileName, design );

    out.println( "<html><head><title>WIReport - " + DevelFunction.htmlEscape(design.getName()) + "</title>" );
    // Compilation runs only when the compiled file is missing; an existing one is used as it
    // stands.
    File jasper = new File( ReportFunction.getJasperFilePath(fileName) );
    if( !jasper.exists() ) {
      String err = Util.compile( fileName );
      // the compiler's output may hold mere warnings: the .jasper tells
      if( jasper.exists() )
        Util.makePreview( design, ReportFunction.getReportDir(wiMap, sc) );
      else
        DevelFunction.alert( out, jsString( err.trim() ) );
    }
    out.println( "</head>" );
    // The viewer takes the remaining width and the properties frame 360 pixels; both start on
    // element=report.
    out.println( "<frameset cols='*,360'>" );
    out.println( "<frame name='WIReportViewer' src='ReportViewer?element=report'>" );
    out.println( "<frame name='WIReportProps' src='ReportProperties?element=report'>" );
    out.println( "</frameset></html>" );
  }

  /**
   * Writes the page with the design image, its image map and one movable image per element
   */
  private void showDesign( WIMap wiMap, PrintWriter out ) {
    JasperDesign design = (JasperDesign)wiMap.getObj("bld-design");
    if( design == null ) {
      out.println( "<html><body>Nenhum relat\u00f3rio aberto.</body></html>" );
      return;
    }
    float zoom = getZoom( wiMap );
    DesignViewer viewer = new DesignViewer( design );
    viewer.setZoom( zoom );
    // Rendered here only to learn element areas; the page's images come from separate getImage
    // requests that render again with the same zoom.
    viewer.printDesignToImage();
    List list = new ArrayList( viewer.getElements() );
    Collections.sort( list ); // smaller first: they win in the map and lie on top
    Map elements = Util.getElementsMap( design );
    String element = wiMap.get("element");
    if( !elements.containsKey( element ) ) element = "report"; // written back into the page
    // The timestamp makes every image URL unique per page load, so the browser fetches fresh
    // images after each change.
    long hash = new Date().getTime();

    out.println( "<html><head><title>WIReport</title>" );
    out.println( "<link rel='stylesheet' href='report.css' type='text/css'>" );
    out.println( "<style>img.el { position:absolute; border:1px solid transparent; box-sizing:border-box; cursor:move }" );
    out.println( " img.el.over { border-color:blue } img.el.sel { border-color:red }</style>" );
    out.println( "<script type='text/javascript'>" );
    out.println( "var warning = '';" );
    // zoom and leftMargin let the script turn page pixels back into design units.
    out.println( "var zoom = " + zoom + ", leftMargin = " + design.getLeftMargin() + ";" );
    out.println( "var dd = { elements: {} };" );
    // moving is the element under drag; sx/sy are the mouse start and ox/oy/ow/oh its original
    // box; pending holds a key whose move was submitted.
    out.println( "var drag = true, moving = null, resizing = false, sx, sy, ox, oy, ow, oh, pending = null;" );
    out.println( "var toolBar = { hide: function() {} }; // no selection toolbar in this viewer" );
    out.println( "function DDElement(key, x, y, w, h, bandTop) {" );
    out.println( "  this.key = key; this.div = document.getElementById(key); this.bandTop = bandTop;" );
    out.println( "  this.maxoffr = 0; this.maxoffb = 0;" );
    out.println( "  this.moveTo(x, y); this.resizeTo(w, h); this.oldW = w; this.oldH = h;" );
    out.println( "}" );
    out.println( "DDElement.prototype.moveTo = function(x, y) {" );
    out.println( "  this.x = x; this.y = y; this.div.style.left = x + 'px'; this.div.style.top = y + 'px';" );
    out.println( "};" );
    out.println( "DDElement.prototype.resizeTo = function(w, h) {" );
    out.println( "  this.w = w; this.h = h; this.div.style.width = w + 'px'; this.div.style.height = h + 'px';" );
    out.println( "};" );
    out.println( "function setClass(key, cls, on) {" );
    out.println( "  var e = dd.elements[key]; if (!e) return;" );
    out.println( "  var c = e.div.className.replace(' ' + cls, '');" );
    out.println( "  e.div.className = on ? c + ' ' + cls : c;" );
    out.println( "}" );
    out.println( "function unselectAll() { for (var k in dd.elements) setClass(k, 'sel', false); }" );
    out.println( "function select(key) { unselectAll(); setClass(key, 'sel', true); }" );
    out.println( "function showArea(key, click) { setCursorOff(); setClass(key, 'over', true); if (click) select(key); }" );
    out.println( "function setCursorOff() { for (var k in dd.elements) setClass(k, 'over', false); }" );
    out.println( "function removeElement(key) {" );
    out.println( "  var e = dd.elements[key]; if (e) { e.div.parentNode.removeChild(e.div); delete dd.elements[key]; }" );
    out.println( "  var a = document.getElementById('area_' + key); if (a) a.parentNode.removeChild(a);" );
    out.println( "}" );
    out.println( "function openProps(key) { select(key); top.frames['WIReportProps'].location = 'ReportProperties?element=' + key; }" );
    // When drag is switched back on, the properties of the element whose move was submitted are
    // opened.
    out.println( "function setDrag(b) {" );
    out.println( "  drag = b;" );
    out.println( "  if (b && pending) { openProps(pending); pending = null; }" );
    out.println( "}" );
    out.println( "// the bottom right corner of an element resizes it, the rest moves it" );
    // A press within 6 pixels of the bottom-right corner resizes; anywhere else moves.
    out.println( "function corner(e, m) { return e.offsetX >= m.w - 6 && e.offsetY >= m.h - 6; }" );
    out.println( "function down(e, key) {" );
    out.println( "  if (!drag) return false;" );
    out.println( "  moving = dd.elements[key]; sx = e.clientX; sy = e.clientY;" );
    out.println( "  ox = moving.x; oy = moving.y; ow = moving.w; oh = moving.h; resizing = corner(e, moving);" );
    out.println( "  return false;" );
    out.println( "}" );
    out.println( "function hover(e, key) { var m = dd.elements[key]; if (m) m.div.style.cursor = corner(e, m) ? 'se-resize' : 'move'; }" );
    out.println( "document.onmousemove = function(e) {" );
    out.println( "  if (!moving) return;" );
    // Resizing never goes below 3 pixels.
    out.println( "  if (resizing) moving.resizeTo(Math.max(3, ow + e.clientX - sx), Math.max(3, oh + e.clientY - sy));" );
    out.println( "  else moving.moveTo(ox + e.clientX - sx, oy + e.clientY - sy);" );
    out.println( "};" );
    out.println( "document.onmouseup = function(e) {" );
    out.println( "  if (!moving) return;" );
    out.println( "  var m = moving; moving = null;" );
    // A release with no change counts as a click and opens the properties instead of posting.
    out.println( "  if (m.x == ox && m.y == oy && m.w == ow && m.h == oh) { openProps(m.key); return; }" );
    out.println( "  var f = document.forms['moveElements'];" );
    // Inverts the placement in init; for example, zoom 2, margin 20, x 10 gives area x 60 and page
    // x 71, then (71 - 11) / 2 - 20 = 10. Width and height drop the 2-pixel border.
    out.println( "  var v = { x: Math.round((m.x - " + (LEFT - 1) + ") / zoom) - leftMargin, y: Math.round((m.y - " + (TOP - 1) + ") / zoom) - m.bandTop," );
    out.println( "    w: Math.round((m.w - 2) / zoom), h: Math.round((m.h - 2) / zoom) };" );
    out.println( "  for (var n in v) {" );
    // Hidden inputs named key.x, key.y, key.w and key.h are created on the first move and reused
    // afterwards; elementsList names only the element just moved.
    out.println( "    var i = f[m.key + '.' + n];" );
    out.println( "    if (!i) { i = document.createElement('input'); i.type = 'hidden'; i.name = m.key + '.' + n; f.appendChild(i); }" );
    out.println( "    i.value = v[n];" );
    out.println( "  }" );
    out.println( "  f['elementsList'].value = m.key;" );
    // Drag is disabled before submitting, so no other drag can start while the post is in flight.
    out.println( "  setDrag(false); pending = m.key; f.submit();" );
    out.println( "};" );
    out.println( "function init() {" );
    for( int i = 0; i < list.size(); i++ ) {
      ReportElement re = (ReportElement)list.get(i);
      // Keys with no design element are skipped, so they get an image tag but no script object.
      JRDesignElement el = (JRDesignElement)elements.get( re.getKey() );
      if( el == null ) continue;
      Rectangle r = re.getArea();
      // Band top recovered from the scaled area; for example, r.y 110 at zoom 2 with y 5 gives 55
      // - 5 = 50.
      int bandTop = Math.round( r.y / zoom ) - el.getY();
      // Each box is the element's area grown by 1 pixel per side for the CSS border and shifted by
      // the image's page offset.
      out.println( "  dd.elements['" + re.getKey() + "'] = new DDElement('" + re.getKey() + "', "
          + (r.x + LEFT - 1) + ", " + (r.y + TOP - 1) + ", " + (r.width + 2) + ", " + (r.height + 2) + ", " + bandTop + ");" );
    }
    // Only element keys are preselected; "report" and band names select nothing.
    if( element.startsWith("element_") )
      out.println( "  select('" + element + "');" );
    out.println( "}" );
    out.println( "</script></head>" );
    out.println( "<body onload='init()'>" );

    out.println( "<div style='position:fixed; right:4px; top:2px; z-index:1000'>" );
    out.println( "<span id='imgAlert' style='display:none; cursor:pointer; color:red; font-weight:bold' title='Avisos'"
        + " onclick='alert(warning)'>[!]</span>" );
    // Changing zoom reloads the viewer, keeping the current element.
    out.print( "Zoom <select onchange=\"location='ReportViewer?element=" + element + "&zoom=' + this.value\">" );
    String[] zooms = { "0.5", "0.75", "1", "1.5", "2" };
    for( int i = 0; i < zooms.length; i++ )
      out.print( "<option" + (Float.parseFloat(zooms[i]) == zoom ? " selected" : "") + ">" + zooms[i] + "</option>" );
    out.println( "</select></div>" );

    out.println( "<img src='ReportViewer?action=getImage&key=design&hash=" + hash + "' usemap='#design' border='0'"
        + " style='position:absolute; left:" + LEFT + "px; top:" + TOP + "px'>" );
    out.println( "<map name='design'>" );
    for( int i = 0; i < list.size(); i++ ) {
      ReportElement re = (ReportElement)list.get(i);
      // Each area opens that element's properties in the properties frame.
      out.println( "<area id='area_" + re.getKey() + "' shape='rect' coords='" + re.getCoords()
          + "' href='ReportProperties?element=" + re.getKey() + "' target='WIReportProps'>" );
    }
    // the bands, behind the elements
    List bands = Util.getBands( design );
    // Band areas come after all element areas, so they catch only clicks outside every element;
    // coordinates stack the band heights the same way DesignViewer does.
    int top = 0;
    for( int i = 0; i < bands.size(); i++ ) {
      JRBand band = (JRBand)bands.get(i);
      if( band == null || band.getHeight() == 0 ) continue;
      String name = Util.getBandName( design, band );
      out.println( "<area shape='rect' coords='0," + Math.round(top * zoom) + "," + Math.round(design.getPageWidth() * zoom)
          + "," + Math.round((top + band.getHeight()) * zoom) + "' href='ReportProperties?element=" + name
          + "' target='WIReportProps' title='" + name + "'>" );
      top += band.getHeight();
    }
    out.println( "</map>" );

    // larger first, so the smaller ones lie on top
    for( int i = list.size() - 1; i >= 0; i-- ) {
      ReportElement re = (ReportElement)list.get(i);
      // The id is the key, which DDElement uses to find the tag; native image dragging is
      // cancelled so the script's drag handles the mouse.
      out.println( "<img id='" + re.getKey() + "' class='el' src='ReportViewer?action=getImage&key=" + re.getKey()
          + "&hash=" + hash + "' onmousedown='return down(event, \"" + re.getKey() + "\")' onmousemove='hover(event, \""
          + re.getKey() + "\")' ondragstart='return false'>" );
    }

    // The move is posted into a hidden iframe, so the viewer page stays loaded while
    // ReportProperties saves it.
    out.println( "<form name='moveElements' method='post' action='ReportProperties' target='WIReportAction'>" );
    out.println( "<input type='hidden' name='do' value='moveElements'>" );
    out.println( "<input type='hidden' name='elementsList'>" );
    out.println( "</form>" );
    out.println( "<iframe name='WIReportAction' style='display:none'></iframe>" );
    out.println( "</body></html>" );
  }

  /**
   * Writes the PNG of one element (key "design": the whole design)
   */
  private void writeImage( WIMap wiMap, HttpServletResponse response ) throws IOException {
    JasperDesign design = (JasperDesign)wiMap.getObj("bld-design");
    if( design == null ) {
      response.sendError( HttpServletResponse.SC_NOT_FOUND );
      return;
    }
    // The whole design is rendered even for one element, because element images are crops of the
    // full render.
    DesignViewer viewer = new DesignViewer( design );
    viewer.setZoom( getZoom( wiMap ) );
    Image img = viewer.printDesignToImage();

    String key = wiMap.get("key");
    if( !key.equals("design") ) {
      img = null;
      List list = viewer.getElements();
      for( int i = 0; i < list.size(); i++ ) {
        ReportElement re = (ReportElement)list.get(i);
        // An unknown key, or an element lying wholly outside the image, leaves img null and
        // produces a 404.
        if( key.equals( re.getKey() ) ) img = re.getImage();
      }
    }
    if( img == null ) {
      response.sendError( HttpServletResponse.SC_NOT_FOUND );
      return;
    }
    response.setContentType( "image/png" );
    response.setHeader( "Cache-Control", "no-cache" );
    // The cast holds for the full render because printDesignToImage returns a BufferedImage.
    ImageIO.write( (RenderedImage)img, "png", response.getOutputStream() );
  }

  private static float getZoom( WIMap wiMap ) {
    float zoom = Function.parseFloat( wiMap.get("zoom") );
    // Any value not above zero falls back to 1.
    return zoom > 0 ? zoom : 1f;
  }

  private static String jsString( String s ) {
    // Backslashes are escaped first so the escapes added later are not doubled; CR is dropped, LF
    // becomes \n, and < becomes \x3c so the text cannot close the enclosing script tag.
    s = StringA.change( s, "\\", "\\\\" );
    s = StringA.change( s, "'", "\\'" );
    s = StringA.change( s, "\r", "" );
    s = StringA.change( s, "\n", "\\n" );
    s = StringA.change( s, "<", "\\x3c" );
    return s;
  }
}
