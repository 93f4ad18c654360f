package br.com.prisara.modules.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The designer (ReportViewer and ReportProperties, as the designer's pages send their requests):
 * open, the property pages, and the actions that rewrite, recompile and preview the JRXML.
 */
public class DesignerIT {

    /** Report names of this run (the undo history lives in the temp folder, beyond one run). */
    private static final String RUN = "d" + Long.toString(System.currentTimeMillis(), 36);

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    /** A signed-in client with a copy of the example report open in the designer. */
    private static WebApp.Client open(String name) throws IOException {
        return open(name, null);
    }

    /** The same, the copy's reportTemplate parameter naming the template (Util.getTemplate). */
    private static WebApp.Client open(String name, String template) throws IOException {
        String file = template == null ? WebApp.report(name) : WebApp.report(name, "<parameter name=\"title\"",
                "<parameter name=\"reportTemplate\" class=\"java.lang.String\"><defaultValueExpression><![CDATA["
                + "\"br.com.prisara.modules.report.templates." + template + "Template\"]]></defaultValueExpression>"
                + "</parameter><parameter name=\"title\"");
        WebApp.Client c = new WebApp.Client();
        c.signIn("admin", "admin");
        c.get("ReportViewer?do=open&reportFileName=" + file);
        return c;
    }

    private static String xml(String name) throws IOException {
        return WebApp.read("WEB-INF/xml/" + name + ".jrxml");
    }

    /** Posts the form of a property page with some fields changed, as its Save (or other) link does. */
    private static String send(WebApp.Client c, String page, String... changes) throws IOException {
        return c.submit("ReportProperties?" + page, "ReportProperties", changes);
    }

    /** The copies of a report kept in the undo history. */
    private static int history(String name) {
        int n = 0;
        File[] sessions = new File(System.getProperty("java.io.tmpdir"), ".wi").listFiles();
        for (int i = 0; sessions != null && i < sessions.length; i++) {
            String[] files = new File(sessions[i], "reportHistory").list();
            for (int j = 0; files != null && j < files.length; j++) {
                n += files[j].startsWith(name + ".jrxml.") ? 1 : 0;
            }
        }
        return n;
    }

    /** How a compile error is shown (DevelFunction.alert). */
    private static final String ALERT = "<script type='text/javascript'>alert('";

    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void testOpenAndSaveWritesRecompilesAndPreviews() throws Exception {
        String name = RUN + "job";
        WebApp.Client c = open(name);
        String frames = c.get("ReportViewer?do=open&reportFileName=" + name + ".jrxml");
        assertTrue(frames, frames.contains("name='WIReportViewer'") && frames.contains("name='WIReportProps'"));
        assertTrue(c.get("ReportViewer?element=report").contains("dd.elements['element_title']"));
        File jasper = new File(WebApp.root, "reports/" + name + ".jasper");
        File png = new File(WebApp.root, "reports/" + name + ".png");
        jasper.delete();
        png.delete();

        String answer = send(c, "element=report", "rpt.topMargin", "33");
        assertFalse(answer, answer.contains(ALERT));
        assertTrue(xml(name).contains("topMargin=\"33\""));
        assertEquals(1, history(name));
        assertTrue(jasper.length() > 0 && png.length() > 0);
    }

    // each action changes the JRXML as it should

    @Test
    public void testAddEachElementTypeAndGroupShowsItsPage() throws Exception {
        String name = RUN + "add";
        WebApp.Client c = open(name);
        String[][] types = {{"line", "<line>", "Elemento Linha"}, {"rectangle", "<rectangle>", "Elemento Ret"},
            {"ellipse", "<ellipse>", "NAME=\"rpt.pen\""}, {"image", "<image", "Elemento Imagem"},
            {"subreport", "<subreport>", "Elemento Subreport"}, {"text", "<staticText>", "NAME=\"rpt.text\""},
            {"field", "<textField isBlankWhenNull=\"true\">", "NAME=\"rpt.textExpression\""}};
        for (String[] t : types) {
            int before = count(xml(name), t[1]);
            String answer = send(c, "element=detail", "do", "add", "rpt.newElement", t[0]);
            assertEquals(t[0], before + 1, count(xml(name), t[1]));
            // the answer opens the new element's page, which shows the properties of its type
            Matcher m = Pattern.compile("WIReportProps'\\]\\.location='(ReportProperties\\?element=element_\\d+)'").matcher(answer);
            assertTrue(answer, m.find());
            assertTrue(t[0], c.get(m.group(1)).contains(t[2]));
        }
        send(c, "element=detail", "do", "add", "rpt.newElement", "group");
        assertTrue(xml(name).contains("<group name=\"NovoGrupo\">"));
        assertTrue(new File(WebApp.root, "reports/" + name + ".jasper").exists());
    }

    @Test
    public void testRemoveMoveUpDownAndMoveResize() throws Exception {
        String name = RUN + "mov";
        WebApp.Client c = open(name);
        send(c, "element=element_hline", "do", "remove");
        assertFalse(xml(name).contains("element_hline"));

        c.get("ReportProperties?do=moveDown&key=element_hid&element=columnHeader");
        String x = xml(name);
        assertTrue(x.indexOf("\"element_hname\"") < x.indexOf("\"element_hid\""));
        c.get("ReportProperties?do=moveUp&key=element_hid&element=columnHeader");
        x = xml(name);
        assertTrue(x.indexOf("\"element_hid\"") < x.indexOf("\"element_hname\""));

        // a drag in the viewer posts its form: the element's new place and size
        String viewer = c.get("ReportViewer?element=report");
        assertTrue(viewer.contains("name='do' value='moveElements'") && viewer.contains("name='elementsList'"));
        c.post("ReportProperties", "do", "moveElements", "elementsList", "element_city",
                "element_city.x", "300", "element_city.y", "0", "element_city.w", "200", "element_city.h", "16");
        assertTrue(xml(name).contains("key=\"element_city\" x=\"300\" y=\"0\" width=\"200\" height=\"16\""));
    }

    @Test
    public void testBorders() throws Exception {
        String name = RUN + "box";
        WebApp.Client c = open(name);
        String form = c.get("ReportProperties?do=setBorders&element=element_hid");
        assertTrue(form, form.contains("name=\"topBorderColor\" value=\"#000000\""));
        String answer = send(c, "do=setBorders&element=element_hid", "topBorder", "1", "topBorderColor", "#FF0000",
                "bottomBorder", "2", "leftPadding", "3");
        assertTrue(answer, answer.contains("self.close()"));
        assertTrue(xml(name).matches("(?s).*<box topBorder=\"1Point\" topBorderColor=\"#ff0000\"[^>]*leftPadding=\"3\""
                + "[^>]*bottomBorder=\"2Point\".*"));
    }

    @Test
    public void testUndoRestoresThePreviousCopyAndHistoryKeepsTen() throws Exception {
        String name = RUN + "undo";
        WebApp.Client c = open(name);
        for (int i = 1; i <= 11; i++) {
            send(c, "element=report", "rpt.topMargin", "" + i);
        }
        assertEquals(10, history(name));
        send(c, "element=report", "do", "undo");
        assertTrue(xml(name).contains("topMargin=\"10\""));
        assertEquals(9, history(name));
        // the design in memory is the restored one too: the next save starts from it
        send(c, "element=element_title", "rpt.height", "25");
        assertTrue(xml(name).contains("topMargin=\"10\""));
    }

    @Test
    public void testFieldsFromTheQueryThroughEachTemplate() throws Exception {
        String[] templates = {"Default", "Tabular", "Label", "BorderCol", "SubCol", "SubTab", "Empty"};
        for (String t : templates) {
            String name = RUN + t;
            WebApp.Client c = open(name, t);
            File jasper = new File(WebApp.root, "reports/" + name + ".jasper");
            jasper.delete();

            String answer = send(c, "element=report", "do", "putFields",
                    "rpt.query", "SELECT ID, NAME, CITY, UPPER(CITY) AS TOWN FROM CUSTOMER");
            assertFalse(t + answer, answer.contains(ALERT));
            String x = xml(name);
            assertTrue(t, x.contains("<field name=\"TOWN\" class=\"java.lang.String\">"));
            // the templates that lay out columns give the new field one; Label and Empty leave the layout
            assertEquals(t, !t.equals("Label") && !t.equals("Empty"), x.contains("element_field_TOWN"));
            assertTrue(t, jasper.exists());
        }
    }

    @Test
    public void testNewFieldAndNewGroupThroughTheTemplate() throws Exception {
        String name = RUN + "Tab";
        WebApp.Client c = open(name, "Tabular");

        String page = send(c, "popType=reportFields&key=*newField*", "do", "newField", "rpt.name", "CODE",
                "rpt.description", "Code");
        assertTrue(page, page.contains("NAME=\"rpt.name\" ID=\"rpt.name\" VALUE=\"CODE\""));
        String x = xml(name);
        assertTrue(x.contains("<field name=\"CODE\""));
        // the tabular template puts the label beside the value, in the detail band
        assertTrue(x.substring(x.indexOf("<detail>")).contains("element_label_CODE"));

        send(c, "popType=reportFields&key=CITY", "do", "newGroup");
        assertTrue(xml(name).matches("(?s).*<group name=\"CITY_Group\"[^>]*>\\s*<groupExpression><!\\[CDATA\\[\\$F\\{CITY\\}.*"));

        // the label template puts the new line below the others: the detail band grows to hold it
        c = open(RUN + "Lab", "Label");
        page = send(c, "popType=reportFields&key=*newField*", "do", "newField", "rpt.name", "CODE");
        assertFalse(page, page.contains(ALERT));
        assertTrue(xml(RUN + "Lab").contains("element_field_CODE"));
    }

    @Test
    public void testEveryPropertyPageShows() throws Exception {
        String name = RUN + "pag";
        WebApp.Client c = open(name);
        send(c, "element=detail", "do", "add", "rpt.newElement", "group");
        String answer = send(c, "element=detail", "do", "add", "rpt.newElement", "subreport");
        Matcher m = Pattern.compile("element=(element_\\d+)").matcher(answer);
        assertTrue(m.find());
        String sub = m.group(1);
        String[][] pages = {
            {"element=report", "NAME=\"rpt.query\""},
            {"element=title", "NAME=\"rpt.bandHeight\" ID=\"rpt.bandHeight\" VALUE=\"40\""},
            {"element=background", "NAME=\"rpt.newElement\""},
            {"element=pageHeader", "NAME=\"rpt.bandHeight\""},
            {"element=columnHeader", "do=moveDown&key=element_hid"},
            {"element=detail", "VALUE=\"group\">Grupo"},
            {"element=columnFooter", "NAME=\"rpt.bandHeight\""},
            {"element=pageFooter", "NAME=\"rpt.bandHeight\""},
            {"element=lastPageFooter", "NAME=\"rpt.bandHeight\""},
            {"element=summary", "NAME=\"rpt.bandHeight\""},
            {"element=NovoGrupo_GroupHeader", "NAME=\"rpt.groupExpression\""},
            {"element=NovoGrupo_GroupFooter", "Rodap\u00e9 do grupo NovoGrupo"},
            {"element=element_title", "NAME=\"rpt.fontSize\""},
            {"popType=reportFonts&key=*newFont*", "NAME=\"rpt.reportFontName\""},
            {"popType=reportParameters&key=title", "NAME=\"rpt.default\""},
            {"popType=reportFields&key=NAME", "javascript:newGroup()"},
            {"popType=reportVars&key=*newVar*", "NAME=\"rpt.initialExpression\""},
            {"popType=subReportParameters&key=" + sub + ":*newParameter*", "NAME=\"rpt.expression\""},
            {"do=expressionWizard&key=rpt.textExpression&rpt.className=java.lang.String", "VALUE=\"$P{title}\""},
            {"do=setBorders&element=element_title", "name=\"bottomPadding\""},
        };
        for (String[] p : pages) {
            String page = c.get("ReportProperties?" + p[0]);
            assertEquals(p[0], 200, c.status);
            assertTrue(p[0] + "\n" + page, page.contains(p[1]));
        }
    }

    @Test
    public void testCompileErrorIsShownAsAlert() throws Exception {
        String name = RUN + "err";
        WebApp.Client c = open(name);
        String answer = send(c, "element=element_name", "rpt.textExpression", "$F{NOPE}");
        assertTrue(answer, answer.contains(ALERT) && answer.contains("Field not found : NOPE"));
        assertTrue(xml(name).contains("$F{NOPE}"));
    }

    @Test
    public void testExpressionWizardEvaluates() throws Exception {
        String name = RUN + "exp";
        WebApp.Client c = open(name);
        String wizard = "ReportProperties?do=expressionWizard&key=rpt.textExpression&rpt.className=java.lang.String";
        String page = c.get(wizard);
        assertTrue(page, page.contains("VALUE=\"$F{NAME}\"") && page.contains("VALUE=\"$F{ID}.intValue()\""));
        // the wizard copies the opener's expression in; once evaluated, it copies it back and saves the opener
        assertTrue(page.contains("document.getElementById('rpt.expression').value = ele.value"));
        // the opener's field id is written as a JS string
        String quoted = c.get("ReportProperties?do=expressionWizard&key=rpt.it's&rpt.className=java.lang.String");
        assertTrue(quoted, quoted.contains("getElementById('rpt.it\\u0027s')"));

        page = c.submit(wizard, "ReportProperties", "do", "evalExpression", "rpt.expression", "$F{NAME} + \"!\"");
        assertTrue(page, page.contains("ele.value = document.getElementById('rpt.expression').value; opener.save()"));
        assertFalse(page, page.matches("(?s).*initSections\\(\\);\\s*alert\\(.*"));
        page = c.submit(wizard, "ReportProperties", "do", "evalExpression", "rpt.expression", "$F{ID}");
        assertTrue(page, page.contains("alert('Classe incompat\u00edvel") && page.contains("java.lang.Integer"));
        page = c.submit(wizard, "ReportProperties", "do", "evalExpression", "rpt.expression", "$F{NAME} +");
        assertTrue(page, page.contains("alert('Erro de sintaxe"));
    }
}
