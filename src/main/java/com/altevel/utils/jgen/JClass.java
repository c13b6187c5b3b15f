/*
 * Collects the parts of a generated Java class or interface and writes them out as a source file.
 * Callers add imports, interfaces, fields, annotations and methods. print first extends the import
 * set with each referenced type whose simple name is free. It then writes the package, imports,
 * annotations, header, fields, static block and methods in that order, passing the import set to
 * each part so that imported names render short. The import set is changed by each print, so it
 * accumulates across calls.
 */
package com.altevel.utils.jgen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JClass {

    private final JType type;
    private final boolean isInterface;
    /**
     * Fully qualified names, or package wildcards ending in "*". Any wildcard entry stops the
     * automatic imports in optimize.
     */
    private final Set<String> imports;
    private JType parent;
    private final List<JType> interfaces;
    private final List<JField> fields;
    private final List<JAnnotation> annotations;
    private final List<JMethod> methods;
    private String staticBlock;

    public JClass(String name, boolean aInterface) {
        this(new JType(name), aInterface);
    }

    public JClass(JType type, boolean anInterface) {
        this.type = type;
        this.isInterface = anInterface;
        imports = new HashSet<String>();
        interfaces = new ArrayList<JType>();
        fields = new ArrayList<JField>();
        annotations = new ArrayList<JAnnotation>();
        methods = new ArrayList<JMethod>();
    }

    public JType getType() {
        return type;
    }

    public boolean isInterface() {
        return isInterface;
    }

    public JType getParent() {
        return parent;
    }

    /**
     * For an interface the parent is also put at the front of interfaces, which is what print
     * writes after "extends". For a class it is written as the superclass.
     */
    public void setParent(JType parent) {
        if (isInterface) {
            interfaces.add(0, parent);
        }
        this.parent = parent;
    }

    public JClass add(String imports) {
        this.imports.add(imports);
        return this;
    }

    public JClass add(JType... interfaces) {
        this.interfaces.addAll(Arrays.asList(interfaces));
        return this;
    }

    public JClass add(JField... fields) {
        this.fields.addAll(Arrays.asList(fields));

        return this;
    }

    public JClass add(JAnnotation... annotations) {
        this.annotations.addAll(Arrays.asList(annotations));
        return this;
    }

    public JClass removeAllMethods() {
        methods.clear();
        return this;
    }

    public JClass add(JMethod... methods) {
        this.methods.addAll(Arrays.asList(methods));
        return this;
    }

    public JMethod[] getMethods() {
        return methods.toArray(new JMethod[methods.size()]);
    }

    /**
     * Keeps one method per name plus parameter type names, the last one added winning, and the
     * list order afterwards follows HashMap order. Example: foo(java.lang.String) and
     * foo(java.lang.String[]) both give the key "foo;java.lang.String;", since array depth and
     * generics are not part of the key.
     */
    public void optimizeMethodList() {
        HashMap<String, JMethod> methods = new HashMap<String, JMethod>();
        for (JMethod method : this.methods) {
            methods.put(getMethodDeclaration(method), method);
        }
        this.methods.clear();
        this.methods.addAll(methods.values());
    }

    private String getMethodDeclaration(JMethod method) {
        StringBuilder str = new StringBuilder();
        str.append(method.getName()).append(";");
        for (JAttribute attribute : method.getAttributes()) {
            str.append(attribute.getType().getName()).append(";");
        }
        return str.toString();
    }

    public String getStaticBlock() {
        return staticBlock;
    }

    public void setStaticBlock(String staticBlock) {
        this.staticBlock = staticBlock;
    }

    @Override
    public String toString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        print(out);
        return new String(out.toByteArray());
    }

    public void saveTo(File dir) throws Exception {
        // Dots in the full name become directory levels, so com.a.B under dir is written to
        // dir/com/a/B.java.
        print(new File(dir, getType().getName().replaceAll("\\.", "\\/") + ".java"));
    }

    /**
     * Creates missing parent directories and closes the stream even when printing throws.
     */
    public void print(File file) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            print(out);
        } finally {
            out.close();
        }
    }

    public void print(OutputStream out) {
        print(new PrintStream(out));
    }

    /**
     * Mutates the import set used by print. The parent type's names are not gathered here, so the
     * superclass is shortened only if imported by hand or in java.lang.
     */
    private void optimize() {
        imports.add(getType().getName());
        boolean canit = true;
        for (String imports : this.imports) {
            if (imports.endsWith("*")) {
                canit = false;
            }
        }
        if (canit) {
            Set<String> set = new HashSet<String>();

            for (JType type : interfaces) {
                set.addAll(type.getUseList());
            }


            for (JField field : fields) {
                set.addAll(field.getUseList());
            }
            for (JAnnotation annotation : annotations) {
                set.addAll(annotation.getUseList());
            }
            for (JMethod method : methods) {
                set.addAll(method.getUseList());
            }
            // simple name -> imported type; a simple name already taken is left fully qualified
            Map<String, String> map = new HashMap<String, String>();
            for (String imports : this.imports) {
                map.put(imports.substring(imports.lastIndexOf('.') + 1), imports);
            }
            // The class's own simple name is reserved. A referenced type with the same simple name
            // from another package is therefore not imported and stays fully qualified, e.g.
            // com.y.Record inside generated com.x.Record.
            map.put(type.getSimpleName(), "-");
            // A simple name already taken by an explicit import keeps that import. Otherwise the
            // first name seen wins, and since set order is hash order, which of two clashing names
            // gets imported is not fixed by insertion.
            for (String name : set) {
                String key = name.substring(name.lastIndexOf('.') + 1);
                if (!map.containsKey(key)) {
                    map.put(key, name);
                    imports.add(name);
                }
            }
        }
    }

    public void print(PrintStream out) {
        optimize();

        out.print("package ");
        out.print(type.getPackageName());
        out.println(";");
        if (!imports.isEmpty()) {
            out.println();
        }
        for (String imports : this.imports) {
            JType t = new JType(imports);
            // Dotless names and names in the class's own package get no import line, though they
            // stay in the set for shortening names.
            if (!t.isPrimitive() && !t.getPackageName().equals(getType().getPackageName())) {
                out.print("import ");
                out.print(imports);
                out.println(";");
            }
        }

        out.println();
        for (JAnnotation annotation : annotations) {
            out.println(annotation.toString(imports));
        }

        out.print("public ");
        out.print(isInterface ? "interface " : "class ");
        out.print(type.getSimpleName());

        if (!isInterface) {
            if (parent != null) {
                out.print(" extends ");
                out.print(parent.toString(imports));
            }
            if (!interfaces.isEmpty()) {
                out.print(" implements ");
            }
        } else {
            if (!interfaces.isEmpty()) {
                out.print(" extends ");
            }
        }
        for (int i = 0; i < interfaces.size(); i++) {
            if (i > 0) {
                out.print(", ");
            }
            out.print(interfaces.get(i).toString(imports));
        }


        out.println("{");

        // Each part's rendered text is split on newlines and every line gets one tab, so
        // multi-line fields and methods stay indented; static block lines get two.
        for (JField field : fields) {
            for (String str : field.toString(imports).split("\n")) {
                out.print("\t");
                out.println(str);
            }
        }
        if (staticBlock != null) {
            out.println();
            out.println("\tstatic {");
            for (String str : staticBlock.split("\n")) {
                out.print("\t\t");
                out.println(str);
            }
            out.println("\t}");
        }
        for (JMethod method : methods) {
            out.println();
            for (String str : method.toString(imports).split("\n")) {
                out.print("\t");
                out.println(str);
            }
        }


        out.println("}");
        out.flush();
    }
}
