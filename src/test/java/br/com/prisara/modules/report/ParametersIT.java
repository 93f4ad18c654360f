/*
 * Checks the parameter prompt page against report copies whose parameter declarations are edited
 * by text replacement. It asserts which parameters get an input named "par." plus the parameter
 * name, what values those inputs start with, and when the page shows the report straight away. The
 * web app is started once for the class, and every prompt comes from a new client signed in as
 * admin.
 */
package br.com.prisara.modules.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The parameter prompt (ReportParameters).
 */
public class ParametersIT {

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    /**
     * Each call uses its own client and session; prompt=true asks for the form rather than a run.
     */
    private static String prompt(String report) throws Exception {
        WebApp.Client c = new WebApp.Client();
        c.signIn("admin", "admin");
        return c.get("ReportParameters?reportFileName=" + report + "&prompt=true");
    }

    @Test
    public void testFieldPerPromptingStringParameter() throws Exception {
        // The default "ab".toUpperCase() + (1 + 2) gives "AB" + 3 = "AB3". Of the parameters added
        // here, only sub_title gets an input: the Integer limit and the non-prompting hidden do
        // not.
        String page = prompt(WebApp.report("pit_fields", "<queryString>",
                "<parameter name=\"sub_title\" class=\"java.lang.String\"><defaultValueExpression>"
                + "<![CDATA[\"ab\".toUpperCase() + (1 + 2)]]></defaultValueExpression></parameter>\n"
                + "<parameter name=\"limit\" class=\"java.lang.Integer\"/>\n"
                + "<parameter name=\"hidden\" class=\"java.lang.String\" isForPrompting=\"false\"/>\n<queryString>"));
        Map<String, String> fields = WebApp.fields(page);
        // Dropping "do" leaves only the parameter inputs for the exact comparison below.
        fields.remove("do");
        assertEquals("{par.title=Customers, par.sub.title=AB3}", fields.toString());
        assertFalse(page.contains("onload="));
    }

    @Test
    public void testBuilderFlagDoesNotSignIn() throws Exception {
        WebApp.Client c = new WebApp.Client();
        // Without a sign-in, the builder flag gets a 500 and no parameter inputs.
        assertFalse(c.get("ReportParameters?reportFileName=example.jrxml&fromBuilder=true").contains("par.title"));
        assertEquals(500, c.status);
    }

    @Test
    public void testNoParameterShowsAtOnce() throws Exception {
        // With title no longer prompting, no prompting parameter is left, so the page calls
        // showReport() from onload.
        String page = prompt(WebApp.report("pit_none", "<parameter name=\"title\" class=\"java.lang.String\">",
                "<parameter name=\"title\" class=\"java.lang.String\" isForPrompting=\"false\">"));
        assertTrue(page.contains("<body onload='showReport()'>"));
        assertFalse(page.contains("name=\"par."));
    }
}
