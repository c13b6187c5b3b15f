/*
 * Tests the RTF bookmark tools on small hand-built documents. RTFBookMarkResolver replaces named
 * bookmarks in a stream, and RTFTemplate prints a template's DOCUMENT bookmark repeatedly between
 * its header and footer. RTFBookMarkBlank lays records out as face and back pages. Expected
 * outputs are whole strings, so every byte outside the bookmarks must pass through unchanged. The
 * last test runs both classes' mains against files in a temporary folder.
 */
package com.altevel.rtf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altevel.Java;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RTFTest {

    /**
     * Filler paragraph that puts ordinary text between the bookmarks and the end of the document.
     */
    private static final String PAD = "\\pard\\plain the padding paragraph that keeps the marker away from the end\\par\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Wraps text in the RTF bookmark start and end groups for name.
     */
    private static String mark(String name, String text) {
        return "{\\*\\bkmkstart " + name + "}" + text + "{\\*\\bkmkend " + name + "}";
    }

    /**
     * A document whose DOCUMENT bookmark holds body, with one PAD before it and two after. The
     * text outside DOCUMENT forms the header and footer.
     */
    private static String template(String body) {
        return "{\\rtf1\\ansi " + PAD + mark("DOCUMENT", body) + PAD + PAD + "}";
    }

    /**
     * Reads the arguments as key, value pairs; an odd count runs past the end at pairs[i + 1].
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void resolverReplacesBookmarksToTheLastByte() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // KEEP has no value, so it stays with its markers. NAME's markers and old text give way to
        // the escaped value, and the trailing {c} group must still be copied.
        RTFBookMarkResolver.execute(new ByteArrayInputStream(("a " + mark("KEEP", "x") + " b " + mark("NAME", "old") + " {c}").getBytes()),
                out, map("NAME", "Иван {1}\\"));
        assertEquals("a " + mark("KEEP", "x") + " b \\uc1\\u1048?\\uc1\\u1074?\\uc1\\u1072?\\uc1\\u1085? \\{1\\}\\\\ {c}", out.toString());

        try {
            // A start marker with no end, followed by eight PADs, must end in an IOException.
            RTFBookMarkResolver.execute(new ByteArrayInputStream(("a {\\*\\bkmkstart NAME}" + PAD + PAD + PAD + PAD + PAD + PAD + PAD + PAD).getBytes()),
                    new ByteArrayOutputStream(), map("NAME", "v"));
            fail("a bookmark without its end");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void templateReportPrintsBodiesBetweenHeaderAndFooter() throws Exception {
        RTFTemplate template = new RTFTemplate(true);
        template.addTemplate("one", new ByteArrayInputStream(template("[1:" + mark("TEST", "x") + "]").getBytes()));
        template.addTemplate("two", new ByteArrayInputStream(template("[2:" + mark("TEST", "x") + "]").getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RTFTemplate.Report report = template.create(out);
        report.print("one", map("TEST", "a"));
        // page writes \page between the two bodies.
        report.page();
        report.print("two", map("TEST", "b"));
        try {
            // An unknown template name must throw.
            report.print("three", map());
            fail();
        } catch (RuntimeException expected) {
        }
        report.close();
        template.destroy();
        // One header and one footer surround both bodies. DOCUMENT's markers are gone and each
        // TEST bookmark holds its value.
        assertEquals("{\\rtf1\\ansi " + PAD + "[1:a]\\page [2:b]" + PAD + PAD + "}", out.toString());
    }

    @Test
    public void blankPutsFacesThenBacksPerPage() throws Exception {
        // The F part before PAGE is the face and the B part after it the back. PAGE's own text,
        // "skipped", must never appear.
        String body = "<F " + mark("NAME", "n") + ">" + mark("PAGE", "skipped") + "<B " + mark("NAME", "n") + ">";
        // Two records per page. Records 1 and 2 give a face page and a back page, and record 3
        // starts a new pair: F1 F2, B1 B2, F3, B3, with \page between.
        RTFBookMarkBlank blank = new RTFBookMarkBlank(2);
        blank.initialize(new ByteArrayInputStream(template(body).getBytes()), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        RTFBookMarkBlank.Builder builder = blank.newBuilder(out);
        for (String name : new String[] {"1", "2", "3"}) builder.add(map("NAME", name));
        builder.close();
        blank.close();
        assertEquals("{\\rtf1\\ansi " + PAD + "<F 1><F 2>\\page <B 1><B 2>\\page <F 3>\\page <B 3>" + PAD + PAD + "}", out.toString());
    }

    @Test
    public void bothMainsRunFromAFolderOfTemplates() throws Exception {
        // The mains run with the temporary root as working folder. d is the folder named d: under
        // it, holding test/rtf.
        File d = tmp.newFolder("d:", "test", "rtf").getParentFile().getParentFile();
        Files.write(new File(d, "temp1.rtf").toPath(), template("<" + mark("TEST", "x") + ">").getBytes());
        Files.write(new File(d, "temp2.rtf").toPath(), template("(" + mark("TEST", "x") + ")").getBytes());
        // Reads temp1.rtf and temp2.rtf from d and writes temp.rtf. The asserted fragments show
        // bodies from the two templates taking turns, with Value 19 in temp2's body as the last
        // one before the footer.
        Java.run(tmp.getRoot(), "", "com.altevel.rtf.RTFTemplate");
        String report = new String(Files.readAllBytes(new File(d, "temp.rtf").toPath()));
        assertTrue(report.contains("<Value 0>(Value 1)<Value 2>"));
        assertTrue(report.contains("(Value 19)" + PAD));

        // FAMILY lies in the face and SMOKE in the back, split by PAGE; the main fills them and
        // writes result.rtf.
        Files.write(new File(d, "test/rtf/template.rtf").toPath(), template("<" + mark("FAMILY", "x") + mark("PAGE", "") + PAD + "-" + mark("SMOKE", "") + ">").getBytes());
        Java.run(tmp.getRoot(), "", "com.altevel.rtf.RTFBookMarkBlank");
        String result = new String(Files.readAllBytes(new File(d, "test/rtf/result.rtf").toPath()));
        // The filled FAMILY value appears as unicode escapes followed by 999.
        assertTrue(result.contains("<\\uc1\\u1060?\\uc1\\u1072?\\uc1\\u1084?\\uc1\\u1080?\\uc1\\u1083?\\uc1\\u1080?\\uc1\\u1103? 999"));
        assertTrue(result.contains("-\\uc1\\u1044?\\uc1\\u1072?>" + PAD));
    }
}
