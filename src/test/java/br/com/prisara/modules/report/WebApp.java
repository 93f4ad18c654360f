package br.com.prisara.modules.report;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the packaged webapp, copied afresh, served by an embedded Jetty on a free
 * localhost port (one server for all the tests), and a browser-like client with its own cookies.
 */
public class WebApp {

    /** The copy of the webapp the server runs (its files change as the jobs run). */
    public static File root;
    /**
     * Null until start finishes. It serves both as the started flag and as the prefix send puts
     * before every path.
     */
    private static String base;

    public static synchronized void start() throws Exception {
        // The synchronized check lets repeated or concurrent calls start only one server. A start
        // that throws leaves base null, so the next call copies into a new folder and tries again.
        if (base != null) {
            return;
        }
        Path from = new File(System.getProperty("webapp.dir", "target/wireport-1.0-SNAPSHOT")).toPath();
        // The millisecond timestamp gives each run its own copy, so the files the jobs change
        // never touch the packaged webapp or an earlier run's copy.
        Path to = new File("target/it/" + System.currentTimeMillis() + "/ROOT").toPath();
        Files.createDirectories(to.getParent());
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk yields a directory before its contents, and Files.copy on a directory
            // creates it empty, so each parent exists before its children are copied.
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        root = to.toFile().getCanonicalFile();

        new File(System.getProperty("java.io.tmpdir")).mkdirs(); // target/tmp, see the pom
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        // Adding the Env and Plus configurations after the fragment one makes Jetty process the
        // webapp's JNDI environment entries and resource references.
        Configuration.ClassList.setServerDefault(server).addAfter(
                "org.eclipse.jetty.webapp.FragmentConfiguration",
                "org.eclipse.jetty.plus.webapp.EnvConfiguration",
                "org.eclipse.jetty.plus.webapp.PlusConfiguration");
        // With the context at "/", request paths are relative to base with no prefix.
        WebAppContext context = new WebAppContext(root.getPath(), "/");
        server.setHandler(context);
        server.start();
        // The connector has no port set, so the port it bound is only known after server.start.
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/";
    }

    /**
     * A copy of the example report under another name in the definitions folder, its text changed
     * by pairs (old, new), each old text required to be there; its file name.
     */
    public static String report(String name, String... changes) throws IOException {
        File xml = new File(root, "WEB-INF/xml");
        // ISO-8859-1 maps each byte to one char, so bytes outside the replaced texts are written
        // back unchanged whatever the file's real encoding.
        String text = new String(Files.readAllBytes(new File(xml, "example.jrxml").toPath()), StandardCharsets.ISO_8859_1);
        // Every occurrence of name="example" is renamed, not only the first.
        text = text.replace("name=\"example\"", "name=\"" + name + "\"");
        // Changes come in pairs, and each applies to the text left by the earlier ones. For
        // example, report("r1", "A", "B") writes r1.jrxml with every A turned into B and returns
        // "r1.jrxml". An odd last element fails with ArrayIndexOutOfBoundsException.
        for (int i = 0; i < changes.length; i += 2) {
            if (!text.contains(changes[i])) {
                throw new IllegalArgumentException("not in the example report: " + changes[i]);
            }
            text = text.replace(changes[i], changes[i + 1]);
        }
        Files.write(new File(xml, name + ".jrxml").toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return name + ".jrxml";
    }

    /** A file of the running webapp, as text. */
    public static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.ISO_8859_1);
    }

    /**
     * The values a browser would submit from the page's forms: inputs (checked boxes only),
     * the selected (else the first) option of each select, and textareas.
     */
    public static Map<String, String> fields(String page) {
        // Insertion order keeps the posted fields in page order. A later field with the same name
        // replaces the value but keeps the first position.
        Map<String, String> form = new LinkedHashMap<String, String>();
        // The whole page is scanned, not one form, so the fields of every form are merged.
        Matcher m = Pattern.compile("<input\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher(page);
        while (m.find()) {
            String name = attribute(m.group(1), "name");
            String type = attribute(m.group(1), "type");
            type = type == null ? "text" : type.toLowerCase();
            // The checked test looks at the whole tag text, so a value containing the word also
            // counts as checked.
            if (name == null || type.matches("button|submit|file|image|reset")
                    || (type.matches("checkbox|radio") && !m.group(1).matches("(?is).*\\bchecked\\b.*"))) {
                continue;
            }
            String value = attribute(m.group(1), "value");
            // A checkbox without a value sends "on", as browsers do, and other inputs without a
            // value send "".
            form.put(name, value != null ? value : type.equals("checkbox") ? "on" : "");
        }
        m = Pattern.compile("<select\\b([^>]*)>(.*?)</select>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(page);
        while (m.find()) {
            String name = attribute(m.group(1), "name");
            String chosen = null;
            Matcher o = Pattern.compile("<option\\b([^>]*)>([^<]*)", Pattern.CASE_INSENSITIVE).matcher(m.group(2));
            while (o.find()) {
                String value = attribute(o.group(1), "value");
                value = value != null ? value : o.group(2).trim();
                // The first option is the default, and each selected option overrides it, so the
                // last selected one wins. For options a, b (selected) and c, chosen ends as b.
                if (chosen == null || o.group(1).matches("(?is).*\\bselected\\b.*")) {
                    chosen = value;
                }
            }
            // a list box (size > 1) with nothing selected sends nothing
            String size = attribute(m.group(1), "size");
            // A size that is not all digits counts as a plain drop-down.
            boolean listBox = size != null && size.trim().matches("\\d+") && Integer.parseInt(size.trim()) > 1;
            // The selected test looks at the select's whole inner text.
            if (name != null && !(listBox && !m.group(2).matches("(?is).*\\bselected\\b.*"))) {
                form.put(name, chosen == null ? "" : chosen);
            }
        }
        m = Pattern.compile("<textarea\\b([^>]*)>(.*?)</textarea>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(page);
        while (m.find()) {
            String name = attribute(m.group(1), "name");
            if (name != null) {
                // The textarea body is unescaped but not trimmed.
                form.put(name, unescape(m.group(2)));
            }
        }
        return form;
    }

    private static String attribute(String tag, String name) {
        // The name goes into the pattern as it is, so it must be plain word characters.
        // Double-quoted, single-quoted and bare values are read, and the first match wins.
        Matcher m = Pattern.compile("(?is)\\b" + name + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(tag);
        if (!m.find()) {
            return null;
        }
        return unescape(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
    }

    private static String unescape(String s) {
        // &amp; goes last so "&amp;lt;" becomes "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** A client with its own session. */
    public static class Client {
        private final CookieManager cookies = new CookieManager();
        /**
         * status, contentType, disposition and bytes are overwritten by each send, so they
         * describe the last response only.
         */
        public int status;
        public String contentType;
        public String disposition;
        public byte[] bytes;

        public String get(String path) throws IOException {
            return send("GET", path, null, null);
        }

        public String post(String path, String... nameValues) throws IOException {
            Map<String, String> form = new LinkedHashMap<String, String>();
            for (int i = 0; i < nameValues.length; i += 2) {
                form.put(nameValues[i], nameValues[i + 1]);
            }
            return post(path, form);
        }

        public String post(String path, Map<String, String> form) throws IOException {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                // URLEncoder writes a space as '+', which a form-urlencoded body expects.
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            return send("POST", path, "application/x-www-form-urlencoded",
                    body.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** Reads the page's form as a browser would, changes the given fields and posts it. */
        public String submit(String page, String action, String... changes) throws IOException {
            // The page is fetched first, so after submit the response fields hold the post's
            // result, not the page's.
            Map<String, String> form = fields(get(page));
            for (int i = 0; i < changes.length; i += 2) {
                form.put(changes[i], changes[i + 1]);
            }
            return post(action, form);
        }

        /** Posts one file as multipart/form-data, with the given plain fields. */
        public String upload(String path, String field, byte[] file, String... nameValues) throws IOException {
            // The file part is always named backup.zip with type application/zip, whatever bytes
            // are passed.
            String boundary = "----wireport" + System.nanoTime();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int i = 0; i < nameValues.length; i += 2) {
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + nameValues[i]
                        + "\"\r\n\r\n" + nameValues[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
                    + "\"; filename=\"backup.zip\"\r\nContent-Type: application/zip\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            body.write(file);
            // The leading CRLF ends the file part before the closing boundary.
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return send("POST", path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
        }

        /** Signs in through the sign-in page's form. */
        public String signIn(String user, String pass) throws IOException {
            get("WIReport?type=new");
            // The earlier GET lets any cookie the sign-in page sets be stored and sent with this
            // post.
            return post("WIReport", "type", "new", "reportUser", user, "reportPass", pass);
        }

        private String send(String method, String path, String type, byte[] body) throws IOException {
            // base ends with "/", so path must not start with one.
            URL url = new URL(base + path);
            java.net.URI uri;
            try {
                // CookieManager looks cookies up and stores them by URI, not by URL.
                uri = url.toURI();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod(method);
            // Redirects are not followed, so tests see the 3xx status, and cookies set by the
            // redirecting response are still stored.
            con.setInstanceFollowRedirects(false);
            Map<String, List<String>> sent = cookies.get(uri, con.getRequestProperties());
            for (Map.Entry<String, List<String>> e : sent.entrySet()) {
                for (String v : e.getValue()) {
                    con.addRequestProperty(e.getKey(), v);
                }
            }
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", type);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(body);
                }
            }
            // Reading the response code sends the request and waits for the response.
            status = con.getResponseCode();
            contentType = con.getContentType();
            disposition = con.getHeaderField("Content-Disposition");
            cookies.put(uri, con.getHeaderFields());
            // For a status of 400 or more, getInputStream throws, so the error stream is read
            // instead; it is null when there is no body.
            InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) {
                    all.write(buf, 0, n);
                }
                in.close();
            }
            bytes = all.toByteArray();
            // bytes keeps the raw response for binary output such as PDFs. Only the returned text
            // is decoded as UTF-8.
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
