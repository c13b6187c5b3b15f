/*
 * Detects Oracle's container when the server info contains "Oracle" and oracle.j2ee.home is set,
 * placing configuration in its config and logs in its log subdirectory.
 */
package com.altevel.utils.web.config;

import javax.servlet.ServletContext;

class OC4JServer implements Server {

    public String getName() {
        return "Oracle";
    }

    public boolean isApplied(ServletContext context) {
        return context.getServerInfo().indexOf("Oracle") > -1 &&
                System.getProperty("oracle.j2ee.home") != null;
    }

    public String getConfigHome() {
        return System.getProperty("oracle.j2ee.home")+"/config";
    }

    public String getLogHome() {
        return System.getProperty("oracle.j2ee.home")+"/log";
    }

}
