/*
 * Builds a class model from JClass, JField, JMethod, JBody and JAttribute, and renders it to
 * source. It saves that source next to a second generated class, compiles both with the system
 * Java compiler, and loads the result to run it. The chain checks that the rendered text is valid
 * Java that behaves as modelled, not only that it holds the expected fragments.
 */
package com.altevel.utils.jgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JGenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void generatedSourceCompilesAndRuns() throws Exception {
        JClass clazz = new JClass("gen.pkg.Names", false);
        clazz.add(new JType(Runnable.class));
        clazz.add(new JAnnotation(Deprecated.class));
        // The ${list} placeholder in the body is filled from the bound class, so the field starts
        // as a new ArrayList.
        clazz.add(new JField("names", new JType(List.class).addGenerics(new JType(String.class)))
                .setModifiers(Modifier.PUBLIC | Modifier.STATIC).setBody(new JBody("new ${list}<String>()").set("list", java.util.ArrayList.class)));
        // other.pkg.Map shares its simple name with the imported java.util.Map, so the rendered
        // source must keep it qualified, as the check below expects.
        clazz.add(new JField("cache", new JType(Map.class).addGenerics(new JType(String.class), new JType("other.pkg.Map")))
                .setBody("null"));
        clazz.setStaticBlock("names.add(\"static\");");
        JMethod run = new JMethod("run").setType(new JType("void"));
        run.setModifiers(Modifier.PUBLIC);
        // Trace: the static block leaves names as [static], size returns 1, and run appends
        // String.valueOf(1), which gives [static, 1].
        run.setBody(new JBody("names.add(${type}.valueOf(${n}.size(names)));").set("type", String.class).set("n", new JType("gen.pkg.Names")));
        clazz.add(run);
        JMethod size = new JMethod("size").setType(new JType("int"));
        size.setModifiers(Modifier.PUBLIC | Modifier.STATIC);
        size.add(new JAttribute("list", new JType(List.class).addGenerics(new JType(String.class))));
        size.setBody("return list.size();");
        clazz.add(size);

        String text = clazz.toString();
        assertTrue(text, text.startsWith("package gen.pkg;"));
        assertTrue(text, text.contains("import java.util.List;"));
        assertTrue(text, text.contains("Map<String, other.pkg.Map> cache"));

        File src = tmp.newFolder("src");
        clazz.saveTo(src);
        // The second class is saved because the cache field refers to other.pkg.Map, and that
        // class has to compile alongside Names.
        JClass other = new JClass("other.pkg.Map", true);
        other.saveTo(src);
        File out = tmp.newFolder("out");
        // A result of 0 means the compiler succeeded; the paths show that saveTo lays files out in
        // package folders.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(),
                new File(src, "gen/pkg/Names.java").getPath(), new File(src, "other/pkg/Map.java").getPath()));
        try (URLClassLoader loader = new URLClassLoader(new URL[] {out.toURI().toURL()})) {
            Class<?> names = loader.loadClass("gen.pkg.Names");
            // This cast works only if the JType added first became an interface that the generated
            // class implements.
            Runnable runnable = (Runnable) names.getDeclaredConstructor().newInstance();
            runnable.run();
            assertEquals("[static, 1]", names.getField("names").get(null).toString());
        }
    }
}
