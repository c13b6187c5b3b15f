/*
 * Builds a log4j configuration for one web application: reads a log4j properties source chosen by
 * log4j.config, fills default log file names into the common configuration, expands ${name}
 * placeholders from it, and hands the result to log4j's PropertyConfigurator. Log4j is reached
 * only through reflection, and any failure is logged and swallowed, so the caller's start-up
 * continues.
 */
package com.altevel.utils.web.config;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

class Log4J {

    /**
     * Sets a value only when the key is absent, so entries already given in config.properties win
     * over the derived defaults below.
     */
    private static void update(Properties p, String name, String value) {
        if (p.getProperty(name) == null)
            p.setProperty(name, value);
    }

    public static void init(ServletContext servletContext, Properties config, Server server) {
        try {
            String home = WebConfig.getConfigHome(servletContext);
            String logConfigName = config.getProperty("log4j.config").trim();
            InputStream in;
            if (logConfigName.length() == 0) {
                Log.message("Log4j config load from classpath");
                in = WebConfig.class.getClassLoader().getResourceAsStream("log4j.properties");
                if (in != null){
                    Log.message("Log4j properties recieved from classpath");
                }
            }else if (logConfigName.charAt(0) == '.') {
                try{
                    Log.message("Log4j config load from: " + home + logConfigName.substring(1));
                    in = new FileInputStream(home + logConfigName.substring(1));
                }catch(Exception e) {
                    in = null;
                }
            }else {
                try{
                    Log.message("Log4j config load from: "+logConfigName);
                    in = new FileInputStream(logConfigName);
                }catch(Exception e) {
                    in = null;
                }
            }
            if (in != null) {
                Properties prop = new Properties();
                try {
                    prop.load(in);
                }finally {
                    in.close();
                }

                update(config, "log4j.home", server.getLogHome());

                // A root context path of "" or "/" is shorter than two characters and becomes
                // "/root". For "/shop" with log home "/var/logs", log4j.name is "shop" and
                // log4j.file is "/var/logs/shop.log", with "-debug", "-info" and the other
                // suffixes for the per-level files.
                String path = WebConfig.getContextPath(servletContext).trim();
                if (path.length() < 2)
                    path = "/root";
                update(config, "log4j.name", path.substring(1));
                update(config, "log4j.file", server.getLogHome()+path+".log");
                update(config, "log4j.file.debug", server.getLogHome()+path+"-debug.log");
                update(config, "log4j.file.info", server.getLogHome()+path+"-info.log");
                update(config, "log4j.file.warn", server.getLogHome()+path+"-warn.log");
                update(config, "log4j.file.error", server.getLogHome()+path+"-error.log");
                update(config, "log4j.file.fatal", server.getLogHome()+path+"-fatal.log");
                update(config, "log4j.file.thread", server.getLogHome()+path+"-thread.log");

                // Each ${name} is replaced by the config value, else the system property, else an
                // empty string, and the search restarts from the start, so a replacement that
                // itself holds ${...} is expanded too; an unclosed ${ ends the scan for that
                // value. For example "${log4j.file}" becomes "/var/logs/shop.log".
                Enumeration en = prop.propertyNames();
                while(en.hasMoreElements()) {
                    String property = (String)en.nextElement();
                    String value = prop.getProperty(property);
                    int start = value.indexOf("${");
                    while (start > -1) {
                        int stop = value.indexOf("}", start);
                        if (stop == -1)
                            break;
                        String define = value.substring(start+2, stop);
                        value = value.substring(0, start)+
                                config.getProperty(define, System.getProperty(define, ""))+
                                value.substring(stop+1);
                        start = value.indexOf("${");
                    }
                    prop.setProperty(property, value);
                }

                // Looked up by name, so a missing log4j library surfaces as ClassNotFoundException
                // in the catch below rather than as a class loading error.
                Class klaz = Class.forName("org.apache.log4j.PropertyConfigurator");
                Method method = klaz.getMethod("configure", Properties.class);
                method.invoke(null,prop);

                klaz = Class.forName("org.apache.log4j.Logger");
                method = klaz.getMethod("getLogger", Class.class);
                Object logger = method.invoke(null, WebConfig.class);
                method = klaz.getMethod("info", Object.class);
                method.invoke(logger, "Log4j was be initialized!");
            }else {
                Log.message("Log4j config not found");
            }
        }catch(Exception e) {
            Log.message("Error of initialization log4j:"+e, e);
        }
    }

}
