/*
 * Helper routines for a web report designer built on JasperReports. They compile JRXML files to
 * .jasper files while capturing the compiler output, walk a design's bands to key and title every
 * element, map band names to bands and back, and clamp element positions to the column and band.
 * getWIMap assembles the per-request variable map from request parameters, session attributes and
 * project data. It resolves the report file inside the report definition directory and stores the
 * map in a thread-local that getThreadWIMap returns later on the same thread. All members are
 * static; the shared state is the Random used for generated element keys and that per-thread map.
 */
package br.com.prisara.modules.report;

import br.com.prisara.modules.report.devel.CvsFunction;
import br.com.prisara.modules.report.devel.DevelFunction;
import br.com.prisara.modules.report.devel.Directory;
import br.com.prisara.modules.report.html.Select;
import br.com.prisara.modules.report.templates.DefaultTemplate;
import br.com.prisara.modules.report.templates.ReportTemplate;
import br.com.webinside.runtime.component.Project;
import br.com.webinside.runtime.core.Constants;
import br.com.webinside.runtime.core.Context;
import br.com.webinside.runtime.core.ExecuteParams;
import br.com.webinside.runtime.exception.SessionTimeoutException;
import br.com.webinside.runtime.integration.IntFunction;
import br.com.webinside.runtime.report.ReportFunction;
import br.com.webinside.runtime.util.Function;
import br.com.webinside.runtime.util.StringA;
import br.com.webinside.runtime.util.WIMap;
import br.com.webinside.runtime.util.WISession;
import br.com.webinside.runtime.xml.Inputter;

import bsh.EvalError;
import bsh.Interpreter;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.naming.Binding;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRBox;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.base.JRBaseBox;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignElementGroup;
import net.sf.jasperreports.engine.design.JRDesignEllipse;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignRectangle;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JRDesignTextElement;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;

import org.jdom.Document;

/**
 * Utility functions for JRXML handling
 */
public final class Util extends ReportFunction {

	/**
	 * Shared generator for the "element_" keys that setKeys gives to elements without a key.
	 */
	public static final Random random = new Random();

	/**
	 * Private so the class is only used through its static members.
	 */
	private Util() {
	
	}

    /**
     * Holds the WIMap built by getWIMap for the current thread; it stays set until setThreadWIMap
     * is called again on that thread.
     */
    private static ThreadLocal threadWIMap = new ThreadLocal();


    /**
     * Compile XML design to JASPER file (one at a time: System.out and System.err
     * are swapped for the capture, under the lock verifyDesign also takes)
     * @param xmlFile
     * @return the captured compiler output
     */
    public static synchronized String compile(String xmlFile) {
        // Target .jasper path derived from the JRXML path by the inherited helper.
        String jasperFile = getJasperFilePath(xmlFile);

        // Forces the Xerces SAX parser for the compile; setProperty returns the previous driver so
        // it can be put back afterwards.
        String oldSaxDriver =
            System.setProperty(
                "org.xml.sax.driver",
                "org.apache.xerces.parsers.SAXParser");
        // The original streams are kept so they can be restored once compiler messages have been
        // captured.
        PrintStream sysOut = System.out;
        PrintStream sysErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both streams go to the same buffer, so the returned text interleaves standard output,
        // error output and the message of any exception.
        System.setOut(new PrintStream(out));
        System.setErr(new PrintStream(out));

        try {
            // Checked before compiling: only a .jasper file that did not exist yet is added to
            // CVS, so recompiling an existing file does not add it again.
            boolean putInCvs = !new File(jasperFile).exists();
            JasperCompileManager.compileReportToFile(xmlFile, jasperFile);
            // CVS registration applies only to files under a path containing /WI-CVS/.
            if (putInCvs && jasperFile.indexOf("/WI-CVS/") != -1) {
                new CvsFunction().add(jasperFile);
            }
        } catch (Exception e) {
            // compilation error, reported in the captured output
            System.out.println(e.getMessage());
        }
        // Restores the console streams before returning, so later output from other code is no
        // longer captured.
        System.setOut(sysOut);
        System.setErr(sysErr);

        // The previous SAX driver is only restored when one was set before the call.
        if (oldSaxDriver != null) {
            System.setProperty("org.xml.sax.driver", oldSaxDriver);
        }
        // An empty string means the compiler printed nothing and no exception message was
        // recorded.
        return out.toString();
    }
	
	/**
	 * Retrieve all elements in the design into a Map, with their keys as key 
	 * and the design element object as value
	 * @param design the report design
	 * @return a map
	 */
	public static Map getElementsMap(JRReport design) {
		// Only the direct children of each band; nested element groups are expanded by setKeys.
		List elements = getElementsList(design);
		Map elementsMap = new HashMap();
		
		// With setKey true, generated keys are written back into the elements, so the design
		// itself changes and later calls find the same keys.
		setKeys(elements, 0, elementsMap, true); 
		
		return elementsMap;
	}

	/**
	 * Retrieve all report elements from the design
	 * @param design
	 * @return
	 */
	public static List getElementsList(JRReport design) {
		// The list follows the band order of getBands and can hold nulls for bands the design
		// lacks.
		List bands = getBands(design); 
		List elements = new ArrayList(); 
		for (int i=0; i < bands.size(); i++) {
		    JRBand band = (JRBand) bands.get(i);
		    // Missing bands are skipped, so a design with only a detail band yields only the
		    // detail children.
		    if (band != null) {
				elements.addAll(band.getChildren());
		    }	
		}
		return elements;
	}

	/**
	 * Retrieve all report bands from the design as a list.
	 * @param design
	 * @return bands as list
	 */
	protected static List getBands(JRReport design) {
		// Bands are added in layout order: title, background, page header, column header, group
		// headers, detail, group footers, column footer, page footer, last page footer, summary.
		List bands = new ArrayList();
		bands.add(design.getTitle());
		bands.add(design.getBackground());
		bands.add(design.getPageHeader());
		bands.add(design.getColumnHeader());
		
		// Group headers come in the groups' array order; the footers below use the same order.
		JRGroup[] groups = design.getGroups();
		for (int i=0; groups != null && i < groups.length; i++) {
		    bands.add(groups[i].getGroupHeader());
		}
		bands.add(design.getDetail());
		for (int i=0; groups != null && i < groups.length; i++) {
		    bands.add(groups[i].getGroupFooter());
		}
		bands.add(design.getColumnFooter());
		bands.add(design.getPageFooter());
		bands.add(design.getLastPageFooter());
		bands.add(design.getSummary());
		
		return bands;
	}
	
	/**
	 * Set unique keys for each design element in a list of Jasper design elements 
	 * @param elements list of Jasper design elements
	 * @param key first key to set
	 * @return the final key suffix after the iteration
	 */
	public static int setKeys(List elements, int key, Map elMap, boolean setKey) {
		// Walks a possibly nested element list; the key argument only counts elements and is not
		// used to build the keys themselves.
		for (int i=0; i < elements.size(); i++) {
		    if (elements.get(i) instanceof JRDesignElement) {
				JRDesignElement element = (JRDesignElement) elements.get(i);
			    DecimalFormat df = (DecimalFormat) NumberFormat.getCurrencyInstance();
			    df.applyPattern("000");
			    // An element's existing key is kept; only null or empty keys get a random one.
			    String myKey = element.getKey();
			    if (myKey == null || myKey.equals("")) {
			        // define a random key
			        myKey = "element_"+random.nextInt(Integer.MAX_VALUE);
			    }
			    
			    // When setKey is false, a generated key is used only in the map and not stored, so
			    // a second call produces different keys for the same elements.
			    if (setKey == true)
			        element.setKey(myKey);

			    // Each element produces two map entries: its key mapped to the element and key +
			    // ".title" mapped to a display title.
			    elMap.put(myKey, element);
			    // The number is the position within the current list, so elements inside a group
			    // are numbered again from 1.
			    elMap.put(myKey+".title", (i+1) +". "+getTitle(element));
			    // Example: two elements plus a group holding three elements, starting from 0,
			    // return 5.
			    key++;
			    
			} else if (elements.get(i) instanceof JRDesignElementGroup) {
			    // Groups contribute no entry of their own; their children are keyed recursively
			    // and the running count continues.
			    JRDesignElementGroup element = (JRDesignElementGroup) elements.get(i);
			    key = setKeys(element.getChildren(), key, elMap, setKey);
			}
		}
		// Returns the starting count plus the number of design elements visited at every level.
		return key; 
	}
	
	/**
	 * Create and get a title to show in the Inspector tree-view for each element 
	 */
	private static String getTitle(JRDesignElement element) {
		// Builds titles such as "Linha (X 10, Y 5, H 1, W 200)"; a type not listed gets only the
		// bounds part.
		StringBuffer title = new StringBuffer();
		
		// Text field and static text are tested before JRDesignTextElement because they are
		// subclasses of it, so the more specific label wins.
		if (element instanceof JRDesignLine) {
		    title.append("Linha");
		} else if (element instanceof JRDesignTextField) {
		    title.append("Campo de texto");
		} else if (element instanceof JRDesignStaticText) {
		    title.append("Texto est\u00e1tico");
		} else if (element instanceof JRDesignTextElement) {
		    title.append("Texto");
		} else if (element instanceof JRDesignEllipse) {
		    title.append("Elipse");
		} else if (element instanceof JRDesignImage) {
		    title.append("Imagem");
		} else if (element instanceof JRDesignRectangle) {
		    title.append("Ret\u00e2ngulo");
		} else if (element instanceof JRDesignSubreport) {
		    title.append("Sub relat\u00f3rio");
		}
		title.append(" (X ").append(element.getX());
		title.append(", Y ").append(element.getY());
		title.append(", H ").append(element.getHeight());
		title.append(", W ").append(element.getWidth());
		title.append(")");
		
		return title.toString();
	}
	
	/**
	 * Retrieve an HTML color from a Color object
	 * @param color
	 * @return
	 */
	public static String getRGB(Color color) {
	    // Null colors are shown as black.
	    String value = "#000000";

	    if (color != null) {
	        // Color.getRGB packs alpha into the top byte; for opaque red 0xFFFF0000 the hex string
	        // "ffff0000" loses its first two digits and becomes "#FF0000".
	        value = Integer.toHexString(color.getRGB());
	        value = "#" + value.substring(2).toUpperCase();
	    }
	
		return value;
	}
	
	/**
	 * Create a Color object from a String
	 * @param color
	 * @return
	 */
	public static Color decodeColor(String color) {
	    // Black is the fallback for null or unparsable input: "#00FF00" gives green, while "green"
	    // stays black because Color.decode only reads numbers.
	    Color ret = Color.BLACK;
	    try {
	        ret = Color.decode(color);
	    } catch(Exception e) { }
	    
	    return ret;
	}

    /**
     * Builds the WIMap for one request and leaves it in the thread-local; the session attributes
     * prefixed "bld-" carry project and report state between requests.
     */
    public static WIMap getWIMap(HttpServletRequest request)
        throws ServletException {

        // An expired session stops the request with a ServletException that wraps a
        // SessionTimeoutException.
        WISession session = new WISession(request);
        if (!session.isValid()) {
            throw new ServletException(new SessionTimeoutException("Session expired"));
        }
        ServletContext servletContext = request.getSession().getServletContext();

        // Request parameters are copied first, so the values set below from the session override
        // parameters of the same name.
        WIMap wiMap = new WIMap(true); // always clear list for new request!

        // from request...
        Enumeration en = request.getParameterNames();
        // The nprj parameter selects the project; it is remembered in the session as bld-prj.
        String projId = null;
        while (en.hasMoreElements()) {
            String elem = en.nextElement().toString();
            String value = request.getParameter(elem);
            if (elem.equals("nprj")) {
                projId = value;
            }
            wiMap.put(elem, value);
        }

        // always add/reset user to get the correct names
        wiMap.put("user", (String) session.getAttribute("reportUser"));

        // A cvsUser given in the request replaces the stored one; otherwise the stored one is
        // restored into the map.
        if (wiMap.containsKey("cvsUser")) {
            session.setAttribute("cvsUser", wiMap.get("cvsUser"));
        } else {
            wiMap.put("cvsUser", (String) session.getAttribute("cvsUser"));
        }

        // Without nprj, the last project from the session is used, and an empty id selects the
        // principal project.
        if (projId == null) {
            projId = (String) session.getAttribute("bld-prj");
            if (projId == null) {
                projId = ""; // this is ok, for principal project when run on WI
            }
        } else {
            session.setAttribute("bld-prj", projId);
        }

        Map wiProjMap = null;
        // try to get map object from other context if it has one
        ServletContext sc = servletContext.getContext("/" + projId);
        // A map stored by the project's context under the request token takes precedence over
        // building the variables here; finding one also clears the remembered report file so it is
        // resolved again.
        if (sc != null) {
            try {
                Object obj = sc.getAttribute(wiMap.get("token"));
                if (obj != null) {
                    wiProjMap = (Map) obj;
                    session.removeAttribute("bld-reportFileName");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // try to get map object from other context if it has one
        ServletContext wisc = servletContext.getContext("/wi5");
        // The /wi5 context is checked after the project context, so when both hold a map under the
        // token, the /wi5 one wins.
        if (wisc != null) {
            try {
                Object obj = wisc.getAttribute(wiMap.get("token"));
                if (obj != null) {
                    wiProjMap = (Map) obj;
                    session.removeAttribute("bld-reportFileName");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Opening a report explicitly discards the remembered report file so the new
        // reportFileName is resolved below.
        if (wiMap.containsKey("reportFileName")
            && wiMap.get("do").equals("open")) {
            session.removeAttribute("bld-reportFileName");
        }

        // Variables come either from the other context's map or from building the project
        // environment, never from both.
        if (wiProjMap != null) {
            wiMap.putAll(wiProjMap);
        } else {
            // The parameter slots used here are those expected by Context.populateWI.
            ExecuteParams wiParams = new ExecuteParams();
            wiParams.setParameter(1, request);
            Project project = new Project(projId);
            String projPath = Directory.prjPath(project, "");

            // if project if not principal, try to preserve its definition
            if (!project.getId().equals("")) {
                // Read project.xml definition file
                String xml = "/WEB-INF/definitions/project.xml";
                // For a non-principal project the definition in project.xml under its path is
                // loaded; if the file cannot be read, the bare project from its id is kept.
                Document doc = new Inputter().input(new File(projPath, xml));
                if (doc != null) {
                    project = new Project(projId, doc.getRootElement());
                }
            }
            project.setCvsUser(wiMap.get("cvsUser"));

            wiParams.setParameter(10, project);
            wiParams.setParameter(7, session);

            // Constants, the project's init parameters and the runtime variables are added in this
            // order, so later steps can overwrite earlier keys.
            Constants.populate(sc, wiMap);
            IntFunction.loadInitParams(wiMap, project);
            
            new Context(wiParams).populateWI(wiMap);
            // Falls back to the directory computed from the project when populateWI left
            // wi.proj.path empty.
            if (wiMap.get("wi.proj.path").equals("")) {
                wiMap.put("wi.proj.path", projPath);
            }
        }

        String reportPath = getReportDir(wiMap, servletContext);
        wiMap.put("wi.report.path", reportPath);

        // A report file remembered in the session wins over the request parameter until one of the
        // clearing steps above removes it.
        String reportFileName =
            (String) session.getAttribute("bld-reportFileName");
        // The requested name is resolved relative to the report definition directory and stored as
        // an absolute path.
        if (null == reportFileName) {
            reportFileName = wiMap.get("reportFileName");
            if (!"".equals(reportFileName)) {
                String reportDefDir = getReportDefDir(wiMap, servletContext);
                File reportFile = new File(reportDefDir, reportFileName);
                // Names that lead outside that directory, such as "../x.jrxml", are turned into an
                // empty string and not remembered.
                if (isInsideDir(new File(reportDefDir, ""), reportFile)) {
                    reportFileName = reportFile.getAbsolutePath();
                    session.setAttribute("bld-reportFileName", reportFileName);
                } else {
                    reportFileName = "";
                }
            }
        }
        // The absolute path is also the key into the servlet context's designs map, which supplies
        // the loaded design object.
        wiMap.put("bld-reportFileName", reportFileName);
        Map designs = (Map) servletContext.getAttribute("designs");
        if (designs != null) {
            wiMap.putObj("bld-design", designs.get(reportFileName));
        }

        // parse database aliases if parameter is set.
        if (wiMap.containsKey("wi.databasealiases")) {
            // Database aliases from the request are stored in the session; later requests without
            // them get the stored value back.
            session.setAttribute(
                "wi.databasealiases",
                wiMap.getObj("wi.databasealiases"));
        } else if (session.getAttribute("wi.databasealiases") != null) {
            wiMap.putObj(
                "wi.databasealiases",
                session.getAttribute("wi.databasealiases"));
        }

        // A zoom that parses to a nonzero number is remembered; otherwise the stored zoom is used,
        // or "1" when none exists.
        if (Function.parseFloat(wiMap.get("zoom")) != 0.0f) {
            session.setAttribute("zoom", wiMap.get("zoom"));
        } else {
            String z = (String) session.getAttribute("zoom");
            if (null == z) {
                z = "1";
            }
            wiMap.put("zoom", z);
        }

        // From here on getThreadWIMap on this thread returns this map.
        setThreadWIMap(wiMap);

        return wiMap;
    }

    /**
     * Tells whether file is dir itself or lies below it, after both paths are made canonical.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            // Canonical paths resolve ".." segments and symbolic links, so "defs/../../x" is
            // compared by where it really points.
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator keeps "/a/bc" from counting as inside "/a/b".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }

    /**
     * Pairs printed elements with design elements by position: the element at index i is linked to
     * the design entry stored under the string key of i.
     */
    public static Map linkDesignToPage(List printElements, Map designElements) {
        Map map = new HashMap();

        for (int i = 0; i < printElements.size(); i++) {
            Object objPrint = printElements.get(i);
            // A missing key gives a null value for that printed element.
            Object objDesign = designElements.get(i + "");
            map.put(objPrint, objDesign);
        }

        return map;
    }

	/**
	 * Standard band names match case-insensitively and a missing band is created and attached
	 * before it is returned, so callers can add elements to it.
	 */
	protected static JRBand getBand(JasperDesign design, String bandName) {
		if (bandName.equalsIgnoreCase("background")) {
			if (design.getBackground() == null) {
				design.setBackground(new JRDesignBand());
			}
			return design.getBackground();
		} else if (bandName.equalsIgnoreCase("title")) {
			if (design.getTitle() == null) {
				design.setTitle(new JRDesignBand());
			}
			return design.getTitle();
		} else if (bandName.equalsIgnoreCase("detail")) {
			if (design.getDetail() == null) {
				design.setDetail(new JRDesignBand());
			}
			return design.getDetail();
		} else if (bandName.equalsIgnoreCase("summary")) {
			if (design.getSummary() == null) {
				design.setSummary(new JRDesignBand());
			}
			return design.getSummary();
			
		} else if (bandName.equalsIgnoreCase("pageHeader")) {
			if (design.getPageHeader() == null) {
				design.setPageHeader(new JRDesignBand());
			}
			return design.getPageHeader();
			
		} else if (bandName.equalsIgnoreCase("pageFooter")) {
			if (design.getPageFooter() == null) {
				design.setPageFooter(new JRDesignBand());
			}
			return design.getPageFooter();
			
		} else if (bandName.equalsIgnoreCase("lastPageFooter")) {
			if (design.getLastPageFooter() == null) {
				design.setLastPageFooter(new JRDesignBand());
			}
			return design.getLastPageFooter();
			
		} else if (bandName.equalsIgnoreCase("columnHeader")) {
			if (design.getColumnHeader() == null) {
				design.setColumnHeader(new JRDesignBand());
			}
			return design.getColumnHeader();
			
		} else if (bandName.equalsIgnoreCase("columnFooter")) {
			if (design.getColumnFooter() == null) {
				design.setColumnFooter(new JRDesignBand());
			}
			return design.getColumnFooter();

			// groups
		} else if (bandName.endsWith("_GroupHeader")) {
		    // The group name is taken from the part before the last underscore, so
		    // "orders_GroupHeader" looks up the group "orders".
		    String groupName = StringA.mid(bandName, 0, bandName.lastIndexOf("_")-1);
		    // Unlike the footer branch, a missing group header is not created; null is returned
		    // instead.
		    JRGroup group = (JRGroup) design.getGroupsMap().get(groupName);
		    if (group != null)
		        return group.getGroupHeader();
		    
		} else if (bandName.endsWith("_GroupFooter")) {
            String groupName = StringA.mid(bandName, 0, bandName.lastIndexOf("_")-1);
			JRDesignGroup group = (JRDesignGroup) design.getGroupsMap().get(groupName);
            if (group != null) {
                // A missing footer of an existing group is created on demand.
                if (group.getGroupFooter() == null) {
                    group.setGroupFooter(new JRDesignBand());
                }
                return group.getGroupFooter();
            }
		}

		// Unknown band names and unknown groups give null.
		return null;
	}

	/**
	 * Inverse of getBand: yields the name that getBand and setBand accept for a band of this
	 * design.
	 */
	protected static String getBandName(JasperDesign design, JRBand band) {
		String ret = "";
		// A null band gives an empty name.
		if (band == null)
			return ret;

		// Bands are compared with equals in a fixed order, so the first standard band that matches
		// decides the name.
		if (band.equals(design.getBackground())) {
			ret = "background";
		} else if (band.equals(design.getTitle())) {
			ret = "title";
		} else if (band.equals(design.getDetail())) {
			ret = "detail";
		} else if (band.equals(design.getSummary())) {
			ret = "summary";
		} else if (band.equals(design.getPageHeader())) {
			ret = "pageHeader";
		} else if (band.equals(design.getPageFooter())) {
			ret = "pageFooter";
		} else if (band.equals(design.getLastPageFooter())) {
			ret = "lastPageFooter";
		} else if (band.equals(design.getColumnHeader())) {
			ret = "columnHeader";
		} else if (band.equals(design.getColumnFooter())) {
			ret = "columnFooter";

		} else {
			// groups
			JRGroup[] groups = design.getGroups();
			// The loop does not stop at a match, so if several groups share the band the last one
			// found names it.
			for (int i=0; i < groups.length; i++) {
			    if (band.equals(groups[i].getGroupHeader())) {
			        ret = groups[i].getName()+"_GroupHeader";
			    } else if (band.equals(groups[i].getGroupFooter())) {
			        ret = groups[i].getName()+"_GroupFooter";
			    }
			}
			
		}
		
		return ret;
	}

	/**
	 * Replaces a band by name using the same names as getBand; unknown names and unknown groups
	 * change nothing.
	 */
	protected static void setBand(JasperDesign design, String bandName, JRBand band) {
		if (bandName.equalsIgnoreCase("background")) {
			design.setBackground(band);
		} else if (bandName.equalsIgnoreCase("title")) {
			design.setTitle(band);
		} else if (bandName.equalsIgnoreCase("detail")) {
			design.setDetail(band);
		} else if (bandName.equalsIgnoreCase("summary")) {
			design.setSummary(band);
			
		} else if (bandName.equalsIgnoreCase("pageHeader")) {
			design.setPageHeader(band);
			
		} else if (bandName.equalsIgnoreCase("pageFooter")) {
			design.setPageFooter(band);
			
		} else if (bandName.equalsIgnoreCase("lastPageFooter")) {
			design.setLastPageFooter(band);
			
		} else if (bandName.equalsIgnoreCase("columnHeader")) {
			design.setColumnHeader(band);
			
		} else if (bandName.equalsIgnoreCase("columnFooter")) {
			design.setColumnFooter(band);

			// groups
		} else if (bandName.endsWith("_GroupHeader")) {
		    // Group names are taken from the part before the last underscore, as in getBand.
		    String groupName = StringA.mid(bandName, 0, bandName.lastIndexOf("_")-1);
		    JRDesignGroup group = (JRDesignGroup) design.getGroupsMap().get(groupName);
		    if (group != null)
		        group.setGroupHeader(band);
		    
		} else if (bandName.endsWith("_GroupFooter")) {
            String groupName = StringA.mid(bandName, 0, bandName.lastIndexOf("_")-1);
			JRDesignGroup group = (JRDesignGroup) design.getGroupsMap().get(groupName);
            if (group != null)
                group.setGroupFooter(band);
		}
		
	}

	/**
	 * Instantiates the template class named by the design's reportTemplate parameter, using its
	 * constructor that takes a JasperDesign.
	 */
	public static ReportTemplate getTemplate(JasperDesign design) {
		ReportTemplate template = null;
		String templateClassName = "br.com.prisara.modules.report.templates.DefaultTemplate";
		
		 // The default value expression holds the class name as a quoted literal, for example
		 // "\"a.b.MyTemplate\"".
		 JRParameter p = (JRParameter) design.getParametersMap().get("reportTemplate");
		if (p != null) {
			templateClassName = p.getDefaultValueExpression().getText();
		}
		
		try {
			// Strips the first and last character to remove the quotes of the literal.
			templateClassName = templateClassName.substring(1,templateClassName.length()-1);
			Class[] params = new Class[1];
			params[0] = JasperDesign.class;
			Constructor c = Class.forName(templateClassName).getConstructor(params);
			Object[] args = new Object[1];
			args[0] = design;
			template = (ReportTemplate) c.newInstance(args);
		} catch(Exception e) {
			// Any failure in stripping, loading, finding the constructor or creating the object
			// falls back to DefaultTemplate for this design.
			template = new DefaultTemplate(design);
		}
		
		return template;
	}

	/**
	 * Provide a Select box object in HTML with options filled with the fonts available in the environment. 
	 * @return
	 */
	public static Select getFontsSelect(String name, String selected) {
	    // One option per font family installed in the local graphics environment; the one matching
	    // selected, ignoring case, is marked selected.
	    Select ret = new Select();
		ret.setName(name);
		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String envfonts[] = gEnv.getAvailableFontFamilyNames();
		for (int i = 0; i < envfonts.length; i++) {
	    	ret.addOption(envfonts[i], envfonts[i].equalsIgnoreCase(selected));
		}
	    		    
		return ret;
	}

	/**
	 * Loads the named page from the given directory through this class's loader and renders it
	 * with the variables of wiMap into out.
	 */
	public static void producer(Writer out, WIMap wiMap, String pageName, String dir) {
		String content = Directory.getContent(pageName, Util.class.getClassLoader(), dir);
		DevelFunction.makeHTML(wiMap, out, new StringReader(content));
	}
	
	/**
	 * Produces one option tag per JNDI data source, in the sorted order of getDataSources, with
	 * the name as both value and label.
	 */
	public static String getDataSourcesCombo() {
		StringBuffer combo = new StringBuffer();
		String[] dataSources = getDataSources();
		for (int i=0; i < dataSources.length; i++) {
			combo.append("<option value='").append(dataSources[i]).append("'>").append(dataSources[i]);
		}
		return combo.toString();
	}
	
	
    /**
     * Deep copy by serializing into memory and reading the bytes back; the object graph must be
     * serializable.
     */
    protected static Object clone(Object toClone) {
        Object ret = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(toClone);
            byte[] ser = baos.toByteArray();
            ret = new ObjectInputStream(new ByteArrayInputStream(ser)).readObject();
        } catch(Exception e) {
        }
        // Any failure in writing or reading gives null instead of an exception.
        return ret;
    }

    /**
     * Retrieve a {@link JRBox} object from within undefine-type elements 
     * @param element
     * @return
     */
    public static JRBox getBox(JRDesignElement element) {
        // Returns the border box of text and image elements; other element types give null.
        JRBox box = null;
        if (element instanceof JRDesignTextElement) {
            box = ((JRDesignTextElement)element).getBox();
            // A missing box is created and attached to the element, so changes the caller makes to
            // the returned box become part of the design.
            if (box == null) {
                box = new JRBaseBox();
                ((JRDesignTextElement)element).setBox(box);
            }
        } else if (element instanceof JRDesignImage) {
            box = ((JRDesignImage)element).getBox();
            if (box == null) {
                box = new JRBaseBox();
                ((JRDesignImage)element).setBox(box);
            }
		}
	    return box;
    }
    
    /**
     * Draws the design at zoom 1 and writes it as reportDir/<report name>.png, replacing an
     * existing file of that name.
     */
    public static void makePreview(JRReport report, String reportDir) throws IOException  {
       
        DesignViewer viewer = new DesignViewer(report);
        viewer.setZoom(1f);
        Image img = viewer.printDesignToImage();

        // write PNG image
        String fileName = reportDir + "/" + report.getName() + ".png";
        // Failures to open or write the file reach the caller as IOException.
        FileOutputStream out = new FileOutputStream(fileName);
        ImageIO.write((RenderedImage) img, "png", out);
        out.close();
    }

	/**
	 * Utilities to evaluate Java code in text, with scriptlets.
	 */
    public static String evaluateText(String text, Map m) {
		// Replaces every $P{key} with the map value as a quoted string literal and evaluates the
		// result as a BeanShell expression.
		String ret = text;
		// Example: with a mapped to "1", the text $P{a} + "x" becomes "1" + "x" and evaluates to
		// "1x".
		for (int i=ret.indexOf("$P{"),j; i > -1; i=ret.indexOf("$P{", j)) {
			j = ret.indexOf("}", i);
			// Without a closing brace the placeholder is taken to run to the end of the text.
			if (j == -1)
				j = ret.length() - 1;
				
			// A key missing from the map becomes an empty string literal.
			String key = ret.substring(i+3, j);
			String value = (String) m.get(key);
			if (value == null)
				value = "";

			value = "\"" + value + "\"";
			
			// The search resumes after the inserted value, so "$P{" inside a substituted value is
			// not expanded again.
			ret = ret.substring(0, i) + value + ret.substring(j+1);
			// continue searching after the inserted value
			j = i + value.length();
		}
		
		Interpreter inter = new Interpreter();
		try {
			// When evaluation fails, the stack trace is printed and the text with substitutions is
			// returned unevaluated.
			ret = (String) inter.eval(ret);
		} catch (EvalError e) {
            e.printStackTrace();
		}
	
		
		return ret;
	}

    /**
     * Returns the map last stored for the current thread, or null if none was stored on it.
     */
    public static WIMap getThreadWIMap() {
        return (WIMap) threadWIMap.get();
    }

    /**
     * Set element position in the design, with limits.
     * @param design
     * @param ele
     * @param bounds
     */
    public static void setElementPosition(JasperDesign design, JRDesignElement ele, Rectangle bounds) {
        // Width and height are kept as given; only the position is moved into range.
        int x = bounds.x;
        int y = bounds.y;
        int w = bounds.width;
        int h = bounds.height;

        // X limits for 0 and column width
        if (x + w > design.getColumnWidth()) {
            // Example: column width 500, x 480 and width 50 give x 450; an element wider than the
            // column ends at x 0.
            x = design.getColumnWidth() - w;
        }
        if (x < 0) {
            x = 0;
        }

        // Y limit for 0 and band height
        int maxY = ((JRDesignBand) ele.getElementGroup()).getHeight();
        // The element must sit directly in a band, whose height bounds y the same way the column
        // width bounds x.
        if (y + h > maxY) {
            y = maxY - h;
        }
        if (y < 0) {
            y = 0;
        }

        // Bounds are applied only after both axes have been clamped.
        ele.setX(x);
        ele.setY(y);
        ele.setWidth(w);
        ele.setHeight(h);
    }
    
    /**
     * Returns the default expression text of the reportDB parameter, or an empty string when the
     * parameter or its expression is absent.
     */
    public static String getDatabaseParameter(JasperDesign design) {
        JRParameter p = (JRParameter) design.getParametersMap().get("reportDB");
        if (p == null) {
            return "";
        }
        JRExpression dbParamExp = p.getDefaultValueExpression();
        String ret = getExpressionText(dbParamExp);
        
        return ret;
    }
    
    /**
     * Walks java:comp/env and returns the full JNDI names of data sources in sorted order.
     */
    public static String[] getDataSources() {
	    List dataSources = new ArrayList();
	    try {
	        javax.naming.Context ctx = new InitialContext();
	        NamingEnumeration en = ctx.listBindings("java:comp/env");
	        // Names are collected while walking, so a naming error keeps those found before it and
	        // only prints a stack trace.
	        getDataSourceRecursive(dataSources, en, "java:comp/env/");
	    } catch (Exception e) {
	        e.printStackTrace(System.err);
	        // nao criar nada
	    }
	    
	    Collections.sort(dataSources);
	    return (String[]) dataSources.toArray(new String[dataSources.size()]);
	}

    /**
     * Adds each binding that is a DataSource, or a Reference of class javax.sql.DataSource, and
     * descends into subcontexts with the prefix extended by the binding name.
     */
    private static void getDataSourceRecursive(List dataSources, NamingEnumeration en, String prefix)
            throws NamingException {
        while (en.hasMore()) {
            Object obj = null;
            Binding binding = null;

            try {
                // A binding that cannot be read leaves obj null, so it matches no branch below and
                // is skipped.
                binding = (Binding) en.next();
                obj = binding.getObject();
            } catch (Exception e) {
                // do nothing
            }

            if (obj instanceof DataSource) {
                dataSources.add(prefix + binding.getName());

            } else if (obj instanceof Reference) {
                Reference ref = (Reference) obj;

                // References are counted by their class name without being resolved.
                if (ref.getClassName().equals("javax.sql.DataSource")) {
                    dataSources.add(prefix + binding.getName());
                }
            } else// subcontext
            {
                if (obj instanceof javax.naming.Context) {
                    javax.naming.Context subContext =
                        (javax.naming.Context) obj;

                    NamingEnumeration ne = subContext.listBindings("");
                    // Example: a source "ds" in subcontext "jdbc" is recorded as
                    // java:comp/env/jdbc/ds.
                    getDataSourceRecursive(dataSources, ne, prefix + binding.getName() + "/");
                }
            }
        }
    }

	/**
	 * A null expression gives an empty string, so callers need no null check.
	 */
	public static String getExpressionText(JRExpression expression) {
		if (expression == null)
			return "";
		
		return expression.getText();
	}

	/**
	 * Maps each parameter name to the raw text of its default expression, quotes included;
	 * parameters without a default are left out.
	 */
	public static Map getParametersMap(JRParameter[] params) {
		Map m = new HashMap();
		for (int i=0; i < params.length; i++) {
			String key = params[i].getName();
			JRExpression exp = params[i].getDefaultValueExpression();
			if (exp != null) {
				String value = exp.getText();
				m.put(key, value);
			}
		}
		
		return m;
	}

	/**
	 * Points the JasperReports compiler's class path at the bundled jar and the application's
	 * classes directory, and its temporary directory at /reports/.
	 */
	public static void setSystemProperties(ServletContext context) {
		// Both paths are resolved to real file system paths and joined with the platform path
		// separator.
		System.setProperty("jasper.reports.compile.class.path", context.getRealPath("/WEB-INF/lib/jasperreports-1.0.3.jar") + System.getProperty("path.separator") + context.getRealPath("/WEB-INF/classes/"));
		System.setProperty("jasper.reports.compile.temp", context.getRealPath("/reports/"));
	}

	/**
	 * Stores the map for the current thread only; other threads keep their own value.
	 */
	public static void setThreadWIMap(WIMap m) {
	    threadWIMap.set(m);
	}
	
  	/**
  	 * Uses the current project id and CVS user from the map to locate the report definition
  	 * directory.
  	 */
  	public static String getReportDefDir(WIMap wiMap, ServletContext sc) {
	    String projId = wiMap.get("wi.proj.id");
	    String cvsUser = wiMap.get("cvsUser");
	    
	    return getReportDefDir(projId, cvsUser, sc);
	}

}
