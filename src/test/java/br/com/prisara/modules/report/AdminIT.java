/*
 * Integration tests that drive the ReportAdmin servlet over HTTP through WebApp.Client. The webapp
 * is started once, and the admin client signed in then is shared by every test. The tests cover
 * adding, saving and removing users, the master flag, per-project groups, the logs folder, and
 * configuration backup and restore. Each user test adds its own user id, so tests sharing the one
 * user list do not see each other's users.
 */
package br.com.prisara.modules.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin part (ReportAdmin): users, logs folder, configuration backup and restore.
 */
public class AdminIT {

    private static WebApp.Client admin;

    @BeforeClass
    public static void start() throws Exception {
        WebApp.start();
        admin = new WebApp.Client();
        admin.signIn("admin", "admin");
    }

    /**
     * Prefixes the pairs with type=users and posts them as admin; for example, users("action",
     * "add") posts type=users&action=add.
     */
    private static String users(String... nameValues) throws Exception {
        String[] form = new String[nameValues.length + 2];
        form[0] = "type";
        form[1] = "users";
        System.arraycopy(nameValues, 0, form, 2, nameValues.length);
        return admin.post("ReportAdmin", form);
    }

    /** A client signed in as the user; true when the sign-in page did not come back. */
    private static boolean signsIn(WebApp.Client client, String user, String pass) throws Exception {
        // The sign-in page is recognized by its reportPass field.
        return !client.signIn(user, pass).contains("reportPass");
    }

    @Test
    public void testAddUserWithPassword() throws Exception {
        assertTrue(users("action", "add", "userId", "adm_ann", "pass", "p1").contains("Usu&aacute;rio inclu&iacute;do"));
        assertFalse(signsIn(new WebApp.Client(), "adm_ann", "wrong"));
        assertTrue(signsIn(new WebApp.Client(), "adm_ann", "p1"));
    }

    @Test
    public void testNonMasterRefusedAndMasterFlag() throws Exception {
        users("action", "add", "userId", "adm_bob", "pass", "b");
        WebApp.Client bob = new WebApp.Client();
        signsIn(bob, "adm_bob", "b");
        bob.get("ReportAdmin?type=users");
        // A user without the master flag gets a 500 with Permission denied, both for the users
        // page and for the config page.
        assertEquals(500, bob.status);
        assertTrue(new String(bob.bytes, StandardCharsets.UTF_8).contains("Permission denied"));
        bob.get("ReportAdmin?type=config");
        assertEquals(500, bob.status);

        users("action", "save", "userId", "adm_bob", "description", "Jo\u00e3o", "master", "on");
        assertTrue(bob.get("ReportAdmin?type=users").contains("Usu&aacute;rios do WIReport"));
        // Saving without a master field clears the flag, so access is refused again.
        users("action", "save", "userId", "adm_bob", "description", "");
        bob.get("ReportAdmin?type=users");
        assertEquals(500, bob.status);

        // the signed-in user wins over a request parameter
        WebApp.Client nobody = new WebApp.Client();
        // This client never signs in, so the user=admin parameter alone must not grant admin
        // access.
        nobody.get("WIReport?type=new");
        nobody.get("ReportAdmin?type=users&user=admin");
        assertEquals(500, nobody.status);
    }

    @Test
    public void testSaveDescriptionPasswordAndRemove() throws Exception {
        users("action", "add", "userId", "adm_cid");
        String page = users("action", "save", "userId", "adm_cid", "pass", "c2", "description", "Jo\u00e3o & <x>");
        // The description comes back escaped: ã as &#227;, and &, < and > as entities.
        assertTrue(page.contains("value=\"Jo&#227;o &amp; &lt;x&gt;\""));
        assertTrue(signsIn(new WebApp.Client(), "adm_cid", "c2"));
        assertTrue(users("action", "add", "userId", "adm_cid").contains("j&aacute; existe"));

        // After removal the user's form row is gone, sign-in fails, and saving that id reports it
        // as not found.
        page = users("action", "remove", "userId", "adm_cid");
        assertTrue(page.contains("Usu&aacute;rio removido"));
        assertFalse(page.contains("value=\"adm_cid\""));
        assertFalse(signsIn(new WebApp.Client(), "adm_cid", "c2"));
        assertTrue(users("action", "save", "userId", "adm_cid").contains("n&atilde;o encontrado"));
    }

    @Test
    public void testGroupPerProject() throws Exception {
        // admproj has WEB-INF/definitions and is expected in the project list; notaproject does
        // not, and must not appear.
        assertTrue(new File(WebApp.root.getParentFile(), "admproj/WEB-INF/definitions").mkdirs());
        new File(WebApp.root.getParentFile(), "notaproject").mkdirs();
        users("action", "add", "userId", "adm_dan", "pass", "d");
        WebApp.Client dan = new WebApp.Client();
        signsIn(dan, "adm_dan", "d");
        dan.get("WIReport?nprj=admproj");
        assertEquals(500, dan.status);

        String page = admin.get("ReportAdmin?type=users");
        assertTrue(page.contains("value=\"admproj\""));
        assertFalse(page.contains("notaproject"));
        String form = page.substring(page.indexOf("value=\"adm_dan\""));
        // Takes the row number of admproj inside adm_dan's form; for example, name='project.3'
        // value="admproj" gives n = "3".
        String n = form.replaceFirst("(?s).*?name='project\\.(\\d+)' value=\"admproj\".*", "$1");
        // Group user lets adm_dan open admproj (200), while guest is refused (500).
        page = users("action", "save", "userId", "adm_dan", "project." + n, "admproj", "group." + n, "user");
        assertTrue(page.contains("<option value=\"user\" selected>"));
        dan.get("WIReport?nprj=admproj");
        assertEquals(200, dan.status);

        users("action", "save", "userId", "adm_dan", "project." + n, "admproj", "group." + n, "guest");
        dan.get("WIReport?nprj=admproj");
        assertEquals(500, dan.status);
    }

    @Test
    public void testLogsFolderSavedAndReadBack() throws Exception {
        // The value is sent with spaces around it and a ç; the page shows it trimmed, with ç as
        // &#231;.
        String page = admin.post("ReportAdmin", "type", "config", "action", "logsdir", "logsdir", " /var/log/wi\u00e7 ");
        assertTrue(page.contains("value=\"/var/log/wi&#231;\""));
        assertTrue(admin.get("ReportAdmin?type=config").contains("value=\"/var/log/wi&#231;\""));
        // U+00C3 U+00A7 are the two UTF-8 bytes of ç taken one byte per character.
        assertTrue(WebApp.read("WEB-INF/conf/report.def").contains("<LOGSDIR>/var/log/wi\u00c3\u00a7</LOGSDIR>"));
    }

    @Test
    public void testBackupAndRestore() throws Exception {
        // /before is saved ahead of the backup so the restore can be seen to bring it back.
        admin.post("ReportAdmin", "type", "config", "action", "logsdir", "logsdir", "/before");
        admin.get("ReportAdmin?type=config&action=backup");
        assertEquals("application/zip", admin.contentType);
        byte[] backup = admin.bytes;
        List<String> names = new ArrayList<String>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(backup))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                names.add(e.getName());
            }
        }
        // The backup holds exactly the two configuration files, in this order.
        assertEquals("[access.def, report.def]", names.toString());

        // The new user and /after are changes made after the backup, which the restore must undo.
        users("action", "add", "userId", "adm_eve", "pass", "e");
        admin.post("ReportAdmin", "type", "config", "action", "logsdir", "logsdir", "/after");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Copies each backup entry byte by byte into a new zip and adds a WEB-INF/web.xml entry,
        // which the restore must not write.
        try (ZipOutputStream zip = new ZipOutputStream(bytes);
                ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(backup))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                zip.putNextEntry(new ZipEntry(e.getName()));
                for (int b; (b = in.read()) != -1;) {
                    zip.write(b);
                }
            }
            zip.putNextEntry(new ZipEntry("WEB-INF/web.xml"));
            zip.write("not restored".getBytes(StandardCharsets.UTF_8));
        }
        String page = admin.upload("ReportAdmin", "backupFile", bytes.toByteArray(), "type", "config", "action", "restore");
        // Only the two configuration files are reported as restored, and the logs folder is back
        // to /before.
        assertTrue(page.contains("restaurada: access.def, report.def."));
        assertTrue(page.contains("value=\"/before\""));
        assertFalse(admin.get("ReportAdmin?type=users").contains("adm_eve"));
        assertFalse(signsIn(new WebApp.Client(), "adm_eve", "e"));
        assertFalse(WebApp.read("WEB-INF/web.xml").contains("not restored"));
    }
}
