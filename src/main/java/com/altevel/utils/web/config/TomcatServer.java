/*
 * Detects Tomcat when the server info contains "Tomcat" and catalina.home is set, placing
 * configuration in conf and logs in logs under catalina.home.
 */
package com.altevel.utils.web.config;

import javax.servlet.ServletContext;

class TomcatServer implements Server {

    public String getName() {
        return "Tomcat";
    }

    public boolean isApplied(ServletContext context) {
        return context.getServerInfo().indexOf("Tomcat") > -1 &&
               System.getProperty("catalina.home") != null;
    }

    public String getConfigHome() {
        return System.getProperty("catalina.home")+"/conf";
    }

    public String getLogHome() {
        return System.getProperty("catalina.home")+"/logs";
    }

}
