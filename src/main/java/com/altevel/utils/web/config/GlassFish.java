/*
 * Detects GlassFish by a case-insensitive "GLASSFISH" in the container's server info, and places
 * configuration in configs and logs in logs under the catalina.base system property.
 */
package com.altevel.utils.web.config;

import java.io.File;

import javax.servlet.ServletContext;

public class GlassFish implements Server {

    public String getName() {
        return "glassfish";
    }

    public boolean isApplied(ServletContext context) {
        return context.getServerInfo().toUpperCase().contains("GLASSFISH");
    }

    public String getConfigHome() {
        return new File(System.getProperty("catalina.base"), "configs").getAbsolutePath();
    }

    public String getLogHome() {
        return new File(System.getProperty("catalina.base"), "logs").getAbsolutePath();
    }

}
