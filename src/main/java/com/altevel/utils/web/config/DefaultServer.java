/*
 * Resolves configuration and log directories from the server.home, server.config and server.logs
 * system properties, and its set method writes another detected server's directories into those
 * properties. After set, server.home is empty rather than null, so isApplied reports true from
 * then on and the getters read back the stored directories.
 */
package com.altevel.utils.web.config;

import javax.servlet.ServletContext;

class DefaultServer implements Server {

    static public void set(Server server) {
        if (server.getClass() != DefaultServer.class) {
            synchronized(System.class) {
                System.setProperty("server.home", "");
                System.setProperty("server.config", server.getConfigHome());
                System.setProperty("server.logs", server.getLogHome());
            }
        }
    }

    public String getName() {
        return "DefaultServer";
    }

    public boolean isApplied(ServletContext context) {
        synchronized(System.class) {
            return System.getProperty("server.home") != null;
        }
    }

    /**
     * A value starting with '.' is taken relative to server.home: home "/srv" with no
     * server.config gives "/srv/config"; an empty value gives the home itself; anything else is
     * returned as is.
     */
    public String getConfigHome() {
        String serverHome;
        String config;
        synchronized(System.class) {
            serverHome = System.getProperty("server.home");
            config = System.getProperty("server.config", "./config");
        }
        if (config.length() == 0)
            return serverHome;
        if (config.charAt(0) == '.')
            return serverHome + config.substring(1);
        return config;
    }

    public String getLogHome() {
        String serverHome;
        String logs;
        synchronized(System.class) {
            serverHome = System.getProperty("server.home");
            logs = System.getProperty("server.logs", "./logs");
        }
        if (logs.length() == 0)
            return serverHome;
        if (logs.charAt(0) == '.')
            return serverHome + logs.substring(1);
        return logs;
    }

}
