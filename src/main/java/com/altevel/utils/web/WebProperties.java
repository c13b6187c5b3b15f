/*
 * Holds one process-wide Properties table, filled at class load from the classpath resource
 * web-config.properties and changeable at run time through setProperty, and writes its current
 * contents as a JavaScript array for a browser script. Because the table is static, a value set by
 * any caller shows up in every later service response.
 */
package com.altevel.utils.web;

import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebProperties {

    private static final Properties properties = new Properties();

    static{
        // Any failure here is swallowed: a missing resource makes load and close throw, and the
        // catch below leaves the table empty instead of stopping class loading.
        try {
            InputStream in = WebProperties.class.getClassLoader().getResourceAsStream("web-config.properties");
            try {
                properties.load(in);
            }finally {
                in.close();
            }
        }catch(Exception e) {
        }
    }

    public static void setProperty(String name, String value) {
        properties.setProperty(name,value);
    }

    public static String getProperty(String name) {
        return properties.getProperty(name);
    }

    public static Set<String> getPropertyNames() {
        return properties.stringPropertyNames();
    }

    /**
     * Escapes a text for a quoted JavaScript string.
     */
    private static String script(String text) {
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Writes a JavaScript array of key/value objects. For example a=1 gives "var
     * application_config = new Array();application_config[0] = { 'key':'a', 'value':'1'};". Index
     * order follows stringPropertyNames(), which is an unordered set. Keys and values are escaped
     * for the script's quotes.
     */
    public static void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        try {
                // The encoding must be set before getWriter is called, since a writer already
                // obtained keeps the encoding it was created with.
                resp.setCharacterEncoding("utf-8");
                PrintWriter out = resp.getWriter();
                out.print("var application_config = new Array();");
                int index = 0;
                for (String name: properties.stringPropertyNames()) {
                    out.print("application_config[");
                    out.print(index++);
                    out.print("] = { 'key':'");
                    out.print(script(name));
                    out.print("', 'value':'");
                    out.print(script(properties.getProperty(name)));
                    out.print("'};");
                }
                out.flush();
                out.close();
        }catch(Exception e) {
            // Any I/O or other failure is rethrown as ServletException with the original exception
            // as its cause.
            throw new ServletException(e.toString(), e);
        }
    }
}
