/*
 * Drives the main servlet over HTTP through WebApp.Client: the health check, sign-in, the main
 * page's report and data source lists, project mode with its users and groups, and report runs in
 * each output format. Tests write report copies under WebApp.root, or in a project folder beside
 * it, and read back what the pages, the content type and the disposition say. The run helper takes
 * the run link from a main page and adds a report and a format. It turns a PDF into the raw
 * content of its first page, so names can be found as "(text)" operands.
 */
package br.com.prisara.modules.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;

/**
 * The main servlet (WIReport): health check, sign-in, main page, project mode, running a report.
 */
public class ReportIT {

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    @Test
    public void testAnswersOk() throws Exception {
        // The health check answers without a sign-in.
        assertEquals("OK", new WebApp.Client().get("WIReport?do=test"));
    }

    @Test
    public void testSignIn() throws Exception {
        WebApp.Client c = new WebApp.Client();
        // A wrong password brings back the sign-in form (its reportPass field), and the right one
        // brings the main page with its output-format chooser.
        assertTrue(c.signIn("admin", "wrong").contains("name=\"reportPass\""));
        assertTrue(c.signIn("admin", "admin").contains("name=\"rpt.outputFormat\""));
    }

    @Test
    public void testMainPage() throws Exception {
        File xml = new File(WebApp.root, "WEB-INF/xml/rit_main.xml");
        // The copy is written with an .xml extension; after the main page is built it must be
        // listed as, and exist as, rit_main.jrxml.
        Files.write(xml.toPath(), WebApp.read("WEB-INF/xml/example.jrxml").getBytes(StandardCharsets.ISO_8859_1));
        String page = new WebApp.Client().signIn("admin", "admin");
        assertTrue(page.contains("<option value='rit_main.jrxml'>rit_main"));
        assertTrue(new File(xml.getParent(), "rit_main.jrxml").isFile());
        assertTrue(page.contains("<option value='java:comp/env/jdbc/wireport'>"));
        assertTrue(page.contains("<small>" + br.com.webinside.runtime.util.WIVersion.VERSION + "</small>"));
        assertTrue(page.contains("if ('true' == 'true')")); // admin is master: the admin links show
    }

    @Test
    public void testProjectMode() throws Exception {
        // Sets up a minimal project beside the web app: an empty wi-5.0.jar, a web.xml dated 0, a
        // project.xml defining the alias ritdb for the JNDI data source, and a report copy
        // pointing at that alias.
        File prj = new File(WebApp.root.getParentFile(), "ritprj");
        new File(prj, "WEB-INF/definitions/reports").mkdirs();
        new File(prj, "WEB-INF/lib").mkdirs();
        Files.write(new File(prj, "WEB-INF/lib/wi-5.0.jar").toPath(), new byte[0]);
        File webXml = new File(prj, "WEB-INF/web.xml");
        Files.write(webXml.toPath(), "<web-app/>".getBytes());
        webXml.setLastModified(0);
        Files.write(new File(prj, "WEB-INF/definitions/project.xml").toPath(),
                "<PROJECT><DATABASES><DATABASE ID='ritdb' JNDI='java:comp/env/jdbc/wireport'/></DATABASES></PROJECT>".getBytes());
        Files.write(new File(prj, "WEB-INF/definitions/reports/ritprep.xml").toPath(), WebApp.read("WEB-INF/xml/example.jrxml")
                .replace("\"java:comp/env/jdbc/wireport\"", "\"ritdb\"").getBytes(StandardCharsets.ISO_8859_1));

        WebApp.Client admin = new WebApp.Client();
        admin.signIn("admin", "admin");
        String main = admin.get("WIReport?nprj=ritprj");
        assertTrue(main.contains("<option value='ritprep.jrxml'>ritprep"));
        assertTrue(main.contains("<option value='ritdb'>ritdb</option>"));
        // Opening the project puts the wireport jar into its lib folder and touches web.xml, so
        // its date moves past 0.
        assertTrue(new File(prj, "WEB-INF/lib/wireport-1.0-SNAPSHOT.jar").isFile());
        assertTrue(webXml.lastModified() > 0); // restarted
        admin.get("ReportViewer?do=open&reportFileName=ritprep.jrxml");
        assertTrue(run(admin, main, "ritprep.jrxml", "CSV").contains("Ana Souza")); // from the alias' data source

        admin.post("ReportAdmin", "type", "users", "action", "add", "userId", "ritguest", "pass", "pw");
        WebApp.Client user = new WebApp.Client();
        assertTrue(user.signIn("ritguest", "pw").contains("if ('false' == 'true')")); // no admin links
        // Only the "user" group sees and runs the project's report; an empty group and "guest" get
        // "Permission denied", and their runs show no data.
        String[] groups = {"", "guest", "user"};
        for (String group : groups) {
            admin.post("ReportAdmin", "type", "users", "action", "save", "userId", "ritguest",
                    "project.0", "ritprj", "group.0", group);
            String page = user.get("WIReport?nprj=ritprj");
            assertEquals(group, group.equals("user"), page.contains("ritprep.jrxml"));
            assertEquals(group, !group.equals("user"), page.contains("Permission denied"));
            assertEquals(group, group.equals("user"), run(user, main, "ritprep.jrxml", "CSV").contains("Ana Souza"));
        }
    }

    @Test
    public void testRunReportToPdf() throws Exception {
        String name = WebApp.report("rit_run");
        // An unsigned session asking to run a report gets a 500.
        WebApp.Client nobody = new WebApp.Client(); // not signed in: no run
        nobody.get("WIReport?type=new");
        nobody.get("WIReport?do=showReport&reportFileName=" + name);
        assertEquals(500, nobody.status);
        WebApp.Client c = new WebApp.Client();
        c.signIn("admin", "admin");
        // The prompt page sets the report in the session, so the next showReport works without
        // reportFileName.
        c.get("ReportParameters?reportFileName=" + name + "&prompt=true"); // never opened in the designer
        c.get("WIReport?do=showReport&par.title=RunTitle"); // what the prompt's form sends
        assertEquals("application/pdf", c.contentType);
        // ISO-8859-1 maps each byte to one char, so PDF text operands such as "(RunTitle)" can be
        // matched.
        String text = new String(new PdfReader(c.bytes).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("(RunTitle)"));
        assertTrue(text.contains("(Ana Souza)"));

        File xml = new File(WebApp.root, "WEB-INF/xml/" + name); // edited after its compile: runs with the edit
        Files.write(xml.toPath(), WebApp.read("WEB-INF/xml/" + name).replace("ORDER BY", "WHERE ID > 1 ORDER BY").getBytes(StandardCharsets.ISO_8859_1));
        // The date is set 2 s ahead so the edited JRXML counts as newer than the compiled report;
        // the next run must use the WHERE ID > 1 query, which drops Ana Souza.
        xml.setLastModified(System.currentTimeMillis() + 2000);
        c.get("WIReport?do=showReport&par.title=RunTitle");
        text = new String(new PdfReader(c.bytes).getPageContent(1), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("(Bruno Lima)") && !text.contains("(Ana Souza)"));
    }

    @Test
    public void testRunInOtherFormats() throws Exception {
        WebApp.Client c = new WebApp.Client();
        String page = c.signIn("admin", "admin");
        String first = WebApp.report("rit_fmt1");
        String second = WebApp.report("rit_fmt2", "\"Customers\"", "\"Second\"");
        c.get("ReportViewer?do=open&reportFileName=" + second);
        // The designer holds the first copy, but every run below names the second, and its
        // "Second" title must show.
        c.get("ReportViewer?do=open&reportFileName=" + first); // the designer now holds the first one
        // The main page offers exactly three formats; PDF comes as application/pdf, the others as
        // text/ followed by the lower-cased format name.
        Matcher formats = Pattern.compile("<option>(\\w+)</option>").matcher(page);
        int n = 0;
        for (; formats.find(); n++) {
            String text = run(c, page, second, formats.group(1));
            String type = formats.group(1).equals("PDF") ? "application/pdf" : "text/" + formats.group(1).toLowerCase();
            assertTrue(c.contentType, c.contentType.startsWith(type));
            assertTrue(text, text.contains("Second") && text.contains("Ana Souza"));
        }
        assertEquals(3, n);
    }

    /** A request parameter "user" does not stand for the signed-in user. */
    @Test
    public void testRequestUserDoesNotSignIn() throws Exception {
        WebApp.Client c = new WebApp.Client();
        c.get("WIReport?type=new");
        // A "user" request parameter in an unsigned session does not open the admin pages.
        assertTrue(c.get("ReportAdmin?type=users&user=admin").contains("Permission denied"));
    }

    /** ".jasper" inside a report's name stays part of its id. */
    @Test
    public void testReportNameHoldingJasper() throws Exception {
        String name = WebApp.report("rit_jasper");
        WebApp.Client c = new WebApp.Client();
        String page = c.signIn("admin", "admin");
        c.get("ReportViewer?do=open&reportFileName=" + name);
        assertTrue(run(c, page, name, "CSV").contains("Ana Souza"));
        // The file name in the disposition keeps the whole report id, ".jasper" inside it
        // included.
        assertEquals("inline; filename=\"rit_jasper.csv\"", c.disposition);
    }

    /** Runs a report as the main page's "run in this format" link does; the text of the result. */
    private static String run(WebApp.Client c, String mainPage, String report, String format) throws Exception {
        // Captures the main page's link up to "reportFileName=", so any report and format can be
        // appended.
        Matcher link = Pattern.compile("window.open\\('(WIReport\\?[^']*reportFileName=)'").matcher(mainPage);
        assertTrue(link.find());
        String body = c.get(link.group(1) + report + "&rpt.outputFormat=" + format);
        return body.startsWith("%PDF")
                ? new String(new PdfReader(c.bytes).getPageContent(1), StandardCharsets.ISO_8859_1) : body;
    }
}
