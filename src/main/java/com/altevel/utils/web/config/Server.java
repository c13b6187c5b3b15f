/*
 * A container type: its name, a detection test, and its configuration and log directories.
 */
package com.altevel.utils.web.config;

import javax.servlet.ServletContext;

interface Server {

    String getName();
    boolean isApplied(ServletContext context);
    String getConfigHome();
    String getLogHome();

}
