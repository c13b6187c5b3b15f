package com.altevel.utils.web;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.apache.catalina.startup.Tomcat;

/** The test web application (src/test/resources/webapp) in an embedded Tomcat 9. */
public final class WebApp {

    public final Tomcat tomcat = new Tomcat();
    public final File base;
    public final File docBase;
    public String cookie;

    /** Copies the application under base/webapp and starts it at /app. */
    public WebApp(File base) throws Exception {
        // Tomcat keeps a catalina.home set by an earlier instance of this JVM.
        System.clearProperty("catalina.home");
        this.base = base;
        this.docBase = new File(base, "webapp");
        Path from = new File("src/test/resources/webapp").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path to = docBase.toPath().resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(to);
                else Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setPort(0);
        tomcat.getConnector();
    }

    public WebApp start() throws Exception {
        tomcat.setAddDefaultWebXmlToWebapp(false);
        org.apache.catalina.Context context = tomcat.addWebapp("/app", docBase.getAbsolutePath());
        ((org.apache.tomcat.util.scan.StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        return this;
    }

    public void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        // WebConfig leaves the detected server's homes in these for the whole JVM.
        for (String key : new String[] {"server.home", "server.config", "server.logs"}) System.clearProperty(key);
    }

    /** GETs a path of the application, keeping the session cookie; returns the body. */
    public String get(String path, String... headers) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + tomcat.getConnector().getLocalPort() + "/app" + path).openConnection();
        if (cookie != null) con.setRequestProperty("Cookie", cookie);
        for (int i = 0; i < headers.length; i += 2) con.setRequestProperty(headers[i], headers[i + 1]);
        String set = con.getHeaderField("Set-Cookie");
        if (set != null) cookie = set.substring(0, set.indexOf(';'));
        if (con.getResponseCode() != 200) throw new AssertionError(path + ": " + con.getResponseCode());
        return new String(con.getInputStream().readAllBytes(), "UTF-8");
    }
}
