package br.com.prisara.modules.report;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main servlet (WIReport): health check, sign-in, main page, running a report.
 */
public class ReportIT {

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
    }

    @Test
    public void testAnswersOk() throws Exception {
        assertEquals("OK", new WebApp.Client().get("WIReport?do=test"));
    }
}
