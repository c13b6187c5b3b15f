/*
 * Checks two log4j extensions: a rolling file appender whose path may name environment variables,
 * and a per-thread log that a web filter writes as one block per request. Each test configures
 * log4j itself. resetConfiguration after each test removes those appenders so the other test
 * starts clean.
 */
package com.altevel.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altevel.utils.web.WebApp;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        LogManager.resetConfiguration();
    }

    @Test
    public void rollingFileAppenderResolvesEnvironmentVariables() throws Exception {
        // TNS_ADMIN must be set in the environment, or new File gets null. Its folder is created
        // so the appender can open the log there.
        new File(System.getenv("TNS_ADMIN")).mkdirs();
        Properties properties = new Properties();
        properties.setProperty("log4j.logger.rolling", "INFO, R");
        properties.setProperty("log4j.appender.R", RollingFileAppender.class.getName());
        // The lowercase key environment.tns_admin must resolve to the TNS_ADMIN value, since the
        // assertions look for the file there.
        properties.setProperty("log4j.appender.R.File", "${environment.tns_admin}/rolling.log");
        properties.setProperty("log4j.appender.R.MaxFileSize", "1KB");
        properties.setProperty("log4j.appender.R.MaxBackupIndex", "2");
        properties.setProperty("log4j.appender.R.layout", "org.apache.log4j.PatternLayout");
        PropertyConfigurator.configure(properties);
        for (int i = 0; i < 100; i++) Logger.getLogger("rolling").info("message number " + i);
        File log = new File(System.getenv("TNS_ADMIN"), "rolling.log");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("message number 99"));
        assertTrue(new File(log.getPath() + ".1").exists());
    }

    @Test
    public void threadLogFilterWritesOneBlockPerRequest() throws Exception {
        File base = tmp.newFolder("tomcat");
        new File(base, "conf/app").mkdirs();
        // config.properties points log4j.config at the log4j.properties file beside it.
        Files.write(new File(base, "conf/app/config.properties").toPath(), "log4j.config=./log4j.properties\n".getBytes());
        // The thread appender's file comes from log4j.file.thread, which must resolve to
        // logs/app-thread.log under the base folder. %m%n keeps each line bare so the regex below
        // can match whole blocks.
        Files.write(new File(base, "conf/app/log4j.properties").toPath(), ("log4j.logger.web=INFO, thread\n"
                + "log4j.appender.thread=com.altevel.log.ThreadLogAppender\n"
                + "log4j.appender.thread.File=${log4j.file.thread}\n"
                + "log4j.appender.thread.layout=org.apache.log4j.PatternLayout\n"
                + "log4j.appender.thread.layout.ConversionPattern=%m%n\n").getBytes());
        WebApp app = new WebApp(base).start();
        File file = new File(base, "logs/app-thread.log");
        String log;
        try {
            String body = app.get("/log?id=1");
            assertTrue(body.endsWith("response 19999\n"));
            app.get("/log?id=2");
            // The block is written when the filter ends, just after the client has the response.
            for (int i = 0; i < 50 && !(log = new String(Files.readAllBytes(file.toPath()))).contains("request 2"); i++) Thread.sleep(100);
        } finally {
            app.stop();
        }
        log = new String(Files.readAllBytes(file.toPath()));
        // Two blocks in request order, each with Thread and Session headers, the message and two
        // blank lines. The back reference \1 requires both requests to show one session ID.
        assertTrue(log, log.matches("(?s)Thread: [^\n]+\nSession: ([0-9A-F]+)\n\nhello from request 1\n\n\n"
                + "Thread: [^\n]+\nSession: \\1\n\nhello from request 2\n\n\n"));
    }
}
