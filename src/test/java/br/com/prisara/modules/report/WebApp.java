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
import java.util.List;
import java.util.Map;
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
    private static String base;

    public static synchronized void start() throws Exception {
        if (base != null) {
            return;
        }
        Path from = new File(System.getProperty("webapp.dir", "target/wireport-1.0-SNAPSHOT")).toPath();
        Path to = new File("target/it/" + System.currentTimeMillis() + "/ROOT").toPath();
        Files.createDirectories(to.getParent());
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        root = to.toFile().getCanonicalFile();

        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        Configuration.ClassList.setServerDefault(server).addAfter(
                "org.eclipse.jetty.webapp.FragmentConfiguration",
                "org.eclipse.jetty.plus.webapp.EnvConfiguration",
                "org.eclipse.jetty.plus.webapp.PlusConfiguration");
        WebAppContext context = new WebAppContext(root.getPath(), "/");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/";
    }

    /** A client with its own session. */
    public static class Client {
        private final CookieManager cookies = new CookieManager();
        public int status;
        public String contentType;
        public byte[] bytes;

        public String get(String path) throws IOException {
            return send("GET", path, null, null);
        }

        public String post(String path, String... nameValues) throws IOException {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < nameValues.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(URLEncoder.encode(nameValues[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
            }
            return send("POST", path, "application/x-www-form-urlencoded",
                    form.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** Posts one file as multipart/form-data, with the given plain fields. */
        public String upload(String path, String field, byte[] file, String... nameValues) throws IOException {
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
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return send("POST", path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
        }

        /** Signs in through the sign-in page's form. */
        public String signIn(String user, String pass) throws IOException {
            get("WIReport?type=new");
            return post("WIReport", "type", "new", "reportUser", user, "reportPass", pass);
        }

        private String send(String method, String path, String type, byte[] body) throws IOException {
            URL url = new URL(base + path);
            java.net.URI uri;
            try {
                uri = url.toURI();
            } catch (java.net.URISyntaxException e) {
                throw new IOException(e);
            }
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod(method);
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
            status = con.getResponseCode();
            contentType = con.getContentType();
            cookies.put(uri, con.getHeaderFields());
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
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
