package br.com.prisara.modules.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.design.JRDesignTextElement;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The property pages (ReportProperties): saving the report page and an element, removing a band,
 * the fields read from the query.
 */
public class PropertiesIT {

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    /** Signs in and opens in the designer a copy of the example report, its text changed by pairs (old, new). */
    private static WebApp.Client open(String name, String... changes) throws Exception {
        String file = WebApp.report(name, changes);
        WebApp.Client client = new WebApp.Client();
        client.signIn("admin", "admin");
        client.get("ReportViewer?do=open&reportFileName=" + file);
        return client;
    }

    private static JasperDesign saved(String name) throws Exception {
        return JRXmlLoader.load(new File(WebApp.root, "WEB-INF/xml/" + name + ".jrxml"));
    }

    // saving the report page

    @Test
    public void testReportPageOpenedWithoutElementSaves() throws Exception {
        WebApp.Client client = open("props_noelement");
        client.submit("ReportProperties", "ReportProperties", "rpt.name", "props_renamed");
        assertEquals("props_renamed", saved("props_noelement").getName());
    }

    @Test
    public void testColumnsFitAsTheCompilerCounts() throws Exception {
        WebApp.Client client = open("props_columns");
        client.submit("ReportProperties?element=report", "ReportProperties",
                "rpt.columnCount", "3", "rpt.columnWidth", "175", "rpt.columnSpacing", "10");
        // 3 * 175 + 2 * 10 > 535: the width is recalculated to (535 - 2 * 10) / 3
        assertEquals(171, saved("props_columns").getColumnWidth());
    }

    @Test
    public void testQueryParameterIsDeclaredAsReferenced() throws Exception {
        WebApp.Client client = open("props_param", "<parameter name=\"title\"",
                "<parameter name=\"Cidade\" class=\"java.lang.String\"/><parameter name=\"title\"");
        client.submit("ReportProperties?element=report", "ReportProperties",
                "rpt.query", "SELECT ID, NAME, CITY FROM CUSTOMER WHERE CITY = ?|Cidade|");
        JasperDesign design = saved("props_param");
        assertEquals("SELECT ID, NAME, CITY FROM CUSTOMER WHERE CITY = $P{cidade}", design.getQuery().getText());
        assertTrue(design.getParametersMap().containsKey("cidade"));
    }

    @Test
    public void testNewDefaultFontIsWritten() throws Exception {
        WebApp.Client client = open("props_font", "<parameter name=\"reportDB\"",
                "<reportFont name=\"A\" isDefault=\"true\"/><reportFont name=\"B\"/><parameter name=\"reportDB\"");
        client.submit("ReportProperties?element=report", "ReportProperties", "rpt.defaultFont", "B");
        assertEquals("B", saved("props_font").getDefaultFont().getName());
    }

    // saving an element

    @Test
    public void testDraggedSelectionMovesByDxAndDy() throws Exception {
        WebApp.Client client = open("props_move");
        client.submit("ReportProperties?element=element_hname", "ReportProperties", "rpt.x", "59", "rpt.y", "1",
                "rpt.dx", "-1", "rpt.dy", "1", "rpt.elementsList", "element_hcity");
        JRElement city = saved("props_move").getColumnHeader().getElementByKey("element_hcity");
        assertEquals(359, city.getX());
        assertEquals(1, city.getY());
        // dragged by (1,-1) and aligned to the top: the others keep their x
        client.submit("ReportProperties?element=element_hname", "ReportProperties", "rpt.x", "60", "rpt.y", "0",
                "rpt.dx", "1", "rpt.dy", "-1", "rpt.elementsList", "element_hcity", "rpt.elementsAlign", "T");
        city = saved("props_move").getColumnHeader().getElementByKey("element_hcity");
        assertEquals(359, city.getX());
        assertEquals(0, city.getY());
    }

    /** The font list marks the element's font (sansserif as loaded) as chosen, so a save keeps it. */
    @Test
    public void testSavingTextKeepsItsFont() throws Exception {
        WebApp.Client client = open("props_keepfont");
        client.submit("ReportProperties?element=element_hname", "ReportProperties");
        JRDesignTextElement text = (JRDesignTextElement) saved("props_keepfont").getColumnHeader()
                .getElementByKey("element_hname");
        assertEquals("sansserif", text.getFont().getFontName().toLowerCase());
    }

    /** Looking up an element's band adds no empty band: an empty lastPageFooter would hide the page footer. */
    @Test
    public void testSavingTitleElementAddsNoLastPageFooter() throws Exception {
        WebApp.Client client = open("props_footer", "</detail>",
                "</detail><pageFooter><band height=\"20\"/></pageFooter>");
        client.submit("ReportProperties?element=element_title", "ReportProperties");
        assertNull(saved("props_footer").getLastPageFooter());
    }

    @Test
    public void testWarningIsAJsString() throws Exception {
        WebApp.Client client = open("props_warning");
        String page = client.submit("ReportProperties?element=element_name", "ReportProperties",
                "rpt.textExpression", "$F{NAME}.trim()\n+ \"'\"");
        assertTrue(page, page.matches("(?s).*parent\\.warning='[^'\\r\\n]+';.*"));
    }

    @Test
    public void testElementsListIsAJsString() throws Exception {
        WebApp.Client client = open("props_list");
        String page = client.submit("ReportProperties?element=element_hname", "ReportProperties",
                "rpt.elementsList", "element_o'city");
        assertTrue(page, page.matches("(?s).*dd\\.elements\\['element_o[^']+city'\\];.*"));
    }

    /** The band's page lists a text with quotes in its link's title and, cut, as the link. */
    @Test
    public void testTextWithQuotesIsListedInItsBand() throws Exception {
        WebApp.Client client = open("props_quotes", "<![CDATA[Name]]>", "<![CDATA[Customer's \"full\" name, as kept]]>");
        String page = client.get("ReportProperties?element=columnHeader");
        assertTrue(page, page.contains("title='Customer&#39;s &quot;full&quot; name, as kept'>2. Customer&#39;s &quot;full"));
    }

    // removing

    @Test
    public void testRemovingGroupHeaderWritesTheReport() throws Exception {
        WebApp.Client client = open("props_group");
        client.get("ReportProperties?do=add&element=report&rpt.newElement=group");
        assertEquals(1, saved("props_group").getGroups().length);
        client.submit("ReportProperties?element=NovoGrupo_GroupHeader", "ReportProperties", "do", "remove");
        assertEquals(0, saved("props_group").getGroups().length);
    }

    // groups

    @Test
    public void testGroupNameWithApostropheReloadsTheViewer() throws Exception {
        WebApp.Client client = open("props_apos");
        client.get("ReportProperties?do=add&element=report&rpt.newElement=group");
        client.submit("ReportProperties?element=NovoGrupo_GroupHeader", "ReportProperties", "rpt.groupName", "Client's");
        String answer = client.submit("ReportProperties?element=Client's_GroupHeader", "ReportProperties");
        assertTrue(answer, answer.contains("location='ReportViewer?element=Client\\u0027s_GroupHeader'"));
    }

    @Test
    public void testRenamingGroupToATakenNameKeepsIt() throws Exception {
        WebApp.Client client = open("props_rename");
        client.get("ReportProperties?do=add&element=report&rpt.newElement=group");
        client.get("ReportProperties?do=add&element=report&rpt.newElement=group");
        String answer = client.submit("ReportProperties?element=NovoGrupo1_GroupHeader", "ReportProperties",
                "rpt.groupName", "NovoGrupo");
        assertEquals(2, saved("props_rename").getGroups().length);
        assertTrue(answer, answer.contains("com o nome NovoGrupo.';"));
    }

    // fields from the query (tabular template)

    @Test
    public void testFieldsFromQueryTwice() throws Exception {
        WebApp.Client client = open("props_fields", "<parameter name=\"reportDB\"",
                "<parameter name=\"reportTemplate\" class=\"java.lang.String\"><defaultValueExpression><![CDATA["
                + "\"br.com.prisara.modules.report.templates.TabularTemplate\"]]></defaultValueExpression></parameter>"
                + "<parameter name=\"reportDB\"",
                "CITY FROM", "CITY, CAST(ID AS DECIMAL(10,2)) AS AMOUNT FROM");
        client.submit("ReportProperties?element=report", "ReportProperties", "do", "putFields");
        client.submit("ReportProperties?element=report", "ReportProperties", "do", "putFields");
        JasperDesign design = saved("props_fields");
        assertEquals(1, WebApp.read("WEB-INF/xml/props_fields.jrxml").split("\"element_label_ID\"", -1).length - 1);
        JRDesignTextField amount = (JRDesignTextField) design.getDetail().getElementByKey("element_field_AMOUNT");
        assertEquals("#,##0.00", amount.getPattern());
    }
}
