/*
 * Log4j rolling file appender that initializes the environment at class load and prints each
 * configured file path.
 */
package com.altevel.log;

import com.altevel.utils.SystemEnvironment;

public class RollingFileAppender extends org.apache.log4j.RollingFileAppender {

    static {
        SystemEnvironment.initialize();
    }

    @Override
    public void setFile(String file) {
        System.out.println("SET LOG FILE:" + file);
        super.setFile(file);
    }
}
