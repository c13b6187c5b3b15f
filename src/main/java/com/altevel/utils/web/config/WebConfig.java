/*
 * On web application start-up, detects the container, works out the application's configuration
 * home, loads config.properties from it and, when log4j.config is present, configures log4j.
 * Results are kept as ServletContext attributes for the context path, the configuration home and
 * the common Properties; getConfigHome, getCommonConfig and getConfigResource read them back and
 * so depend on contextInitialized having run.
 */
package com.altevel.utils.web.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class WebConfig implements ServletContextListener {

    private static final String PATH = "com.altevel.utils.web.WebConfig.path";
    private static final String HOME = "com.altevel.utils.web.WebConfig.home";
    private static final String COMMON = "com.altevel.utils.web.WebConfig.common";

    /**
     * Log is bound to this context only while init runs, so start-up messages reach the
     * container's log; any failure is logged and rethrown unchecked out of the listener.
     */
    public void contextInitialized(ServletContextEvent event) {
        Log.init(event.getServletContext());
        try {
            init(event.getServletContext());
        } catch (Exception e) {
            Log.message("Error:"+e, e);
            throw new RuntimeException("Error of config initialization:"+e.getMessage(), e);
        }finally {
            Log.free();
        }
    }

    public void contextDestroyed(ServletContextEvent sce) {
    }

    private static boolean isDevelopment() {
        // The developer system property takes precedence over the environment variable of the same
        // name; only "true", in any letter case, turns development mode on.
        return "true".equalsIgnoreCase(System.getProperty("developer", System.getenv("developer")));
    }

    private static void init(ServletContext servletContext) throws Exception {
        Log.message("Initialization");
        // Tried in order, first match wins: DefaultServer applies once server.home is set, then
        // Tomcat, Oracle and GlassFish are probed; if none matches, start-up fails.
        Server server = new DefaultServer();
        if (!server.isApplied(servletContext))
            server = new TomcatServer();
        if (!server.isApplied(servletContext))
            server = new OC4JServer();
        if (!server.isApplied(servletContext))
            server = new GlassFish();
        if (!server.isApplied(servletContext))
            throw new Exception("Unknown server \""+servletContext.getServerInfo()+"\"\n"+
                    "\tSupported Tomcat and oc4j\n"+
                    "\tor must be defined system property \"server.home\" as absolute path to server");

        // Copying the chosen server's directories into system properties makes DefaultServer match
        // first for any later start-up in this JVM.
        DefaultServer.set(server);
        Log.message("Server is "+server.getName());

        String path = getContextPath(servletContext);
        // The configuration home is the server's config directory plus the context path, for
        // example "/opt/tomcat/conf" and "/shop" give "/opt/tomcat/conf/shop".
        servletContext.setAttribute(HOME, server.getConfigHome()+path);

        Properties properties = new Properties();

        File file = new File(getConfigHome(servletContext), "config.properties");
        if (file.exists()) {
            Log.message("Common configuration of \""+path+"\" load from "+
                file.getAbsolutePath());
            FileInputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            }finally {
                in.close();
            }
        }else if (isDevelopment()){
            String resource = "/WEB-INF/config.properties";
            InputStream in = servletContext.getResourceAsStream(resource);
            String prefix = "/WEB-INF";
            if (in != null) {
                Log.message("Common configuration of \""+path+"\" load from "+
                    resource);
                try {
                    properties.load(in);
                }finally {
                    in.close();
                }
            }else {
                resource = "/WEB-INF/classes/config.properties";
                in = servletContext.getResourceAsStream(resource);
                if (in != null) {
                    Log.message("Common configuration of \""+path+"\" load from "+
                        resource);
                    prefix = "/WEB-INF/classes";
                    try {
                        properties.load(in);
                    }finally {
                        in.close();
                    }
                }
            }
            String home = properties.getProperty("config.home");
            if (home == null || home.length() == 0) {
                servletContext.setAttribute(HOME,servletContext.getRealPath(prefix));
            }else{
                if (home.charAt(0) == '.')
                    servletContext.setAttribute(HOME, servletContext.getRealPath(prefix+"/"+home.substring(1)));
                else
                    servletContext.setAttribute(HOME, home);
            }
        }else {
            Log.message("Common configuration of \""+path+"\" not found: file " + file + " not exists");
        }
        Log.message("Configuration home of \""+path+"\" is "+getConfigHome(servletContext));
        
        servletContext.setAttribute(COMMON, properties);
        if (properties.getProperty("log4j.config") != null) {
            Log4J.init(servletContext, properties, server);
        }
    }

    /**
     * The result is cached in a context attribute. When the reflective getContextPath call fails,
     * the path comes from the URL of web.xml: "file:/apps/shop/WEB-INF/web.xml" loses its
     * "/WEB-INF/web.xml" suffix and any trailing slash, then keeps its last segment, "/shop".
     */
    public static String getContextPath(ServletContext servletContext) {
        String result = (String)servletContext.getAttribute(PATH);
        if (result == null) {
            try {
                result = (String)ServletContext.class.getMethod("getContextPath").invoke(servletContext);
            }catch(Exception e1) {
                try {
                    URL url = servletContext.getResource("/WEB-INF/web.xml");
                    String name = url.toString();
                    name = name.substring(0,name.length()-"/WEB-INF/web.xml".length());
                    if (name.charAt(name.length()-1) == '/')
                        name = name.substring(0,name.length()-1);
                    result = name.substring(name.lastIndexOf("/"));
                }catch(Exception e2) {
                    throw new RuntimeException("Error of read context path:"+e2, e2);
                }
            }
        }
        servletContext.setAttribute(PATH, result);
        return result;
    }

    public static String getConfigHome(ServletContext servletContext) {
        return (String)servletContext.getAttribute(HOME);
    }

    public static Properties getCommonConfig(ServletContext servletContext) {
        return (Properties)servletContext.getAttribute(COMMON);
    }

    /**
     * A file under the configuration home is preferred; otherwise the same relative path is looked
     * up under /WEB-INF in the application, which gives null when absent.
     */
    public static InputStream getConfigResource(ServletContext servletContext, String path) throws IOException {
        String homePath = getConfigHome(servletContext);
        File file = new File(new File(homePath), path);
        if (file.exists())
            return new FileInputStream(file);
        return servletContext.getResourceAsStream("/WEB-INF/"+path);
    }

}
