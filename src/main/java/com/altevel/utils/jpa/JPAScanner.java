/*
 * Collects the names of entity classes in a jar without loading them. Each .class entry is parsed
 * as bytecode with Javassist, and a class counts when its runtime-visible annotations include
 * javax.persistence.Entity. scan(File) uses a fresh scanner per call, so results from separate
 * jars never mix.
 */
package com.altevel.utils.jpa;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;

/**
 * Находит в jar-файле классы, помеченные аннотацией javax.persistence.Entity
 */
public class JPAScanner  {

    private final Set<String> classes = new HashSet<String>();

    public static Set<String> scan(File source) throws Exception {
        JPAScanner scanner = new JPAScanner();
        scanner.scanJar(source);
        return scanner.classes;
    }

    private void scanJar(File file) throws Exception {
        // The jar is closed in the finally block even when parsing an entry throws; that exception
        // then leaves scan.
        JarFile jarFile = new JarFile(file);
        try {
            Enumeration<JarEntry> enumEntries= jarFile.entries();
            while (enumEntries.hasMoreElements()) {
                JarEntry entry = enumEntries.nextElement();
                if (entry.getName().endsWith(".class")){
                    scan(jarFile.getInputStream(entry));
                }
            }
        } finally {
            jarFile.close();
        }
    }

    private void scan(InputStream inputStream) throws Exception {
        DataInputStream dstream= new DataInputStream(inputStream);
        ClassFile cf= new ClassFile(dstream);

        // Only the runtime-visible annotations attribute is read, which is where Entity is
        // recorded; a class without that attribute yields null and is skipped.
        AnnotationsAttribute attribute = (AnnotationsAttribute)cf.getAttribute(AnnotationsAttribute.visibleTag);
        if (attribute!=null && attribute.getAnnotation("javax.persistence.Entity")!=null){
            classes.add(cf.getName());
            System.out.println(cf.getName());
        }
    }
}
