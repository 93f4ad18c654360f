/*
 * Builds the HTML properties pages of a web editor for JasperReports designs, for the whole
 * report, a band, a group, a single element, or a popup for one font, parameter, field, variable
 * or subreport parameter. showProperties is the entry point: it reads the request values element,
 * popType and key from wiMap and picks the matching show method. Each show method appends titles,
 * inputs, selects and text areas to the inherited propPage, mostly through small builders that
 * return Select or TextArea objects. Element pages first store the chosen element in the inherited
 * element field, and the get...Properties helpers read it from there. Scripts and buttons go into
 * wiMap, and the page is then rendered with wiMap through DevelFunction.makeHTML, so every wiMap
 * entry must be set before that last call. showBorders is a separate entry point that fills wiMap
 * with box values and renders a border template instead of propPage.
 */
package br.com.prisara.modules.report;

import br.com.prisara.modules.report.devel.DevelFunction;
import br.com.prisara.modules.report.html.Input;
import br.com.prisara.modules.report.html.Select;
import br.com.prisara.modules.report.html.TextArea;
import br.com.webinside.runtime.util.StringA;
import br.com.webinside.runtime.util.WIMap;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRAlignment;
import net.sf.jasperreports.engine.JRAnchor;
import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRBox;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRElementGroup;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRFont;
import net.sf.jasperreports.engine.JRGraphicElement;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRHyperlink;
import net.sf.jasperreports.engine.JRImage;
import net.sf.jasperreports.engine.JRLine;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JRReportFont;
import net.sf.jasperreports.engine.JRTextElement;
import net.sf.jasperreports.engine.JRVariable;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignElementGroup;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignFont;
import net.sf.jasperreports.engine.design.JRDesignGraphicElement;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignRectangle;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignSubreport;
import net.sf.jasperreports.engine.design.JRDesignSubreportParameter;
import net.sf.jasperreports.engine.design.JRDesignTextElement;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JRVerifier;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * Shows the properties of the several design and data source objects used in report
 * configuration.<p>
 * All information about current properties look at WIMap wiMap field.
 */
public class ShowProperties extends CoreProperties {

	/**
	 * Constructor.
	 * @param design The report design.
	 * @param wiMap The inServiceMap reference.
	 * @param out The responseWriter reference.
	 * @param baseDir The report dir.
	 * @param cLoader The class loader to use in this Servlet.
	 */
	protected ShowProperties(JasperDesign design, WIMap wiMap, PrintWriter out, String baseDir, ClassLoader cLoader) {
		// The design, wiMap, out and baseDir fields used throughout this class, as well as
		// propPage and element, are not declared here; they come from CoreProperties, which
		// receives these arguments.
		super(design, wiMap,out ,baseDir,cLoader);
	}

    /**
     * Shows the properties page of the current element, band or popup object.
     */
    protected void showProperties(boolean show) {
    	// A map from element keys to design elements is built from the design, but only the
    	// element_ branch below reads it.
    	Map elements = Util.getElementsMap(design);
    	// When show is false, the page is built without verification, without the error display
    	// and without the preview refresh added further down.
    	if (show) verifyDesign(); //puts design warnings and errors in wiMap

    	String sElement = wiMap.get("element");
    	String popType = wiMap.get("popType");
    	// A popup type takes precedence. An empty element is defaulted to report only outside
    	// popups, so a popup request with no element matches none of the band branches below and
    	// shows just the popup page.
    	if (popType.equals("reportFonts")) showFontProperties(); //font properties
    	else if (popType.equals("reportParameters")) showParameterProperties(); //parameter properties
  		else if (popType.equals("subReportParameters")) showSubParamProperties(); //subparameter properties
  		else if (popType.equals("reportFields")) showFieldProperties(); //field properties
      	else if (popType.equals("reportVars")) showVariableProperties(); //variable properties
      	else {  //not a popup
      		if (sElement.equals(""))  sElement = "report";
      		// The element value doubles as the form field name used by the generated save and
      		// remove scripts; the value report also adds do relatório to the removal prompt.
      		includeJS(sElement);
      	}

		// Names are tested in order: element keys by the element_ prefix, fixed band names
		// case-insensitively, and group bands by the _GroupHeader and _GroupFooter suffixes. A
		// value that matches nothing adds no properties. Example: Cliente_GroupFooter reaches
		// showFooterGroupProperties.
		if (sElement.startsWith("element_")) { //elements
			// If the requested key is not in the map, the key held in oldElement is tried instead.
			element = (JRDesignElement) elements.get(sElement);
			if (element == null) element = (JRDesignElement) elements.get(wiMap.get("oldElement"));
			// When neither key resolves, the method returns before buttons and HTML are produced,
			// so nothing at all is written to out.
			if (element == null) return;
			// showElementProperties and all its helpers read the inherited element field set just
			// above, so that assignment must come before this call.
			showElementProperties();  //elements properties
		}
		else if (sElement.equalsIgnoreCase("report")) showReportProperties(); //report properties
		else if (sElement.equalsIgnoreCase("title"))  //title properties
			showBandProperties(design.getTitle(),"Título do relatório", false);
		else if (sElement.equalsIgnoreCase("background")) //background properties
			showBandProperties(design.getBackground(),"Fundo do relatório", false);
		else if (sElement.equalsIgnoreCase("detail"))	 //detail properties
			showBandProperties(design.getDetail(),"Detalhes do relatório", true);
		else if (sElement.equalsIgnoreCase("summary"))  //summary properties
			showBandProperties(design.getSummary(),"Sumário do relatório", false);
		else if (sElement.endsWith("_GroupHeader")) showHeaderGroupProperties(sElement);  //group header
		else if (sElement.endsWith("_GroupFooter")) showFooterGroupProperties(sElement);  //group footer
		else if (sElement.equalsIgnoreCase("pageHeader"))  //page header properties
			showBandProperties(design.getPageHeader(), "Cabeçalho da página", false);
		else if (sElement.equalsIgnoreCase("pageFooter"))  //page footer properties
			showBandProperties(design.getPageFooter(), "Rodapé da página", false);
		else if (sElement.equalsIgnoreCase("columnHeader"))  //column header properties
			showBandProperties(design.getColumnHeader(), "Cabeçalho da coluna", false);
		else if (sElement.equalsIgnoreCase("columnFooter"))  //column footer properties
			showBandProperties(design.getColumnFooter(), "Rodapé da coluna", false);
		else if (sElement.equalsIgnoreCase("lastPageFooter"))  //last page footer properties
			showBandProperties(design.getLastPageFooter(), "Rodapé da última página", false);

		// Only when show is set: design errors are displayed, and a statement that reloads the
		// report viewer frame at the current element is appended to whatever afterInit script is
		// already in wiMap.
		if (show) {
			showErrors();   //shows design errors and warnings
	  	  	// Field popups, and submissions carrying rpt.makeNow, run in a separate window, so the
	  	  	// viewer frame is reached through opener.parent instead of parent.
	  	  	StringBuffer init = new StringBuffer(wiMap.get("afterInit"));  //after init script
	  	  	//refresh report preview
	  	  	if (!popType.equals("reportFields") && (!wiMap.containsKey("rpt.makeNow")))
				init.append("if (parent && parent.frames['WIReportViewer']) parent.frames['WIReportViewer'].location='ReportViewer?element=");
			else init.append("if (opener.parent && opener.parent.frames['WIReportViewer']) opener.parent.frames['WIReportViewer'].location='ReportViewer?element=");
	  	  	// The element name is jsString-escaped because it closes a single-quoted JavaScript
	  	  	// string. Example: element title yields ...location='ReportViewer?element=title';
	  	  	init.append(jsString(sElement)).append("';\n");
	  	  	wiMap.put("afterInit", init.toString());  //after init script
		}
		// The current element goes back as a hidden field, so the submitted form carries the
		// element it was built for.
		propPage.addHidden("element",sElement);  //current element

		// makeButtons and the steps above only write into wiMap, and makeHTML renders the page
		// with wiMap, so every entry it needs must be in place before the next line.
		makeButtons();  //makes the buttons
 	  	DevelFunction.makeHTML(wiMap,out,new StringReader(propPage.getHtml()));
    }

    /**
     * Do the report verification and put errors and warnings in wiMap
     */
    private void verifyDesign() {
      synchronized (Util.class) {  //System.out is global (Util.compile swaps it too): one swap at a time
        // Anything written to System.out while the verifier runs is captured in a byte buffer and
        // stored as the warning text, so the original stream is kept here for restoring.
        PrintStream sysOut = System.out;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(); //warning messages
            System.setOut(new PrintStream(baos));
    		List errors = (ArrayList) JRVerifier.verifyDesign(design);  //verify the design
            // System.out is restored right after the call, and again in finally, so the buffer
            // stops receiving output before wiMap is touched.
            System.setOut(sysOut);
            if (baos.size() > 0) wiMap.put("warning",baos.toString());  //put warnings in template
			if (errors.size() > 0) {
			    // The header and each error are followed by a backslash and an n as two literal
			    // characters, not by a real line break; an empty error list adds no errors entry.
			    StringBuffer err = new StringBuffer("Erros encontrados:\\n\\n");
				for (int i=0;i<errors.size();i++) err.append(errors.get(i)).append("\\n");
				wiMap.put("errors",err.toString());  //put errors in template
			}
        } catch (Exception e) {
        }
        finally {
            // Runs on every path, including when verification throws; in that case the errors
            // entry is not added.
            System.setOut(sysOut);
        }
      }
    } //end of verifyDesign method

    /**
     * Shows properties of the group footer with name equals to sElement.
     * @param sElement
     */
    private void showFooterGroupProperties(String sElement) {
        // Group bands are keyed as the group name plus _GroupFooter. The name is cut from sElement
        // with StringA.mid, bounded by the last underscore, so underscores inside the group name
        // itself are kept.
        String groupName = StringA.mid(sElement,0,sElement.lastIndexOf("_")-1);
		// A missing group still gets the title and the link to its header; only the band section
		// at the end is skipped.
		JRGroup group = (JRGroup) design.getGroupsMap().get(groupName);
        propPage.addTitle("Rodapé do grupo "+htmlEscape(groupName));
        propPage.addBreakTable();
		//Link to group header
		String key = groupName+"_GroupHeader";
		// The link reloads this page for the header band of the same group. The band key is
		// htmlEscape-d inside the href and jsString-escaped inside the showArea calls made on
		// hover and click.
		StringBuffer link = new StringBuffer();
		link.append("<a href='ReportProperties?element=").append(htmlEscape(key));
		link.append("' onmouseover=\"showArea('").append(jsString(key)).append("')\"");
		link.append(" onmouseout='setCursorOff()'");
		link.append(" onclick=\"showArea('").append(jsString(key)).append("',true)\"");
		link.append(">").append("[Cabeçalho]&rarr;").append("</a>");
		PropertyElement prop = new PropertyElement();
		prop.setLabel(link.toString());
		prop.setHint("Mostra as propriedades do cabeçalho do grupo");
        propPage.addProperty(prop);
		propPage.addBreakTable();
		// A null title makes showBandProperties add no title of its own, so the footer title set
		// above stays the only one.
		if (group != null) showBandProperties(group.getGroupFooter(),null, false);
    }

    /**
     * Shows the header properties of the group specified.
     * @param sElement
     */
    private void showHeaderGroupProperties(String sElement) {
        propPage.addTitle("Propriedades do grupo");
        // Same name cutting as for footers: the group name is taken from sElement up to its last
        // underscore.
        String groupName = StringA.mid(sElement,0,sElement.lastIndexOf("_")-1);
        propPage.addBreakTable();
        //Link to group footer
        String key = groupName+"_GroupFooter";
        // Mirror of the footer page: the link opens the footer band of the same group, with the
        // key escaped for HTML and JavaScript in the same way.
        StringBuffer link = new StringBuffer();
        link.append("<a href='ReportProperties?element=").append(htmlEscape(key));
        link.append("' onmouseover=\"showArea('").append(jsString(key)).append("')\"");
        link.append(" onmouseout='setCursorOff()'");
        link.append(" onclick=\"showArea('").append(jsString(key)).append("',true)\"");
        link.append(">").append("[Rodapé]&rarr;").append("</a>");
        PropertyElement prop = new PropertyElement();
        prop.setLabel(link.toString());
        prop.setHint("Mostra as propriedades do rodapé do grupo");
        propPage.addProperty(prop);
        propPage.addBreakTable();
        //group properties
        JRGroup group = showGroupProperties(groupName);
        // showGroupProperties returns null for an unknown group without adding anything, so the
        // page then holds only the title and the footer link. Header bands allow inserting a new
        // group; footers do not.
        if (group != null) showBandProperties(group.getGroupHeader(),"Cabeçalho",true);
    }

    /**
     * Puts the buttons html in wiMap according to the context
     * (popup, fields popup, etc.)
     */
    private void makeButtons() {
    	StringBuffer buttons = new StringBuffer();  //buttons sample cell
		// Outside popups, the buttons come from the utirep32.html template rendered with wiMap.
		// Field popups get two buttons, one to add as field and one to add as group. Any other
		// popup type stores an empty string, replacing a previous buttons value.
		if (!wiMap.containsKey("popType")) {  //not a popup
			StringWriter sw = new StringWriter();
	   	  	Util.producer(sw,wiMap,"utirep32.html", baseDir);
	 	  	buttons.append( sw.toString());
		}
		else if (wiMap.get("popType").equals("reportFields")) { //field button
	   	  	buttons.append("<td width='22' class='noBorder' id='btnNewField' ");
	   	  	buttons.append("style='border-left:solid 1px #DDDDDD'><a href=\"");
	   	  	buttons.append("javascript:newField()\" class=\"btn\" ");
	   	  	buttons.append("title='Acrescenta como campo'>+<b>F</b></a></td>");
	   	  	buttons.append("<td width='22' class='noBorder' id='btnNewGroup'><a ");
	   	  	buttons.append("href=\"javascript:newGroup()\" class=\"btn\" ");
	   	  	buttons.append("title='Acrescenta como grupo'>+<b>G</b></a></td>");
		}
		wiMap.put("buttons", buttons.toString());
	}
    /**
     * Make the properties page for the subreport parameters
     */
    private void showSubParamProperties() {
    	// The key arrives as a subreport key and a parameter name joined by a colon, the form
    	// built by the parameter list in getSubreportProperties. Example: sub1:P1 gives subReport
    	// sub1 and key P1.
    	String key = wiMap.get("key");
		String subReport = StringA.piece(key, ":", 1); //subreport key
		key = StringA.piece(key, ":", 2);              //parameters key
		Map elements = Util.getElementsMap(design);
    	JRDesignSubreport sub = (JRDesignSubreport) elements.get(subReport); //subreport
        // A name not in the subreport's map, such as the *newParameter* entry of that list, yields
        // a blank parameter, so the form opens empty.
        JRDesignSubreportParameter parameter = (JRDesignSubreportParameter) sub.getParametersMap().get(key);
        if (parameter == null)  parameter = new JRDesignSubreportParameter();
        propPage.addHidden("popType","subReportParameters");  //popup type
        // Unlike the other popups, the hidden key keeps the full compound value from the request,
        // so the submitted form still names both the subreport and the parameter.
        propPage.addHidden("key", wiMap.get("key"));          //popup key
        propPage.addTitle("Propriedades de parâmetro");
        //properties
        String prefix = "rpt.";
        propPage.addInputElement(prefix+"name",parameter.getName(),"Nome",null,true);
        // rpt.name is the field whose value the generated save script copies into the opener's
        // parameter list.
        includeJS(prefix+"name");
        // The expression area gets 8 rows, against 2 in the other popups.
        TextArea ta = getExpressionTextarea(parameter.getExpression(),prefix+"expression",8);
        propPage.addTextArea("Expressão",null,ta);
    }
    /**
     * Make the properties page for the report fonts
     */
    private void showFontProperties() {
        String key = wiMap.get("key");
		// Fonts are looked up by name in the design's font map. An unknown key, such as *newFont*,
		// gives a fresh font, so the form opens blank.
		JRDesignReportFont font = (JRDesignReportFont) design.getFontsMap().get(key);
        if (font == null) font = new JRDesignReportFont();
        propPage.addHidden("popType","reportFonts");  //popup type
        // The hidden key is taken from the font object rather than from the request, so it
        // reflects the font actually shown.
        propPage.addHidden("key", font.getName());  //popup key
        getFontProperties(font);  //font properties
        // getFontProperties adds the rpt.reportFontName input for report fonts, and that is the
        // field named here for the save script.
        includeJS("rpt.reportFontName");  //add the necessary javascript
    }
    /**
     * Make the properties page for the report parameters
     */
    private void showParameterProperties() {
        String key = wiMap.get("key");
        JRDesignParameter parameter = (JRDesignParameter) design.getParametersMap().get(key);
        // An unknown key, such as *newParameter* from the report page list, gives a new parameter
        // whose default values fill the form.
        if (parameter == null)	parameter = new JRDesignParameter();
        propPage.addHidden("popType","reportParameters");    //popup type
        propPage.addHidden("key", parameter.getName());  //popup key
        propPage.addTitle("Propriedades de parâmetro"); //Parameter properties
        //properties
        String prefix = "rpt.";
        propPage.addInputElement(prefix+"name",parameter.getName(),"Nome",null,true);

		// The default value expression is shown in a 2-row text area built by
		// getExpressionTextarea.
		TextArea ta = getExpressionTextarea(parameter.getDefaultValueExpression(),prefix+"default",2);
		propPage.addTextArea("<a>Default</a>","Expressão que define o valor default do parâmetro" ,ta);
   		propPage.addInputElement(prefix+"description",parameter.getDescription(),"Descrição",null);
   		propPage.addInputElement(prefix+"valueClass",parameter.getValueClass().getName(),"Classe", "Indica qual a classe do valor do parâmetro",true);
  		// The prompting checkbox starts from the parameter's current isForPrompting flag.
  		propPage.addCheckbox(prefix+"isForPrompt","Solicitar", "Indica se o parâmetro será solicitado quando não informado",parameter.isForPrompting());

        includeJS(prefix+"name");  //add the necessary javascript
    }
    /**
     * Make the properties page for the report fields
     */
    private void showFieldProperties() {
        String key = wiMap.get("key");
        JRDesignField field = (JRDesignField) design.getFieldsMap().get(key);
        // Fields are looked up by name; an unknown key, such as *newField*, gives a blank field.
        if (field == null) field = new JRDesignField();
        propPage.addTitle("Propriedades de campo");
        //properties
        String prefix = "rpt.";
        propPage.addHidden("popType","reportFields"); //popup type
        propPage.addHidden("key",field.getName());  //popup key
		propPage.addInputElement(prefix+"name",field.getName(),"Nome",null,true);
   		propPage.addInputElement(prefix+"description",field.getDescription(),"Descrição",null);
 		Select fieldClass = new Select();
        fieldClass.setName(prefix+"valueClass");
        // When the field has no value class, String is marked. A class that is not in the list
        // below leaves no option marked.
        String className = "java.lang.String";
        if (field.getValueClass() != null)	className = field.getValueClass().getName();
        fieldClass.addOption("Object",		  "java.lang.Object",    className.equals("java.lang.Object"));
        fieldClass.addOption("Boolean",		  "java.lang.Boolean",   className.equals("java.lang.Boolean"));
        fieldClass.addOption("Byte",		  "java.lang.Byte",      className.equals("java.lang.Byte"));
        fieldClass.addOption("Date",		  "java.util.Date",      className.equals("java.util.Date"));
        fieldClass.addOption("Timestamp",	  "java.sql.Timestamp",  className.equals("java.sql.Timestamp"));
        fieldClass.addOption("Time",			  "java.sql.Time",       className.equals("java.sql.Time"));
        fieldClass.addOption("Double",		  "java.lang.Double",    className.equals("java.lang.Double"));
        fieldClass.addOption("Float",		  "java.lang.Float",     className.equals("java.lang.Float"));
        fieldClass.addOption("Integer",		  "java.lang.Integer",   className.equals("java.lang.Integer"));
        fieldClass.addOption("InputStream", "java.io.InputStream", className.equals("java.io.InputStream"));
        fieldClass.addOption("Long",		  "java.lang.Long",      className.equals("java.lang.Long"));
        fieldClass.addOption("Short",		  "java.lang.Short",     className.equals("java.lang.Short"));
        fieldClass.addOption("BigDecimal",	  "java.math.BigDecimal",className.equals("java.math.BigDecimal"));
        fieldClass.addOption("String",		  "java.lang.String",    className.equals("java.lang.String"));
        propPage.addSelect("Classe",
        			"Indica a classe do valor do campo",fieldClass);
        // rpt.makeNow is checked on the next submission: showProperties then sends the viewer
        // refresh through opener.parent. The label, band and function inputs below go with it.
        propPage.addCheckbox("rpt.makeNow","Gerar agregação", "Indica que ao clicar em Salvar será criada uma variável com o nome informado. A nova variável será inserida na faixa escolhida e sua tela de propriedades será mostrada" ,false);
        // Marks the footer band of a group named Detalhe if such a group exists; otherwise no band
        // is marked.
        Select bandsSel = getBandsSelect("Detalhe_GroupFooter");
        bandsSel.setSize("");
		propPage.addInputElement("rpt.label","","Descrição","Descrição a ser colocada ao lado da variável na faixa escolhida");
		propPage.addSelect("Faixa","Indica a faixa onde será exibida a agregação", bandsSel);
		// Sum is marked as the default aggregate function.
		Select calc = getFunctionsSelect(JRVariable.CALCULATION_SUM);
		calc.setName(prefix+"calculation");
		propPage.addSelect("Função",null,calc);
        includeJS(prefix+"name");  //add the necessary javascript
    }

    /**
     * Make the Variable properties page
     */
    private void showVariableProperties() {
		String key = wiMap.get("key");
        JRDesignVariable var = (JRDesignVariable) design.getVariablesMap().get(key);
        // Variables are looked up by name; an unknown key, such as *newVar*, gives a new variable.
        if (var == null)  var = new JRDesignVariable();
        propPage.addTitle("Propriedades de variável");
        String prefix = "rpt.";
        propPage.addHidden("popType","reportVars");  //popup type
        propPage.addHidden("key",var.getName());  	 //popup key
		propPage.addInputElement(prefix+"name",var.getName(),"Nome",null,true);
		propPage.addInputElement(prefix+"class",var.getValueClass().getName(),"Classe","Indica a classe do valor da variável",true);
		// Option values are posted as the reset type. The current type is marked by comparing
		// getResetType with the JRVariable reset constants.
		Select reset = new Select();reset.setName(prefix+"resetType");
		reset.addOption("Nenhum", "5", var.getResetType()==JRVariable.RESET_TYPE_NONE);
		reset.addOption("Relatório",	"1", var.getResetType()==JRVariable.RESET_TYPE_REPORT);
		reset.addOption("Página",	"2", var.getResetType()==JRVariable.RESET_TYPE_PAGE);
		reset.addOption("Coluna",	"3",var.getResetType()==JRVariable.RESET_TYPE_COLUMN);
		reset.addOption("Grupo",	"4", var.getResetType()==JRVariable.RESET_TYPE_GROUP);
		propPage.addSelect("Escopo","Indica o escopo da variável", reset);
		// With no reset group, the empty name marks no group in the list.
		String resetGroup = "";
		if (var.getResetGroup() != null) resetGroup = var.getResetGroup().getName();
		Select groups = getGroupsSelect(resetGroup);groups.setName(prefix+"resetGroup");
		propPage.addSelect("Grupo","Indica qual o grupo se o escopo for do tipo Grupo",groups);
		Select calc = getFunctionsSelect(var.getCalculation());
		calc.setName(prefix+"calculation");
		propPage.addSelect("Função",null,calc);
		TextArea ta = getExpressionTextarea(var.getExpression(),prefix+"expression",2);
		// The expression editor links read the class name typed in rpt.class at click time, so the
		// editor follows the current class input rather than the stored class.
		propPage.addTextArea(getExpressionLinkRef("Expressão",prefix+"expression",prefix+"class"),null,ta);
		ta = getExpressionTextarea(var.getInitialValueExpression(),prefix+"initialExpression",2);
		propPage.addTextArea(getExpressionLinkRef("Expressão inicial",prefix+"initialExpression",prefix+"class"),null,ta);
        includeJS(prefix+"name");  //add the necessary javascript
	}

    /**
     * Adds the necessary javascript to the properties page.
     * @param keyElementName The keyElement name.
     */
    private void includeJS(String keyElementName) {
		// popType and key are jsString-escaped because both are pasted into single-quoted
		// JavaScript strings below.
		String type = jsString(wiMap.get("popType"));   //type of object being edited
		String key = jsString(wiMap.get("key"));        //key of object being edited
		StringBuffer init = new StringBuffer();
		// remove() is written only for objects that already exist; keys starting with *new mark
		// one not yet saved. It drops the matching option from the opener's select named rpt. plus
		// the popType, locating it with keyCombo when nothing is selected, then submits this form
		// with do set to remove.
		if ((!key.startsWith("*new") && (keyElementName != null))) {
			init.append("\n<script type='text/javascript'>");
			init.append("\nfunction remove(){");
			init.append("\n  if(!confirm('Confirma a exclusão");
			// Only the report page adds do relatório to the confirmation text.
			if (keyElementName.equals("report")) init.append(" do relatório");
			init.append("?')) return;");
			init.append("\n  if(opener && opener.document.forms[0] && ");
			init.append("opener.document.forms[0]['rpt.").append(type).append("']) {");
			init.append("\n    sel = opener.document.forms[0]['rpt.").append(type).append("'];");
			init.append("\n    if (sel.selectedIndex==-1) keyCombo(sel,'").append(key).append("');");
			init.append("\n    sel.options[sel.selectedIndex]=null;");
			init.append("\n  }");
			init.append("\n  frm=document.forms[0]; frm['do'].value='remove';");
			init.append("frm.submit()");
			init.append("\n //setTimeout('self.close()',100);");
			init.append("\n}");
		} else init.append("\n<script type='text/javascript'>");
		// save() is always written. When a key field name is given, it first mirrors the change in
		// the opener's list before submitting.
		init.append("\nfunction save(){");
		if (keyElementName != null) {
			init.append("\n  if(opener && opener.document.forms[0] && ");
			init.append("opener.document.forms[0]['rpt.").append(type).append("']) {");
			init.append("\n    sel = opener.document.forms[0]['rpt.").append(type).append("'];");
			// For an existing object, the opener's option is located, by keyCombo if none is
			// selected, and renamed to the key field's value, or appended if it cannot be found.
			// New objects, whose key starts with *new or contains :*new in the subreport compound
			// form, are always appended.
			if (!key.startsWith("*new") && (key.indexOf(":*new") == -1)) {
		   		init.append("\n    if (sel.selectedIndex==-1) keyCombo(sel,'").append(key).append("');");
			    init.append("\n    if (sel.selectedIndex==-1) ");
			    init.append("opener.appendOption('rpt.").append(type);
			    init.append("',document.forms[0]['").append(keyElementName);
			    init.append("'].value);");
			    init.append("\n    else {var opt = sel.options[");
			    init.append("sel.selectedIndex]");
			    init.append("\n      opt.value= document.forms[0]['");
			    init.append(keyElementName).append("'].value;");
			    init.append("\n      opt.text= opt.value;}");
			}
			else {
				init.append("\n    opener.appendOption('rpt.").append(type);
			    init.append("',document.forms[0]['").append(keyElementName);
			    init.append("'].value);");
			}
			init.append("\n  }");
		}
		// Popups close themselves 100 ms after submitting; with an empty popType the page stays
		// open. Example: popType reportFields with key *newField* gets no remove(), and save()
		// appends the rpt.name value to the opener's rpt.reportFields, submits and closes.
		init.append("\n  document.forms[0].submit()");
		if (!type.equals("")) init.append("\n setTimeout('self.close()',100);");
		init.append("\n}");
		init.append("\n</script>");
		// The finished script is handed to propPage as the page's body init.
		propPage.setBodyInit(init.toString());
	}
    /**
     * Shows the JRElement properties.
     */
    private void showElementProperties() {
        // pos is the element's 1-based place among the children of its own group, shown as
        // Seqüência. Example: the third child gets 3.
        int pos = element.getElementGroup().getChildren().indexOf(element)+1;
        propPage.addTitle("Propriedades");    //Properties
        // Element groups can nest, so parent groups are followed until a band is reached; each
        // element is expected to sit inside a band.
        JRElementGroup group = element.getElementGroup();
        while (!(group instanceof JRDesignBand)) group = group.getElementGroup();  //get the band
        JRDesignBand band = (JRDesignBand) group;
        int bandHeigth = band.getHeight();
        // Band height and column width go out as hidden fields next to the x, y, width and height
        // inputs below.
        propPage.addHidden("rpt.bandHeight",bandHeigth+"");    //bandHeight
        propPage.addHidden("rpt.bandWidth",design.getColumnWidth()+"");    //bandWidth
        propPage.addInputElement("rpt.seq",pos+"","Seqüência","Seqüência do elemento na faixa. Quanto mais alta, mais acima de outros elementos.");
        // Each colour row pairs a swatch div, whose click opens colorWindow for the field, with a
        // text input whose onchange repaints the swatch. Both start from Util.getRGB of the
        // current colour.
        String color = Util.getRGB(element.getBackcolor());  //backcolor
        String label = "<table border='0' cellpadding='0' width='100%' cellspacing='0'>" +
        		"<tr><td class='noBorder'>Cor de fundo</td><td width='14'><div id='bgSample' " +
        		"onclick='colorWindow(\"rpt.Backcolor\")' style='border:solid 1px black; " +
        		"height:16px; width:14px; background-color:"+color+"; cursor:hand; cursor:pointer'></div></td></tr></table>";
        Input input = new Input();
        input.setName("rpt.Backcolor");
        input.setComplement("onchange='document.getElementById(\"bgSample\").style.backgroundColor=this.value'");
        input.setValue(color);
        PropertyElement  prop = new PropertyElement();
        prop.setWiElement(input);
        prop.setLabel(label);
        propPage.addProperty(prop);

        color = Util.getRGB(element.getForecolor());  //forecolor
        label = "<table border='0' cellpadding='0' width='100%' cellspacing='0'>" +
        	"<tr><td class='noBorder'>Cor de frente</td><td width='14'><div id='fgSample' " +
        	"onclick='colorWindow(\"rpt.Forecolor\")' style='border:solid 1px black; " +
        	"height:16px; width:14px; background-color:"+color+"; cursor:hand; cursor:pointer'></div></td></tr></table>";
        input = new Input();
        input.setName("rpt.Forecolor");
        input.setComplement("onchange='document.getElementById(\"fgSample\").style.backgroundColor=this.value'");
        input.setValue(color);
        prop = new PropertyElement();
        prop.setWiElement(input);
        prop.setLabel(label);
        propPage.addProperty(prop);
        //(name, value, label, hint)
        propPage.addInputElement("rpt.x",element.getX()+"","X",null);                 //X
        // Position and size are shown as plain numbers converted to strings.
        propPage.addInputElement("rpt.y",element.getY()+"","Y",null);                 //Y
        propPage.addInputElement("rpt.height",element.getHeight()+"","Altura",null);  //Height
        propPage.addInputElement("rpt.width",element.getWidth()+"","Largura",null);   //Width

        // The current position type is marked by comparing it with the JRElement position
        // constants.
        byte position = element.getPositionType();
        Select elPosition = new Select();elPosition.setName("rpt.positionType");
        elPosition.addOption("Flutuante",		"1",position == JRElement.POSITION_TYPE_FLOAT);
        elPosition.addOption("Fixo acima",	"2",position == JRElement.POSITION_TYPE_FIX_RELATIVE_TO_TOP);
        elPosition.addOption("Fixo abaixo",	"3",position == JRElement.POSITION_TYPE_FIX_RELATIVE_TO_BOTTOM);
        propPage.addSelect("Posição", "Indica a posição do elemento na faixa",elPosition);

        element.isPrintInFirstWholeBand();
   		propPage.addCheckbox("rpt.mode","Transparente", null, element.getMode()==JRElement.MODE_TRANSPARENT);
    	propPage.addCheckbox("rpt.repeateadValues","Repetir valores", "Indica se haverá repetição de valores iguais", element.isPrintRepeatedValues());
		String msg = "Indica se o espaço ocupado pelo elemento deve ser removido caso ele não venha a ser mostrado" ;
		propPage.addCheckbox("rpt.removeBlank","Remover espaço", msg, element.isRemoveLineWhenBlank());
		// The bands list marks the band that holds the element, as named by getBandName.
		Select bands = getBandsSelect(getBandName());bands.setSize("");
		propPage.addSelect("Faixa", "Faixa onde está inserido o elemento", bands);
        Select stretch = new Select();stretch.setName("rpt.stretch");
		stretch.addOption("Sem ajuste",          "0", JRElement.STRETCH_TYPE_NO_STRETCH == element.getStretchType());
		stretch.addOption("Pela altura da faixa","2", JRElement.STRETCH_TYPE_RELATIVE_TO_BAND_HEIGHT == element.getStretchType());
		stretch.addOption("Pelo maior objeto",  "1", JRElement.STRETCH_TYPE_RELATIVE_TO_TALLEST_OBJECT == element.getStretchType());
		propPage.addSelect("Auto-ajuste",	null, stretch);

		// getProperties adds the type-specific sections, then the border and link sections, so
		// they sit between the common layout fields and the Mostrar quando section.
		getProperties();  //Complete properties
		propPage.addTitle("Mostrar quando");

        msg = "Repete o elemento quando a sessão onde ele estiver ultrapassar o limite de uma coluna ou página" ;
        propPage.addCheckbox("rpt.detailOverflows","Ultrapassar", msg, element.isPrintWhenDetailOverflows());

        // With no print-when group, the empty name marks no group in the list.
        String groupChange = "";
		if (element.getPrintWhenGroupChanges() != null)
			groupChange = element.getPrintWhenGroupChanges().getName();
		Select elGroups = getGroupsSelect(groupChange);elGroups.setName("rpt.groupChanges");
		propPage.addSelect("Mudar o grupo","Elemento será mostrado apenas quando houver mudança no valor do grupo indicado", elGroups);

		// A missing print-when expression shows as an empty text area. The editor link opens it
		// with Boolean as the class.
		String express = "";
		if (element.getPrintWhenExpression() != null)
			express = element.getPrintWhenExpression().getText();
		TextArea condition = new TextArea();
		condition.setName("rpt.condition");
		condition.setRows("3");
		condition.setAtrribute("wrap","off");
		condition.setText(express);
		propPage.addTextArea(getExpressionLink("Condição","rpt.condition",Boolean.class),
				"Elemento será mostrado apenas quando a expressão for verdadeira",condition);
    }
    /**
     * Shows the properties of the entire report including: sessions, query,
	 * datasources, parameters, fields, variables and configurations.
     */
    private void showReportProperties() {
    	// The bands list is built with nothing marked and serves as a navigator: double-clicking
    	// an option calls openProperties with its value.
    	propPage.addTitle("Faixas");
    	PropertyElement  prop = new PropertyElement();
        Select bandsSel = getBandsSelect(null);
        prop.setLabel(bandsSel.toString());
        propPage.addProperty(prop);
        //Query
        String db =  Util.getDatabaseParameter(design);
        // Double quotes are stripped from the database parameter because it is placed inside a
        // double-quoted JavaScript argument in the icon's onclick. An empty value hides this SQL
        // icon and the field wizard icon further down.
        db = StringA.change(db, "\"", "");
        StringBuffer title = new StringBuffer("Query&nbsp;");
        if (!db.equals("")) {
        	title.append("<img src='images/icons/wisql.gif'");
        	title.append(" style='cursor:pointer; cursor:hand'");
        	title.append(" onclick='wiSQL(\"").append(db).append("\", event)");
        	title.append("'>");
        }
        propPage.addTitle(title.toString());
        TextArea ta = new TextArea();
        ta.setRows("4");
        ta.setName("rpt.query");
        ta.setAtrribute("wrap","off");
        // A design without a query shows an empty text area.
        String query = (design.getQuery() != null? design.getQuery().getText() : "" );
        ta.setText(query);
        propPage.addTextArea("Expressão",null,ta);
      	propPage.addTitle("Fontes");
    	prop = new PropertyElement();
   		// The fonts list starts with a *newFont* entry. Clicking any option opens the font popup
   		// with that option's value as the key.
   		Select wiSel = getReportFontSelect("reportFonts",null, true);
   		wiSel.setSize("5");
   		wiSel.setComplement(wiSel.getComplement() +" onclick='openPop(\"reportFonts\",this.value,315)'");
    	prop.setLabel(wiSel.toString());
    	propPage.addProperty(prop);

    	propPage.addTitle("Parâmetros");
    	// Parameters are listed in name order through a TreeSet, after a *newParameter* entry;
    	// null entries and system-defined parameters are left out.
    	wiSel = new Select();wiSel.setName("rpt.reportParameters");prop = new PropertyElement();
    	wiSel.setSize("5");wiSel.setComplement("altWidth='100%' onclick='openPop(\"reportParameters\",this.value,270)'");
    	wiSel.addOption("[Novo parâmetro]","*newParameter*",false);
        Map parametersMap = design.getParametersMap();
        Set keys = new TreeSet(parametersMap.keySet());
        Iterator i = keys.iterator();
        while (i.hasNext()) {
          	String key = (String) i.next();
          	JRDesignParameter parameter = (JRDesignParameter) parametersMap.get(key);
           	if (parameter == null || parameter.isSystemDefined()) continue;
          	wiSel.addOption(key,key,false);
        }
        prop.setLabel(wiSel.toString());
    	propPage.addProperty(prop);
    	title = new StringBuffer("Campos&nbsp;");
       if (!db.equals("")) {
        	title.append("<img src='images/icons/wisql.gif'");
        	title.append(" style='cursor:pointer; cursor:hand'");
        	title.append(" title='Gera os campos de acordo com a query.'");
        	title.append(" onclick='fieldWizard(event)'>");
       }
	   propPage.addTitle(title.toString());
	   wiSel = new Select();wiSel.setName("rpt.reportFields");prop = new PropertyElement();
	   wiSel.setSize("5");wiSel.setComplement("altWidth='100%' onclick='openPop(\"reportFields\",this.value,270)'");
	   wiSel.addOption("[Novo campo]","*newField*",false);
	   // Fields keep the design's declaration order, unlike parameters and variables, which are
	   // sorted.
	   JRField[] fields = design.getFields();
	   for (int i1=0;i1<fields.length;i1++) {
		  String key = fields[i1].getName();
		  wiSel.addOption(key,key,false);
	   }
	   prop.setLabel(wiSel.toString());
	   propPage.addProperty(prop);
	   propPage.addTitle("Variáveis");
	   wiSel = new Select();wiSel.setName("rpt.reportVars");prop = new PropertyElement();
	   wiSel.setSize("5");wiSel.setComplement("altWidth='100%' onclick='openPop(\"reportVars\",this.value,360)'");
	   wiSel.addOption("[Nova variável]","*newVar*",false);
	   // Variables are also sorted by name through a TreeSet, and system-defined ones are skipped.
	   Map varsMap = design.getVariablesMap();
       keys = new TreeSet(varsMap.keySet());
       i = keys.iterator();
	   while (i.hasNext()) {
	   		String key = (String) i.next();
	   		JRDesignVariable var = (JRDesignVariable) varsMap.get(key);
	   		if (var.isSystemDefined()) continue;
	   		wiSel.addOption(key,key,false);
	   }
	   prop.setLabel(wiSel.toString());
	   propPage.addProperty(prop);
	   propPage.addTitle("Propriedades do relatório"); //Report configuration
       propPage.addInputElement("rpt.name",design.getName(),"Nome",null);
   		propPage.addInputElement("rpt.columnCount",design.getColumnCount()+"","Colunas","Quantidade de columas do relatório");
        // Print order, orientation and no-data behaviour are each marked by comparing the design
        // value with the JRReport constants.
        Select select = new Select();select.setName("rpt.printOrder");
   		select.addOption("Vertical",	"1",design.getPrintOrder()== JRReport.PRINT_ORDER_VERTICAL);
   		select.addOption("Horizontal",	"2",design.getPrintOrder()== JRReport.PRINT_ORDER_HORIZONTAL);
		propPage.addSelect("Ordem de impressão","Indica a ordem de impressão do relatório",select);
   		propPage.addInputElement("rpt.pageWidth",design.getPageWidth()+"","Largura", "Largura da página");
   		propPage.addInputElement("rpt.pageHeight",design.getPageHeight()+"","Altura", "Altura da página");
		select = new Select();select.setName("rpt.orientation");
   		select.addOption("Retrato",		"1",design.getOrientation()== JRReport.ORIENTATION_PORTRAIT);
   		select.addOption("Paisagem",	"2",design.getOrientation()== JRReport.ORIENTATION_LANDSCAPE);
		propPage.addSelect("Orientação",null,select);
        select = new Select();select.setName("rpt.whenNoData");
   		select.addOption("Não gera páginas",	"1",design.getWhenNoDataType()== JRReport.WHEN_NO_DATA_TYPE_NO_PAGES);
   		select.addOption("Páginas em branco",	"2",design.getWhenNoDataType()== JRReport.WHEN_NO_DATA_TYPE_BLANK_PAGE);
   		select.addOption("Tudo menos detalhe",	"3",design.getWhenNoDataType()== JRReport.WHEN_NO_DATA_TYPE_ALL_SECTIONS_NO_DETAIL);
		propPage.addSelect("Nenhum dado","Indica o comportamento do relatório quando não houver dados a mostrar",select);
   		propPage.addInputElement("rpt.columnWidth",design.getColumnWidth()+"","Largura da coluna",null);
   		propPage.addInputElement("rpt.columnSpacing",design.getColumnSpacing()+"","Entre colunas","Espaçamento entre as colunas do relatório");
   		propPage.addInputElement("rpt.leftMargin",design.getLeftMargin()+"","Margem esquerda",null);
   		propPage.addInputElement("rpt.rightMargin",design.getRightMargin()+"","Margem direita",null);
   		propPage.addInputElement("rpt.topMargin",design.getTopMargin()+"","Margem superior",null);
   		propPage.addInputElement("rpt.bottomMargin",design.getBottomMargin()+"","Margem inferior",null);

		propPage.addCheckbox("rpt.isTitleNewPage","Página de título", "Indica se o título deve ser colocado em uma página separada", design.isTitleNewPage());
		propPage.addCheckbox("rpt.isSummaryNewPage","Página de sumário", "Indica se o sumário deve ser colocado em uma página separada", design.isSummaryNewPage());
		propPage.addCheckbox("rpt.isFloatColumnFooter","Rodapé de coluna flutuante", "", design.isFloatColumnFooter());

		propPage.addInputElement("rpt.scriptletClass",design.getScriptletClass(),"Classe de scriptlet","Classe usada para a customização de eventos no relatório");
		propPage.addInputElement("rpt.resourceBundle",design.getResourceBundle(),"Recurso i18n","Nome do arquivo de recursos de internacionalização");
		// The default font select starts with a blank option and marks the design's current
		// default report font.
		Select defFont = getReportFontSelect("defaultFont", design.getDefaultFont(), false);
		propPage.addSelect("Fonte padrão","Indica a fonte padrão a ser utilizada no relatório",defFont);
    }

    /**
    * Adds the band properties
    * @param band The band.
    * @param title The title (null to the parent title).
    * @param canInsertGroup Can insert a group.
    */
    private void showBandProperties(JRBand band, String title, boolean canInsertGroup) {
    	// A null title adds none; the group footer uses this, since it sets its own title.
    	if (title != null) propPage.addTitle(title);
		// A band the design does not have yet is shown with the values of a new empty band, and
		// showElements then lists nothing for it.
		if (band == null)	band = new JRDesignBand();
  		propPage.addInputElement("rpt.bandHeight",band.getHeight()+"","Altura",null);
        propPage.addCheckbox("rpt.isSplitAllowed","Quebra páginas", "Indica se haverá quebra de páginas nessa faixa do relatório"	,band.isSplitAllowed());

		// The print condition editor is opened with Boolean as the expression class.
		TextArea ta = getExpressionTextarea(band.getPrintWhenExpression(),"rpt.printWhenExpression",2);
        propPage.addTextArea(getExpressionLink("Condição","rpt.printWhenExpression",Boolean.class),
        		"Expressão que indica a condição para imprimir essa faixa do relatório",ta);

		propPage.addTitle("Elementos");

    	// Choosing an element type sets the do field to add and submits at once, so the selection
    	// itself acts as the command.
    	Select elements = new Select();elements.setComplement("onchange=\"this.form['do'].value='add'; this.form.submit()\"");
    	elements.setName("rpt.newElement");
    	elements.addOption("[Selecione...]", false);
    	elements.addOption("Linha","line",false);
    	elements.addOption("Retângulo","rectangle",false);
    	elements.addOption("Elipse","ellipse",false);
    	elements.addOption("Imagem","image",false);
    	elements.addOption("Sub-relatório","subreport",false);
    	elements.addOption("Texto","text",false);
    	elements.addOption("Campo","field",false);
       	// Group is offered only where canInsertGroup is true, which here means the detail band and
       	// group headers.
       	if (canInsertGroup) elements.addOption("Grupo","group",false);
    	propPage.addSelect("Novo elemento", null, elements);
    	propPage.addBreakTable();
        // The element links come last, after the break, each with its move arrows.
        showElements(band); //elements list
    }
    /**
     * Shows the group properties.
     * @param name The group name.
     * @return The group, or null if it doesn't exist.
     */
    private JRGroup showGroupProperties(String name) {
    	// Unknown names return null before anything is added, and the caller uses that to skip the
    	// header band.
    	JRGroup group = (JRGroup) design.getGroupsMap().get(name);
    	if (group == null) return null;
    	propPage.addInputElement("rpt.groupName",group.getName(),"Nome",null);
    	propPage.addCheckbox("rpt.groupInNewColumn","Nova coluna", "Indica se o grupo deve iniciar sempre em uma nova coluna" , group.isStartNewColumn());
		propPage.addCheckbox("rpt.groupInNewPage","Nova página", "Indica se o grupo deve iniciar sempre em uma nova página"	, group.isStartNewPage());
		propPage.addCheckbox("rpt.groupResetPageNumber","Reinicia páginas", "Indica se a numeração das página deve ser reiniciada ao mudar o grupo"	, group.isResetPageNumber());
		propPage.addCheckbox("rpt.groupReprintHeader","Reimprime cabeçalho", "Indica se o cabeçalho do grupo deve ser reimpresso a cada quebra de página"	, group.isReprintHeaderOnEachPage());
		propPage.addInputElement("rpt.groupMinHeight",group.getMinHeightToStartNewPage()+"","Sobra mínima","Indica qual a altura mínima restante na página para que o grupo seja iniciado na página seguinte");
		TextArea ta = getExpressionTextarea(group.getExpression(),"rpt.groupExpression",2);
        // String is passed to the expression editor while the group has no expression; otherwise
        // the expression's own value class is used.
        Class c = String.class;
    	if (group.getExpression() != null) c = group.getExpression().getValueClass();
		propPage.addTextArea(getExpressionLink("Expressão","rpt.groupExpression",c),
				"Expressão de agrupamento",ta);
		return group;
    }
    /**
     * Returns the band Select (bands + groups)
     * @return Returns the band Select (bands + groups)
     */
    private Select getBandsSelect(String selected) {
        // Options follow the vertical order of report sections: group headers in declaration order
        // come before Detalhes, and group footers in reverse order after it, so groups nest.
        // Example: groups A then B give A (cabeçalho), B (cabeçalho), Detalhes, B (rodapé), A
        // (rodapé). The option equal to selected is marked; null marks none.
        Select bandsSel = new Select();  //bands
        bandsSel.setName("rpt.bands");bandsSel.setSize("5");
        bandsSel.setComplement("altWidth='100%' ondblclick='openProperties(this.value)'");
        bandsSel.addOption("Fundo", "background", "background".equals(selected));
        bandsSel.addOption("Título","title", "title".equals(selected));
        bandsSel.addOption("Cabeçalho da página", "pageHeader", "pageHeader".equals(selected));
        bandsSel.addOption("Cabeçalho da coluna","columnHeader","columnHeader".equals(selected));
        JRGroup[] groups = design.getGroups();

        for (int i=0;i<groups.length;i++) {  //groups headers
        	String name = groups[i].getName();
    		bandsSel.addOption(name+" (cabeçalho)", name+"_GroupHeader",(name+"_GroupHeader").equals(selected));
    	 }
		bandsSel.addOption("Detalhes","detail","detail".equals(selected));
    	 for (int i=groups.length-1;i>-1;i--) {  //groups footers
			String name = groups[i].getName();
    		bandsSel.addOption(name+" (rodapé)", name+"_GroupFooter",(name+"_GroupFooter").equals(selected));
    	 }
    	 bandsSel.addOption("Rodapé da coluna","columnFooter","columnFooter".equals(selected));
    	 bandsSel.addOption("Rodapé da página","pageFooter","pageFooter".equals(selected));
    	 bandsSel.addOption("Rodapé da última página","lastPageFooter","lastPageFooter".equals(selected));
    	 bandsSel.addOption("Sumário","summary","summary".equals(selected));
    	return bandsSel;
    }
    /**
     * Returns the functions Select
     * @param selected The selected function.
     */
    private Select getFunctionsSelect(byte selected) {
		// No name is set here, so each caller names the select. The option whose JRVariable
		// calculation constant equals selected is marked.
		Select calc = new Select();
		calc.addOption("Nenhuma",	    	"0",selected== JRVariable.CALCULATION_NOTHING);
		calc.addOption("Quantidade",	    "1", selected== JRVariable.CALCULATION_COUNT);
		calc.addOption("Soma",	    	    "2", selected== JRVariable.CALCULATION_SUM);
		calc.addOption("Média",	    	    "3", selected== JRVariable.CALCULATION_AVERAGE);
		calc.addOption("Mínimo",	    "4", selected== JRVariable.CALCULATION_LOWEST);
		calc.addOption("Máximo",	    "5", selected== JRVariable.CALCULATION_HIGHEST);
		calc.addOption("Desvio padrão",	    "6", selected== JRVariable.CALCULATION_STANDARD_DEVIATION);
		calc.addOption("Variância",	    	"7", selected== JRVariable.CALCULATION_VARIANCE);
		calc.addOption("Sistema",	    	"8", selected== JRVariable.CALCULATION_SYSTEM);
		return calc;
    }
    /**
     * Adds the HTML elements links to the band properties page.
     * @param band  The band.
     */
    private void showElements(JRBand band) {
    	// Nothing is listed for a null band.
    	if (band == null) return;  //hasn't the band
		ArrayList elements = (ArrayList) band.getChildren();
		// Util.setKeys fills elementsMap, from which getElementsLink reads each title under the
		// key plus .title. begin starts true, so the first link gets no up arrow.
		Map elementsMap = new HashMap();Util.setKeys(elements,0,elementsMap,false);
		getElementsLink(elements,elementsMap,true);
    }
    /**
     * Returns the groups Select.
     * @return The groups Select.
     */
    private Select getGroupsSelect(String defaultValue) {
    	// A null or empty default matches no group, so no option is marked.
    	if (defaultValue == null) defaultValue = "";
    	Select elSelect = new Select();
     	Map groupsMap = design.getGroupsMap();
    	// With no groups map, the select is returned empty, without even the blank option.
    	if (groupsMap == null) return elSelect;
		elSelect.addOption("",false);
        // Groups appear in the map's key order, not sorted as the font, parameter and variable
        // lists are.
        Set keys = groupsMap.keySet();
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
        	String key = (String) iter.next();
        	elSelect.addOption(key,defaultValue.equals(key));
        }
		return elSelect;
    }
    /**
     * Make the HTML page properties according to the properties of the
     * default element (line,rectangle,etc.)
     */
    private void getProperties() {
        // At most one type section is added, chosen by the first matching instanceof in this
        // order.
        if (element instanceof JRDesignLine)  getLineProperties(); //Line HTML property
        else if (element instanceof JRDesignRectangle) getRectangleProperties(); //Rectangle HTML property
        else if (element instanceof JRDesignImage)	getImageProperties(); //Image HTML property
        else if (element instanceof JRDesignSubreport)  getSubreportProperties(); //Subreport HTML property
        else if (element instanceof JRDesignTextElement) getTextProperties(); //Texto e Campo HTML property
        // Graphic elements also get a pen select, marked by comparing getPen with the
        // JRGraphicElement pen constants.
        if (element instanceof JRDesignGraphicElement) {  //Borda
            JRDesignGraphicElement graph = (JRDesignGraphicElement) element;
            Select pen = new Select();pen.setName("rpt.pen");
            pen.addOption("Sem borda",		    	"0",JRGraphicElement.PEN_NONE == graph.getPen());
            pen.addOption("Fina",	"5",JRGraphicElement.PEN_THIN == graph.getPen());
            pen.addOption("1 ponto",				"1",JRGraphicElement.PEN_1_POINT == graph.getPen());
            pen.addOption("2 pontos",				"2",JRGraphicElement.PEN_2_POINT == graph.getPen());
            pen.addOption("4 pontos",				"3",JRGraphicElement.PEN_4_POINT == graph.getPen());
            pen.addOption("Pontilhada",				"4",JRGraphicElement.PEN_DOTTED == graph.getPen());
            propPage.addSelect("Borda",null,pen);
        }
        boolean showLink = true;
        // The Link title is added once: by the anchor block if the element is an anchor, otherwise
        // by the hyperlink block, with showLink recording which.
        if (element instanceof JRAnchor) { //Anchor
			propPage.addTitle("Link");
			showLink= false;
			JRAnchor a = (JRAnchor) element;
			TextArea ta = getExpressionTextarea(a.getAnchorNameExpression(),"rpt.anchorNameExp",2);
			propPage.addTextArea("Âncora",null,ta);
        }
        if (element instanceof JRHyperlink) {
			if (showLink) propPage.addTitle("Link");
			JRHyperlink link = (JRHyperlink) element;
			Select type = new Select();type.setName("rpt.linkType");
			// Link type and target are marked by comparing with the JRHyperlink constants; the
			// three expression areas follow for anchor, page and external reference.
			type.addOption("Nenhum","1",JRHyperlink.HYPERLINK_TYPE_NONE == link.getHyperlinkType());
			type.addOption("Âncora local","3",JRHyperlink.HYPERLINK_TYPE_LOCAL_ANCHOR == link.getHyperlinkType());
			type.addOption("Âncora remota","5",JRHyperlink.HYPERLINK_TYPE_REMOTE_ANCHOR == link.getHyperlinkType());
			type.addOption("Página local","4",JRHyperlink.HYPERLINK_TYPE_LOCAL_PAGE == link.getHyperlinkType());
			type.addOption("Página remota","6",JRHyperlink.HYPERLINK_TYPE_REMOTE_PAGE == link.getHyperlinkType());
			type.addOption("Referência","2",JRHyperlink.HYPERLINK_TYPE_REFERENCE == link.getHyperlinkType());
			propPage.addSelect("Tipo de link",null,type);

			Select target = new Select();target.setName("rpt.linkTarget");
			target.addOption("Mesma janela","1",JRHyperlink.HYPERLINK_TARGET_SELF == link.getHyperlinkTarget());
			target.addOption("Outra janela","2",JRHyperlink.HYPERLINK_TARGET_BLANK == link.getHyperlinkTarget());
			propPage.addSelect("Alvo do link",null,target);

			TextArea ta = getExpressionTextarea(link.getHyperlinkAnchorExpression(),"rpt.linkAnchorExp",2);
			propPage.addTextArea("Link para âncora",null,ta);

			ta = getExpressionTextarea(link.getHyperlinkPageExpression(),"rpt.linkPageExp",2);
			propPage.addTextArea("Link para página",null,ta);

			ta = getExpressionTextarea(link.getHyperlinkReferenceExpression(),"rpt.linkRefExp",2);
			propPage.addTextArea("Link externo",null,ta);
        }
	}
    /**
     * Put the line properties in the propPage field.
     */
    private void getLineProperties() {
        // Only the direction is specific to lines; their pen is added by getProperties afterwards.
        JRDesignLine line = (JRDesignLine) element;
        propPage.addTitle("Elemento Linha"); //Line Element
		Select directions = new Select();
		directions.addOption("Para cima",	"2",JRLine.DIRECTION_BOTTOM_UP == line.getDirection());
		directions.addOption("Para baixo",	"1",JRLine.DIRECTION_TOP_DOWN == line.getDirection());
		directions.setName("rpt.direction");
		propPage.addSelect("Direção",null,directions);
    }

    /**
    * Returns the link for the expression definition.
    * @param label The link value.
    * @param id The expression unique id associated.
    * @param classElement The id of the class element.
    * @return The link for the expression definition.
    */
    private String getExpressionLinkRef(String label, String id, String classElement) {
		// Unlike getExpressionLink, the class is not fixed here: the call reads the value of the
		// element with id classElement at click time. Example: Expressão, rpt.expression,
		// rpt.class gives an openExp call with rpt.expression and
		// document.getElementById("rpt.class").value.
		StringBuffer ret = new StringBuffer("<a href='javascript:openExp(\"");
		ret.append(id).append("\",");
		ret.append("document.getElementById(\"").append(classElement).append("\").value)'>");
		ret.append(label).append("</a>");
		return ret.toString();
	}

    /**
     * Put the subreport properties in the propPage field.
     */
    private void getSubreportProperties() {
        propPage.addTitle("Elemento Subreport");
        JRDesignSubreport sub = (JRDesignSubreport) element;
    	//Expression class
        Select expClass = new Select();expClass.setName("rpt.subreportExpClass");
        // String is marked while the subreport has no expression.
        String className = "java.lang.String";
        if (sub.getExpression() != null)
        	className = sub.getExpression().getValueClass().getName();
        expClass.addOption("String",   "java.lang.String",		  className.equals("java.lang.String"));
        expClass.addOption("File", 	   "java.io.File", 			  className.equals("java.io.File"));
        expClass.addOption("URL",  	   "java.net.URL",   		  className.equals("java.net.URL"));
        expClass.addOption("InputStream", "java.io.InputStream", className.equals("java.io.InputStream"));
        expClass.addOption("JasperReport","net.sf.jasperreports.engine.JasperReport",
        		className.equals("net.sf.jasperreports.engine.JasperReport"));
    	propPage.addSelect("Classe","Indica a classe resultante da expressão", expClass);
		//Expression
		TextArea ta = getExpressionTextarea(sub.getExpression(),"rpt.subreportExpression", 2);
		// The editor takes its class from the rpt.subreportExpClass select at click time.
		propPage.addTextArea(getExpressionLinkRef("Expressão","rpt.subreportExpression","rpt.subreportExpClass"),null,ta);
		propPage.addCheckbox("rpt.subreportCache",	"Usar cache", "Indica se o subrelatorio será mantido em cache", sub.isUsingCache());

		propPage.addTitle("Parâmetros");
		Select wiSel = new Select();wiSel.setName("rpt.subReportParameters");
		PropertyElement prop = new PropertyElement();
		// Each parameter option opens the subreport-parameter popup with the subreport key, a
		// colon and the option value, the compound form that showSubParamProperties splits apart.
		wiSel.setSize("5");wiSel.setComplement("altWidth='100%' onclick='openPop(\"subReportParameters\",\"" + sub.getKey() + ":\" + this.value,270)'");
		wiSel.addOption("[Novo parâmetro]","*newParameter*",false);
		// Parameters are sorted by name through a TreeSet; null entries are skipped.
		Map parametersMap = sub.getParametersMap();
		Set keys = new TreeSet(parametersMap.keySet());
		Iterator i = keys.iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			JRDesignSubreportParameter parameter = (JRDesignSubreportParameter) parametersMap.get(key);
			if (parameter == null) continue;
			wiSel.addOption(key,key,false);
		}
		prop.setLabel(wiSel.toString());
		propPage.addProperty(prop);

		propPage.addTitle("Parâmetros Especiais");
        //Connection expression
		ta = getExpressionTextarea(sub.getConnectionExpression(),"rpt.subreportConnectionExpression", 2);
		// Each special expression gets its editor link with its own class: Connection for the
		// connection, JRDataSource for the data source and Map for the parameters map.
		propPage.addTextArea(getExpressionLink("Conexão","rpt.subreportConnectionExpression",Connection.class),null,ta);
        //Data Source expression
		ta = getExpressionTextarea(sub.getDataSourceExpression(),"rpt.subreportDataSource", 2);
		propPage.addTextArea(getExpressionLink("Fonte de dados","rpt.subreportDataSource",JRDataSource.class),null,ta);
 		//Subreport Parameters Map
		ta = getExpressionTextarea(sub.getParametersMapExpression(),"rpt.paramMapExpression", 2);
		propPage.addTextArea(getExpressionLink("Parâmetros (Map)","rpt.paramMapExpression",Map.class),null,ta);
    }

    /**
     * Put the image properties in the propPage field.
     */
    private void getImageProperties() {
        propPage.addTitle("Elemento Imagem"); //Image Element
        JRDesignImage image = (JRDesignImage) element;
	 	// Evaluation time and group come first, from the image's own settings.
	 	getEvaluation(image.getEvaluationGroup(), image.getEvaluationTime());
        //Expression class
        Select imageExpClass = new Select();imageExpClass.setName("rpt.imageExpClass");
        String className = "java.lang.String";
        // Any failure reading the expression class, such as an image without an expression, leaves
        // String marked.
        try {className = image.getExpression().getValueClass().getName();} catch (Exception e) {}
        imageExpClass.addOption("String",   "java.lang.String",		  className.equals("java.lang.String"));
        imageExpClass.addOption("File", 	   "java.io.File", 			  className.equals("java.io.File"));
        imageExpClass.addOption("URL",  	   "java.net.URL",   		  className.equals("java.net.URL"));
        imageExpClass.addOption("InputStream", "java.io.InputStream", className.equals("java.io.InputStream"));
        imageExpClass.addOption("Image","java.awt.Image",className.equals("java.awt.Image"));
        imageExpClass.addOption("JRRenderable","net.sf.jasperreports.engine.JRRenderable",
        		className.equals("net.sf.jasperreports.engine.JRRenderable"));
    	propPage.addSelect("Classe","Indica a classe resultante da expressão", imageExpClass);

		// The expression editor follows the rpt.imageExpClass select at click time.
		TextArea ta = getExpressionTextarea(image.getExpression(),"rpt.imageExpression", 2);
		propPage.addTextArea(getExpressionLinkRef("Expressão","rpt.imageExpression","rpt.imageExpClass"),null,ta);

        // Alignments are marked through the shared builders, against the image's current
        // horizontal and vertical alignment.
        Select imageHorAlign = getHorAlignSelect("rpt.imageHorAlign",image.getHorizontalAlignment());
    	propPage.addSelect("Alinhamento Hor.","Alinhamento horizontal da imagem", imageHorAlign);

        Select imageVerAlign = getVerAlignSelect("rpt.imageVerAlign",image.getVerticalAlignment());
    	propPage.addSelect("Alinhamento Ver.","Alinhamento vertical da imagem", imageVerAlign);

        // The scale mode is marked by comparing with the JRImage scale constants.
        Select scaleImage = new Select();scaleImage.setName("rpt.scaleImage");
   		scaleImage.addOption("Recortar",     	"1",JRImage.SCALE_IMAGE_CLIP== image.getScaleImage());
   		scaleImage.addOption("Manter proporção",       "3",JRImage.SCALE_IMAGE_RETAIN_SHAPE== image.getScaleImage());
   		scaleImage.addOption("Preencher",     	"2",JRImage.SCALE_IMAGE_FILL_FRAME== image.getScaleImage());
    	propPage.addSelect("Ajuste","Como ajustar a imagem ao tamanho informado.", scaleImage);

    	propPage.addCheckbox("rpt.imageCache",	"Usar cache", "Indica se a imagem será mantida em cache", image.isUsingCache());
    }
    /**
     * Adds the evaluation properties
     */
    private void getEvaluation(JRGroup evalGroup, int evalTime) {
        // Shared by images and text fields. Each option is marked by comparing evalTime with the
        // JRExpression evaluation-time constants.
        Select evTime = new Select();evTime.setName("rpt.evaluationTime");
    	evTime.addOption("Imediata",		"1",JRExpression.EVALUATION_TIME_NOW == evalTime);
    	evTime.addOption("Coluna",	"4",JRExpression.EVALUATION_TIME_COLUMN == evalTime);
    	evTime.addOption("Grupo",		"5",JRExpression.EVALUATION_TIME_GROUP == evalTime);
    	evTime.addOption("Página",		"3",JRExpression.EVALUATION_TIME_PAGE == evalTime);
    	evTime.addOption("Relatório",		"2",JRExpression.EVALUATION_TIME_REPORT == evalTime);
    	// The help text explains each evaluation time option in the order they appear.
    	String msg = "Indica quando a expressão será avaliada." +
    		"\n\nImediata:executa na geração da faixa atual." +
    		"\n\nColuna:executa no final do processamento da coluna atual." ;
		msg += "\n\nGrupo:executa no final do processamento do grupo indicado na propriedade abaixo." +
			"\n\nPágina:executa no final do processamento da página atual";
			msg += "\n\nRelatório:executa no final do processamento do relatório";
    	propPage.addSelect("Quando executar",msg, evTime);

		// With no evaluation group, the empty name marks no group in the list.
		String evaluationGroup = "";
		if (evalGroup != null) evaluationGroup = evalGroup.getName();
		Select elGroups = getGroupsSelect(evaluationGroup);elGroups.setName("rpt.evaluationGroup");
		propPage.addSelect("Mudar o grupo","Elemento será mostrado apenas quando houver mudança no valor do grupo indicado", elGroups);
    }
    /**
     * Put the text properties in the propPage field.
     */
    private void getTextProperties() {
        // Line spacing, alignment and rotation are common to static text and text fields; the
        // branches below add what is specific to each.
        JRDesignTextElement text = (JRDesignTextElement) element;
        //HTML properties according to the element type
        propPage.addTitle("Elemento Texto"); //Text Element

        // The border link comes first in the text section.
        putBorderLink();
   		Select lineSpacing = new Select();lineSpacing.setName("rpt.lineSpacing");
   		lineSpacing.addOption("Simples",  "0",JRTextElement.LINE_SPACING_SINGLE == text.getLineSpacing());
   		lineSpacing.addOption("Um e meio","1",JRTextElement.LINE_SPACING_1_1_2 == text.getLineSpacing());
   		lineSpacing.addOption("Duplo",	  "2",JRTextElement.LINE_SPACING_DOUBLE == text.getLineSpacing());
   		propPage.addSelect("Espaçamento","Indica o espaçamento utilizado entre as linhas do texto",lineSpacing);
   		//Text alignment properties
        Select textAlignment = getHorAlignSelect("rpt.textHorAlign",text.getHorizontalAlignment());
    	propPage.addSelect("Alinhamento Hor.","Alinhamento horizontal do texto", textAlignment);
        Select verticalAlignment = getVerAlignSelect("rpt.textVerAlign",text.getVerticalAlignment());
    	propPage.addSelect("Alinhamento Ver.","Alinhamento vertical do texto", verticalAlignment);
        Select rotation = new Select();rotation.setName("rpt.rotation");
   		rotation.addOption("Nenhuma",	"0",JRTextElement.ROTATION_NONE == text.getRotation());
   		rotation.addOption("À direita",	"2",JRTextElement.ROTATION_RIGHT == text.getRotation());
   		rotation.addOption("À esquerda",  "1",JRTextElement.ROTATION_LEFT == text.getRotation());
    	propPage.addSelect("Rotação","Indica a direção de rotação do texto", rotation);

		// A static text with no text is given [Texto] on the design object itself, so the change
		// stays in the design and not just in the form.
		if (element instanceof JRDesignStaticText) {
			propPage.addCheckbox("rpt.isStyledText", "Contém estilo",null, text.isStyledText());
			JRDesignStaticText sText = (JRDesignStaticText) element;
			TextArea ta = new TextArea();
			ta.setName("rpt.text");
			if (sText.getText() == null) sText.setText("[Texto]");
			ta.setText(sText.getText());
			ta.setRows("3");
			ta.setAtrribute("wrap","off");
			propPage.addTextArea("Texto",null,ta);
		}
		if (element instanceof JRDesignTextField) {
			JRDesignTextField fText = (JRDesignTextField) element;
			// Text fields reuse the evaluation section shown for images, based on their own
			// evaluation group and time.
			getEvaluation(fText.getEvaluationGroup(), fText.getEvaluationTime());
			propPage.addCheckbox("rpt.isBlankWhenNull","Vazio se nulo","Indica se o texto deve ser vazio em vez de nulo",fText.isBlankWhenNull());
			propPage.addCheckbox("rpt.isStretchWithOverflow","Ajusta altura","Indica se a altura do elemento pode aumentar caso o texto seja maior que o espaço reservado.",fText.isStretchWithOverflow());
			propPage.addInputElement("rpt.textPattern", fText.getPattern(), "Formatação","Padrão para a formatação de números ou datas, conforme o valor retornado pela expressão");

			Select textExpClass = new Select();textExpClass.setName("rpt.textExpressionClass");
			// String is marked while the field has no expression.
			String className = "java.lang.String";
			if (fText.getExpression() != null)
				className = fText.getExpression().getValueClass().getName();
			textExpClass.addOption("Boolean",  "java.lang.Boolean",	  className.equals("java.lang.Boolean"));
			textExpClass.addOption("Byte", "java.lang.Byte", className.equals("java.lang.Byte"));
			textExpClass.addOption("Date", 	   "java.util.Date", 			  className.equals("java.util.Date"));
			textExpClass.addOption("Timestamp", "java.sql.Timestamp", className.equals("java.sql.Timestamp"));
			textExpClass.addOption("Time",  	   "java.sql.Time",   		  className.equals("java.sql.Time"));
			textExpClass.addOption("Double","java.lang.Double",className.equals("java.lang.Double"));
			textExpClass.addOption("Float","java.lang.Float",className.equals("java.lang.Float"));
			textExpClass.addOption("Integer","java.lang.Integer",className.equals("java.lang.Integer"));
			textExpClass.addOption("Long","java.lang.Long",className.equals("java.lang.Long"));
			textExpClass.addOption("Short","java.lang.Short",className.equals("java.lang.Short"));
			textExpClass.addOption("BigDecimal","java.math.BigDecimal",className.equals("java.math.BigDecimal"));
			textExpClass.addOption("String","java.lang.String",className.equals("java.lang.String"));
			propPage.addSelect("Classe","Indica a classe resultante da expressão", textExpClass);
			propPage.addCheckbox("rpt.isStyledText", "Contém estilo",null, text.isStyledText());
		 	TextArea ta = getExpressionTextarea(fText.getExpression(),"rpt.textExpression", 2);
			propPage.addTextArea(getExpressionLinkRef("Expressão","rpt.textExpression","rpt.textExpressionClass"),null,ta);
		}
	   // An element with no font gets a new font bound to the design's default report font and
	   // stored on the element, so getFontProperties always has a font to show.
	   JRDesignFont font =  (JRDesignFont) text.getFont();
	   if (font == null) {
	   		font = new JRDesignFont();
	   		font.setReportFont(design.getDefaultFont());
	   		text.setFont(font);
	   }
	   // A report font set directly on the element is replaced by a plain font referring to the
	   // design's registered font of the same name. getFontProperties then shows the element form,
	   // with its report font select, instead of the font-definition form.
	   if (font instanceof JRDesignReportFont)  {  //Report font
	   		JRDesignReportFont rFont = (JRDesignReportFont) design.getFontsMap().get(((JRDesignReportFont)font).getName());
	   		font = new JRDesignFont();
	   		font.setReportFont(rFont);
	   		text.setFont(font);
	   }
	   // Font settings end the text section.
	   getFontProperties(font);
    }

    /**
    * Adds the link to the border config page properties
    */
    private void putBorderLink() {
    	// The link only calls openBorderConfig in the page; it carries no value of its own.
    	PropertyElement prop = new PropertyElement();
    	StringBuffer sb = new StringBuffer();
    	sb.append("<a href='#' onclick='openBorderConfig()'>");
    	sb.append("Configurar Bordas</a>");
    	prop.setLabel(sb.toString());
    	propPage.addProperty(prop);
    }

    /**
    * Creates a default link for the expression definition.
    * @param label The label to show.
    * @param id The expression unique id associated.
    * @param clazz The expression class.
    * @return The link for the expression definition.
    */
    private String getExpressionLink(String label, String id, Class clazz) {
    	// A null class falls back to java.lang.String. Example: Condição, rpt.condition,
    	// Boolean.class gives an anchor whose href calls openExp with rpt.condition and
    	// java.lang.Boolean.
    	String className = (clazz == null? "java.lang.String":clazz.getName());
		StringBuffer ret = new StringBuffer("<a href='javascript:openExp(\"");
		ret.append(id).append("\",\"").append(className).append("\")'>");
		ret.append(label).append("</a>");
		return ret.toString();
	}

    /**
     * Encodes a value to be placed in HTML text or attributes.
     * @param value The value.
     * @return The encoded value.
     */
    private static String htmlEscape(String value) {
    	// null becomes an empty string, so callers can pass missing values.
    	if (value == null) return "";
    	StringBuffer sb = new StringBuffer();
    	for (int i = 0; i < value.length(); i++) {
    		char c = value.charAt(i);
    		// The five characters that can close an attribute or start markup are replaced.
    		// Example: a'b & <c> becomes a&#39;b &amp; &lt;c&gt;.
    		switch (c) {
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    private void getFontProperties(JRFont font) {
    	// Report font definitions get the Propriedades de fonte title and a name input. Any other
    	// font, null included, gets the Fonte title and a select of report fonts. Face, size,
    	// style flags and PDF settings are listed only when the font refers to no report font.
    	boolean isReport = false;
    	if (font instanceof JRDesignReportFont) {
    		isReport = true;
    		propPage.addTitle("Propriedades de fonte");
    		propPage.addInputElement("rpt.reportFontName",((JRDesignReportFont)font).getName(),"Nome",null,true);
		} else propPage.addTitle("Fonte");
		// instanceof is false for null, so a null font reaches the Fonte branch and is replaced by
		// a blank font before its getters are called.
		if (font == null) font = new JRDesignFont();
		String fontName = font.getFontName();
    	JRReportFont reportFont = font.getReportFont();
		// Only element fonts can point to a report font, so definitions skip this select.
		if (!isReport) propPage.addSelect("Fonte do relatório","Indica qual a fonte definida no relatório que será usada nesse elemento",getReportFontSelect("reportFont",reportFont, false));
		if (reportFont == null) {
	   		propPage.addSelect("Fonte",null,Util.getFontsSelect("rpt.fontName",fontName));
	   		propPage.addInputElement("rpt.fontSize",(font.getSize())+"", "Tamanho",null,true);
	   		propPage.addCheckbox("rpt.fontIsBold","Negrito",null,(font.isBold()));
	   		propPage.addCheckbox("rpt.fontIsItalic","Itálico",null,(font.isItalic()));
	   		propPage.addCheckbox("rpt.fontIsUnderline","Sublinhado",null,(font.isUnderline()));
	   		propPage.addCheckbox("rpt.fontIsStrike","Riscado",null,(font.isStrikeThrough()));
	   		propPage.addInputElement("rpt.fontPdfEncoding",font.getPdfEncoding(),"PDF Encoding", null, true);
	   		// The hint lists the fonts that PDF output supports natively and explains how to name
	   		// a TTF file instead.
	   		String msg = "Indica o nome da fonte a ser usada na criação do arquivo PDF. As fontes suportadas nativamente são: " +
	   			"\nCourier\nCourier-Bold\nCourier-BoldOblique\nCourier-Oblique\nHelvetica\nHelvetica-Bold\nHelvetica-BoldOblique" +
	   			"\nHelvetica-Oblique\nSymbol\nTimes-Roman\nTimes-Bold\nTimes-BoldItalic\nTimes-Italic\nZapfDingbats" +
	   			"\n\nCaso queira usar alguma outra fonte específica, coloque nesse campo o caminho e o nome do arquivo de definição da fonte (TTF) e marque a opção PDF Embedded.";
		  propPage.addInputElement("rpt.fontPdfFontName", font.getPdfFontName(), "Fonte PDF",msg, true);
	  	  propPage.addCheckbox("rpt.fontIsPdfEmbedded","PDF Embedded",null,font.isPdfEmbedded());
        }
    }
    /**
     * Adds the report fonts Select.
     * @param name The Select name.
     * @param font the font to mark as selected.
     * @param optionNew Show the new option.
     * @return The Select object.
     */
    private Select getReportFontSelect(String name, JRReportFont font, boolean optionNew) {
       	// The marked option is the one whose name equals the given font's name; null marks none.
       	String selected = "";
       	if (font != null) selected = font.getName();
		Select fonts = new Select();fonts.setName("rpt."+name);
		fonts.setComplement("altWidth='100%'");
		// List pages get a *newFont* entry first, while the other selects get a blank first
		// option.
		if (optionNew) fonts.addOption("[Nova fonte]","*newFont*",false);
		else fonts.addOption("",false);
        Map fontsMap = design.getFontsMap();
        // Fonts are sorted by name through a TreeSet.
        Set keys = new TreeSet(fontsMap.keySet());
        Iterator i = keys.iterator();
        while (i.hasNext()) {
          	String key = (String) i.next();
          	fonts.addOption(key,key,selected.equals(key));
        }
        return fonts;
    }
    /**
     * Adds a link for each element of the list (recursing into element groups),
     * with arrows to move it up or down in the band.
     * @param elements The elements.
     * @param elementsMap The map with the element titles.
     * @param begin Whether the first listed element has not been added yet.
     */
    private void getElementsLink(List elements, Map elementsMap,boolean begin){
	   	// pos counts every child, nested groups included, so numbering follows the position in
	   	// this list. Example: in the list group, text, the text is numbered 2.
	   	int pos =0;
		Iterator i = elements.iterator();
		while (i.hasNext()) {
	   		Object el = i.next();
	   		pos=pos+1;
	   		// Nested groups are listed inline by recursion with the same begin flag; the recursion
	   		// does not change the caller's begin.
	   		if (el instanceof JRDesignElementGroup) {
                getElementsLink(((JRDesignElementGroup) el).getChildren(), elementsMap, begin);
                continue;
            }
	   		// Children that are neither groups nor design elements are skipped, but they were
	   		// already counted in pos.
	   		if (!(el instanceof JRDesignElement)) continue;
	   		String key = ((JRDesignElement) el).getKey();
	   		// The title comes from the map filled by Util.setKeys.
	   		String title = (String) elementsMap.get(key+".title");
	   		String hint = "";
	   		// The hint is the expression text of an image or text field, or the static text
	   		// itself. A missing expression throws inside the try and leaves the hint empty.
	   		try {  //text, field or image only
				if (el instanceof JRDesignImage) hint = ((JRDesignImage)el).getExpression().getText();
				if (el instanceof JRDesignStaticText) hint = ((JRDesignStaticText)el).getText();
				if (el instanceof JRDesignTextField) hint = ((JRDesignTextField)el).getExpression().getText();
			} catch (Exception e) {}

	   		hint = StringA.clearLineBreak(hint);

	   		PropertyElement prop = new PropertyElement();
			StringBuffer link = new StringBuffer("<table cellspacing='0' cellpadding='0'><tr>");
			link.append("<td>");
			link.append("<a href='ReportProperties?element=").append(htmlEscape(key));
			link.append("' onmouseover=\"showArea('").append(jsString(key)).append("')\"");
			link.append(" onmouseout='setCursorOff()'");
			link.append(" onclick=\"showArea('").append(jsString(key)).append("',true)\"");
			// A non-empty hint becomes the full tooltip and, cut to 35 characters plus " ...", the
			// link text, with pipes written as &#124; in both. Without a hint, the map title is
			// used, with each pipe written as |-|.
			if ((hint != null) && (!hint.equals(""))) {
				link.append(" title='").append(StringA.change(htmlEscape(hint), "|", "&#124;")).append("'");
				hint = (hint.length() > 35?  StringA.mid(hint, 0, 35)+" ..." : hint);
				hint = StringA.change(htmlEscape(hint), "|", "&#124;");
			} else hint = StringA.change(title, "|", "|-|");
			// Every link text is numbered, and the prefix is skipped if the text already starts
			// with it. Example: a third element titled Texto shows 3. Texto.
			if (!hint.startsWith(pos+". ")) hint = pos+". "+hint;
			link.append(">").append(hint);
			link.append("</a></td>\n");

			// The up arrow goes on every link but the first, and the down arrow while more items
			// follow in this list. Both reload the page with do set to moveUp or moveDown, the
			// element key, and the current element.
			if (!begin)	{
				link.append("<td class='label' width='5'>");
				link.append("<a href='ReportProperties?do=moveUp&key=").append(htmlEscape(key));
				link.append("&element=").append(htmlEscape(wiMap.get("element")));
				link.append("'>&uarr;</a></td>");
			}
			if (i.hasNext()) {
				link.append("<td class='label' width='5'>");
				link.append("<a href='ReportProperties?do=moveDown&key=").append(htmlEscape(key));
				link.append("&element=").append(htmlEscape(wiMap.get("element")));
				link.append("'>&darr;</a></td>");
			}
			link.append("</tr></table>");
			prop.setLabel(link.toString());
			propPage.addProperty(prop);
			// After the first link, every later one in this call gets an up arrow.
			begin = false;
		}
    }
    /**
     * Put the rectangle properties in the propPage field.
     */
    private void getRectangleProperties() {
        propPage.addTitle("Elemento Retângulo");
        JRDesignRectangle rectangle = (JRDesignRectangle) element;
        // The corner radius is shown as a plain number; the pen is added afterwards by
        // getProperties.
        propPage.addInputElement("rpt.radius",rectangle.getRadius()+"","Raio","Raio de arredondamento dos cantos");
    }

    /**
     * Creates a new horizontal align select.
     * @return The constructed Select object.
     */
    private Select getHorAlignSelect(String name, byte align) {
		// Option values are posted as the alignment. The current one is marked by comparing with
		// the JRAlignment horizontal constants.
		Select textAlignment = new Select();
		textAlignment.setName(name);
   		textAlignment.addOption("À Esquerda",	"1",JRAlignment.HORIZONTAL_ALIGN_LEFT == align);
   		textAlignment.addOption("Centralizado",	"2",JRAlignment.HORIZONTAL_ALIGN_CENTER == align);
   		textAlignment.addOption("À Direita",	"3",JRAlignment.HORIZONTAL_ALIGN_RIGHT == align);
   		textAlignment.addOption("Justificado",	"4",JRAlignment.HORIZONTAL_ALIGN_JUSTIFIED == align);
		return textAlignment;
    }
    /**
     * Creates a new vertical align Select.
     * @return The constructed Select object.
     */
    private Select getVerAlignSelect(String name, byte align) {
    	// Same scheme for vertical alignment, with three options marked against the JRAlignment
    	// vertical constants.
    	Select verticalAlignment = new Select();
        verticalAlignment.setName(name);
   		verticalAlignment.addOption("Acima",	"1",JRAlignment.VERTICAL_ALIGN_TOP == align);
   		verticalAlignment.addOption("Centralizado",	"2",JRAlignment.VERTICAL_ALIGN_MIDDLE == align);
   		verticalAlignment.addOption("Abaixo",	"3",JRAlignment.VERTICAL_ALIGN_BOTTOM == align);
		return verticalAlignment;
    }
    /**
     * Show the borders configuration page.
     */
    public void showBorders() {
    	// Separate entry point that does not use propPage. The element comes from the element
    	// value, its box values are put into wiMap, and border.html is rendered with them straight
    	// to out.
    	Map elements = Util.getElementsMap(design);
    	String sElement = wiMap.get("element");
    	element = (JRDesignElement) elements.get(sElement);

    	// Paddings and border values go into wiMap as numbers converted to strings; colours go
    	// through Util.getRGB, the same form the colour inputs use on the element page.
    	JRBox box = Util.getBox(element);
    	wiMap.put("topPadding", box.getTopPadding()+"");
    	wiMap.put("rightPadding", box.getRightPadding()+"");
    	wiMap.put("bottomPadding", box.getBottomPadding()+"");
    	wiMap.put("leftPadding", box.getLeftPadding()+"");
    	wiMap.put("topBorderColor", Util.getRGB(box.getTopBorderColor()));
    	wiMap.put("rightBorderColor",Util.getRGB(box.getRightBorderColor()));
    	wiMap.put("bottomBorderColor", Util.getRGB(box.getBottomBorderColor()));
    	wiMap.put("leftBorderColor", Util.getRGB(box.getLeftBorderColor()));
    	wiMap.put("topBorder", box.getTopBorder()+"");
    	wiMap.put("rightBorder", box.getRightBorder()+"");
    	wiMap.put("bottomBorder", box.getBottomBorder()+"");
    	wiMap.put("leftBorder", box.getLeftBorder()+"");

		// The border template is rendered with wiMap, so every value above must be put before this
		// call.
		Util.producer(out,wiMap,"border.html", baseDir);
    }
}
