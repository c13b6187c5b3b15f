/*
 * Runs two checks in separate JVMs through Java.run, with the temporary folder as working
 * directory: DevModeCheck under JUnitCore with developer and user name options, and CodeViewer's
 * main after ScannedAction is copied into a folder there.
 */
package com.altevel.utils.web;

import static org.junit.Assert.assertTrue;

import com.altevel.Java;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void userContextInDeveloperMode() throws Exception {
        // JUnitCore prints "OK (1 test)" only when its one test ran and passed; the full output is
        // the failure message.
        String out = Java.run(tmp.getRoot(), "", "-DEV=true", "-Djava.user.name=dev", "org.junit.runner.JUnitCore", DevModeCheck.class.getName());
        assertTrue(out, out.contains("OK (1 test)"));
    }

    @Test
    public void codeViewerMainScansItsFolder() throws Exception {
        File classes = tmp.newFolder("D:\\Projects\\Sigma\\SigmaUtility\\out\\production\\GWT");
        String name = ScannedAction.class.getName().replace('.', '/') + ".class";
        new File(classes, name).getParentFile().mkdirs();
        Files.copy(new File("target/test-classes", name).toPath(), new File(classes, name).toPath());
        Java.run(tmp.getRoot(), "", "com.altevel.utils.web.CodeViewer");
    }
}
