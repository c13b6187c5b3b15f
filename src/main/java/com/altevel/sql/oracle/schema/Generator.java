/*
 * Generates Java source code from an Oracle schema. It reads command-line options, connects
 * through the thin driver and loads a `Schema` filtered by package and type lists. It then writes
 * one file per object type and per collection type into a `types` subdirectory and subpackage. It
 * also writes one `OraPackage` subclass per PL/SQL package into the target directory. The work
 * runs in the order `types`, `collections`, `packages`, and all text goes through `JavaWriter` to
 * get its indentation. Type names are mapped by `getJavaType`/`getJavaName`, where a leading `@`
 * marks a package record and a leading `*` marks a cursor or table of records.
 */
package com.altevel.sql.oracle.schema;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;

public class Generator {

    public static void main(String... args) throws Exception {
        // Registers the driver explicitly so that `DriverManager` can resolve the thin URL built
        // below.
        DriverManager.registerDriver(new OracleDriver());
        String url = null;
        String user = null;
        String password = null;
        String pkg = null;
        String file = null;
        String packages = null;
        String types = null;
        // The loop steps one argument at a time, so each value is also compared against the flags.
        // Unknown arguments are ignored, and a repeated flag keeps its last value.
        for (int i = 0; i < args.length; i++) {
            if ("-url".equals(args[i]))
                url = args[i + 1];
            else if ("-user".equals(args[i]))
                user = args[i + 1];
            else if ("-password".equals(args[i]))
                password = args[i + 1];
            else if ("-pkg".equals(args[i]))
                pkg = args[i + 1];
            else if ("-dir".equals(args[i]))
                file = args[i + 1];
            else if ("-packages".equals(args[i]))
                packages = args[i + 1];
            else if ("-types".equals(args[i]))
                types = args[i + 1];
        }
        // Only a missing -url prints the usage text and stops before any connection is opened.
        if (url == null) {
            System.out.println("Call with [-option value]");
            System.out.println("\t-url url to database");
            System.out.println("\t-user user of database");
            System.out.println("\t-password password of database");
            System.out.println("\t-pkg java pkg of new classes");
            System.out.println("\t-dir directory of new classes");
            System.out.println("\t-packages list of oracle package filter [;]");
            System.out.println("\t-types list of oracle types filter [;]");
            return;
        }
        OracleConnection con = (OracleConnection) DriverManager.getConnection("jdbc:oracle:thin:@" + url, user, password);
        // The finally block closes the connection whether or not generation throws.
        try {
            generate(con, pkg, new File(file), packages == null ? null : packages.split(";"), types == null ? null : types.split(";"));
        } finally {
            con.close();
        }
    }

    /**
     * Loads the filtered schema over the connection, which must be an `OracleConnection` for the
     * cast, and then writes the sources from it.
     */
    public static void generate(Connection con, String packageName, File dir, String[] pkgFilter, String[] typeFilter) throws Exception {
        Schema schema = new Schema();
        schema.load((OracleConnection) con, pkgFilter, typeFilter);
        generate(schema, packageName, dir);
    }

    /**
     * Type and collection classes are written to dir/types in package `packageName.types`. Package
     * classes go directly into `dir` under `packageName`.
     */
    public static void generate(Schema schema, String packageName, File dir) throws Exception {
        types(schema, packageName, dir);
        collections(schema, packageName, dir);
        packages(schema, packageName, dir);
    }

    private static void packages(Schema schema, String packageName, File dir) throws Exception {
        for (com.altevel.sql.oracle.schema.Package pkg : schema.getPackages()) {
            String className = getJavaName(pkg.getName() == null ? "SYS" : pkg.getName(), true);
            File f = new File(dir, className + ".java");
            // An existing file is overwritten. Unlike type files, package files are not made
            // read-only afterwards.
            FileOutputStream file = new FileOutputStream(f);
            try {
                JavaWriter out = new JavaWriter(file) ;
                out.println("package " + packageName + ";");
                out.println();
                out.println("import java.sql.*;");
                // Type and collection classes live in the ".types" subpackage written by types()
                // and collections(). The import is left out when there are neither.
                if (schema.getTypes().length > 0 || schema.getCollections().length > 0)
                    out.println("import " + packageName + ".types.*;");
                
                out.println("import com.altevel.sql.*;");
                out.println("import com.altevel.sql.oracle.*;");
                out.println();
                if (pkg.getName() != null) {
                    out.println("@SQLName(\"" + pkg.getName() + "\")");
                }
                // The generated constructor hands the Connection to `OraPackage`, and the
                // generated method bodies refer to a `con` variable.
                out.println("public class " + className + " extends OraPackage{");
                out.indent();
                {
                    out.println("public " + className + "(Connection con){");
                    out.indent();
                    out.println("super(con);");
                    out.unindent();
                    out.println("}");
                    out.println();
                    // Each function gets a call-based method from `function()`. `select()` adds a
                    // query-based method only when the function's first output is a cursor or a
                    // collection.
                    for (Function function : pkg.getFunctions()) {
                        function(schema, pkg, function, out);
                        select(schema, pkg, function, out);
                    }
                    // Only package types whose names start with '@' become nested static classes,
                    // with the prefix dropped, e.g. "@EMP_REC" becomes `EmpRec`.
                    for (Type type : pkg.getTypes()) {
                        if (type.getName().startsWith("@")) {
                            out.println("public static class " + getJavaName(type.getName().substring(1), true) + "{");
                            out.indent();
                            typebody(type, out);
                            out.unindent();
                            out.println("}");
                        }
                    }
                }
                out.unindent();
                out.println("}");
                out.flush();
            } finally {
                file.close();
            }
        }
    }

    // cursor types are marked with a leading '*'
    private static boolean isCursor(Field field) {
        // The same prefix makes `getJavaType` map the type to a `java.util.List` of the record
        // class.
        if (field.getType().startsWith("*"))
            return true;
        return false;
    }

    /**
     * Emits a method taking the IN parameters plus a `ResultSetReader` and `Order` varargs. The
     * method runs a table() query over the function and passes the `ResultSet` to `reader.parse`.
     * For example, HR.GET_EMPS(P_DEPT) returning records with fields EMP_ID and NAME yields
     * "select EMP_ID as empId, NAME as name from table(HR.GET_EMPS(:dept)) t". When no record type
     * is resolved, the query selects "value" instead.
     */
    private static void select(Schema schema, Package pkg, Function function, JavaWriter out) throws Exception {
        Field[] output = function.getOuts();
        Field[] fields = function.getFields();
        ArrayList<Field> cursors = new ArrayList<Field>();
        // Nothing is written unless the first OUT is cursor-typed or a known schema collection.
        if (output.length > 0 && (isCursor(output[0]) || schema.isCollection(output[0].getType()))) {
            Type type = null;
            // For a collection, the columns come from its element type. If this lookup throws, the
            // fallback is the package record named by replacing the first character of the output
            // type with '@', e.g. "*EMP_REC" becomes "@EMP_REC".
            try {
                CollectionType collection = schema.getCollection(output[0].getType());
                type = schema.getType(collection.getChildName());
            } catch (Exception e) {
                if (pkg != null)
                    type = pkg.getType('@' + output[0].getType().substring(1));
            }

            out.print("public void " + getJavaName(function.getName(), false) + "(");
            boolean first = true;
            for (Field field : fields) {
                if (field.isIn()) {
                    if (!first)
                        out.print(", ");
                    out.print(getJavaType(field.getType()));
                    out.print(" ");
                    out.print(getJavaName(field.getName(), false));
                    first = false;
                }
            }
            // The separator is printed only after at least one IN parameter, so a function with no
            // inputs yields "(ResultSetReader reader, ...".
            if (!first)
                out.print(", ");
            out.println("ResultSetReader reader, com.altevel.data.Order... orders) throws Exception{");
            out.indent();

            StringBuilder query = new StringBuilder();
            query.append("select ");
            first = true;
            if (type != null) {
                for (Field field : type.getFields()) {
                    if (!first)
                        query.append(", ");
                    query.append(field.getName()).append(" as ").append(getJavaName(field.getName(), false));
                    first = false;
                }
            } else {
                query.append("value");
            }
            query.append(" from table(");
            if (pkg.getName() != null) {
                query.append(pkg.getName()).append('.');
            }
            query.append(function.getName()).append("(");
            first = true;
            for (Field field : fields) {
                // The null-name check skips the unnamed return slot. The bind names are the
                // camel-case names, so they match the `st.set` calls emitted below.
                if (field.getName() != null && field.isIn()) {
                    if (!first)
                        query.append(", ");
                    query.append(':').append(getJavaName(field.getName(), false));
                    first = false;
                }
            }
            query.append(")) t");

            out.println("OracleStatement st = Oracle.execute(con, \"" + query + "\", orders);");
            out.println("try{");
            out.indent();
            for (Field field : fields) {
                if (field.getName() != null && field.isIn()) {
                    out.println("st.set(\"" + getJavaName(field.getName(), false) + "\", " + getJavaName(field.getName(), false) + ");");
                }
            }
            out.println("st.execute();");
            out.println("ResultSet rs = st.getResultSet();");
            // In the generated code, the nested try/finally blocks close the `ResultSet` before
            // the statement.
            out.println("try{");
            out.indent();
            {
                out.println("reader.parse(rs);");
            }
            out.unindent();
            out.println("}finally{");
            out.indent().println("rs.close();").unindent();
            out.println("}");
            out.unindent();
            out.println("}finally{");
            out.indent().println("st.close();").unindent();
            out.println("}");
            out.unindent();
            out.println("}");
            out.flush();
        }
    }

    /**
     * Emits a method that calls the routine through "{:result = call pkg.fn(:a, :b)}", or without
     * ":result =" when there is no return slot. The mode picks the return type. Mode 0 gives void.
     * Mode 1 gives a List of the record class for one cursor. Mode 2 gives the mapped type of one
     * non-cursor output. Mode 3 gives a generated interface with one getter per OUT field,
     * returned as an anonymous implementation.
     */
    private static void function(Schema schema, Package pkg, Function function, JavaWriter out) throws Exception {
        Field[] output = function.getOuts();
        Field[] fields = function.getFields();
        ArrayList<Field> cursors = new ArrayList<Field>();
        for (Field field : output) {
            if (isCursor(field))
                cursors.add(field);
        }

        String result;
        // 0: no output, 1: single cursor, 2: single value, 3: several outputs
        int mode;
        if (output.length == 0) {
            result = "void";
            mode = 0;
        } else if (output.length == 1) {
            if (isCursor(output[0])) {
                mode = 1;
                // Returns before anything is written, so a pipelined single-cursor function only
                // gets the method from `select()`.
                if (function.isPipelined())
                    return;
                // For example, output type "*EMP_REC" gives `java.util.List<EmpRec>`.
                result = "java.util.List<" + getJavaName(output[0].getType().substring(1), true) + ">";
            } else {
                result = getJavaType(output[0].getType());
                mode = 2;
            }
        } else {
            mode = 3;
            // The interface is written before the method that returns it, named in class style,
            // e.g. GET_TOTALS becomes `GetTotals`. Its getters come from the fields marked
            // `isOut`.
            out.println("public static interface " + getJavaName(function.getName(), true) + "{");
            out.indent();
            for (Field field : function.getFields()) {
                if (field.isOut()) {
                    out.println("public " + getJavaType(field.getType()) + " get" + getJavaName(field.getName(), true) + "();");
                }
            }
            out.unindent();
            out.println("}");
            result = getJavaName(function.getName(), true);
        }
        out.println();
        out.print("public " + result + " " + getJavaName(function.getName(), false) + "(");
        boolean first = true;
        for (Field field : fields) {
            if (field.isIn()) {
                if (!first)
                    out.print(", ");
                // The cursor prefix is stripped and the record class is wrapped in a List. '@'
                // records map to their nested class name.
                if (isCursor(field))
                    out.print("java.util.List<" + getJavaType(field.getType().substring(1)) + ">");
                else if (field.getType().startsWith("@"))
                    out.print(getJavaType(field.getType().substring(1)));
                else
                    out.print(getJavaType(field.getType()));
                out.print(" ");
                out.print(getJavaName(field.getName(), false));
                first = false;
            }
        }
        out.println(") throws Exception{");
        out.indent();

        StringBuilder query = new StringBuilder();
        query.append("{");
        // A nameless first field is the function's return value. It is bound as ":result", which
        // matches `getJavaName(null)` returning "result" in the `st.reg` call. For example,
        // HR.TOTAL(P_DEPT) returning NUMBER gives "{:result = call HR.TOTAL(:dept)}".
        if (fields.length > 0 && fields[0].getName() == null) {
            query.append(":result = ");
        }
        query.append("call ");
        if (pkg.getName() != null) {
            query.append(pkg.getName()).append('.');
        }
        query.append(function.getName()).append("(");
        first = true;
        for (Field field : fields) {
            if (field.getName() != null) {
                if (!first)
                    query.append(", ");
                query.append(':').append(getJavaName(field.getName(), false));
                first = false;
            }
        }
        query.append(")}");

        out.println("OracleStatement st = Oracle.execute(con, \"" + query + "\");");
        out.println("try{");
        out.indent();
        {
            // IN fields are bound by their camel-case names. OUT fields are registered by the
            // `typeOf` constant when it is scalar, by the generated class when they are a schema
            // collection or object, and as a cursor otherwise. A field that is both IN and OUT
            // gets both calls.
            for (Field field : fields) {
                if (field.isIn()) {
                    out.println("st.set(\"" + getJavaName(field.getName(), false) + "\", " + getJavaName(field.getName(), false) + ");");
                }
                if (field.isOut()) {
                    String type = typeOf(field.getType());
                    if (type == null) {
                        if (schema.isCollection(field.getType()) || schema.isObject(field.getType())) {
                            out.println("st.reg(\"" + getJavaName(field.getName(), false) + "\", " + getJavaName(field.getType(), true) + ".class);");
                        } else
                            out.println("st.reg(\"" + getJavaName(field.getName(), false) + "\", oracle.jdbc.OracleTypes.CURSOR);");
                    } else {
                        out.println("st.reg(\"" + getJavaName(field.getName(), false) + "\", " + typeOf(field.getType()) + ");");
                    }
                }
            }
            out.println("st.execute();");
            // Modes 1 and 3 first copy each OUT into a final local "_name". Cursors are read with
            // `st.getCursor` and the record class, other values with `st.get` and the Java type.
            // Being final lets the mode-3 anonymous class capture them. Mode 0 emits nothing after
            // `execute`.
            switch (mode) {
            case 1:
            case 3:
                for (Field field : fields) {
                    if (field.isOut()) {
                        if (isCursor(field)) {
                            out.print( "final java.util.List<" +getJavaName(field.getType().substring(1), true) + "> _" + getJavaName(field.getName(), false) + " = ");
                            out.println( "st.getCursor(\"" + getJavaName(field.getName(), false) + "\", " + getJavaName(field.getType().substring(1), true) + ".class);");
                        } else {
                            out.print("final " + getJavaType(field.getType()) + " _" + getJavaName(field.getName(), false) + " = ");
                            out.println("st.get(\"" + getJavaName(field.getName(), false) + "\", " + getJavaType(field.getType()) + ".class);");
                        }
                    }
                }
                switch (mode) {
                case 1: {
                    // Emits a return statement for each field marked `isOut`.
                    for (Field field : fields) {
                        if (field.isOut()) {
                            out.println("return _" + getJavaName(field.getName(), false) + ";");
                        }
                    }
                }
                    break;
                case 3: {
                    out.println("return new " + getJavaName(function.getName(), true) + "(){");
                    out.indent();
                    {
                        for (Field field : function.getFields()) {
                            if (field.isOut()) {
                                out.println("public " + getJavaType(field.getType()) + " get" + getJavaName(field.getName(), true) + "(){");
                                out.indent();
                                {
                                    out.println("return _" + getJavaName(field.getName(), false) + ";");
                                }
                                out.unindent();
                                out.println("}");
                            }
                        }
                    }
                    out.unindent();
                    out.println("};");
                }
                    break;
                }
                break;
            // A single value is returned straight from `st.get`, with no local copy.
            case 2: {
                for (Field field : fields) {
                    if (field.isOut()) {
                        out.println("return st.get(\"" + getJavaName(field.getName(), false) + "\", " + getJavaType(field.getType()) + ".class);");
                    }
                }
            }
                break;
            }
        }
        out.unindent();
        out.println("}finally{");
        out.indent();
        {
            out.println("st.close();");
        }
        out.unindent();
        out.println("}");
        out.unindent();
        out.println("}");
    }

    /**
     * For every field, emits a private member annotated with the Oracle column name, then a getter
     * and setter. String setters truncate to the field length. With length 10, "abcdefghijkl" is
     * stored as "abcdefghij", and null stays null.
     */
    private static void typebody(Type type, JavaWriter out) throws Exception {
        for (Field field : type.getFields()) {
            out.println("@SQLName(\"" + field.getName() + "\")");
            out.println("private " + getJavaType(field.getType()) + " " + getJavaName(field.getName(), false) + ";");
        }
        for (Field field : type.getFields()) {
            out.println("public " + getJavaType(field.getType()) + " get" + getJavaName(field.getName(), true) + "(){");
            out.indent();
            {
                out.println("return this." + getJavaName(field.getName(), false) + ";");
            }
            out.unindent();
            out.println("}");
            out.println("public void set" + getJavaName(field.getName(), true) + "(" + getJavaType(field.getType()) + " value){");
            out.indent();
            {
                if ("String".equals(getJavaType(field.getType())))
                    out.println("value = value==null?null:value.substring(0, value.length()>" + field.getLength() + "?" + field.getLength() + ":value.length());");
                out.println("this." + getJavaName(field.getName(), false) + " = value;");
            }
            out.unindent();
            out.println("}");
        }
    }

    /**
     * Writes each schema object type as a final class implementing `OraStruct`. The file is made
     * writable before it is opened, so a rerun can overwrite a copy that an earlier run left
     * read-only.
     */
    private static void types(Schema schema, String packageName, File dir) throws Exception {
        dir = new File(dir, "types");
        dir.mkdirs();
        packageName = packageName + ".types";
        for (Type type : schema.getTypes()) {
            String className = getJavaName(type.getName(), true);
            File f = new File(dir, className + ".java");
            f.setWritable(true);
            FileOutputStream file = new FileOutputStream(f);
            try {
                JavaWriter out = new JavaWriter(file) ;
                out.println("package " + packageName + ";");
                out.println("import com.altevel.sql.*;");
                out.println("import com.altevel.sql.oracle.*;");
                out.println("@SQLName(\"" + type.getName() + "\")");
                out.println("public final class " + className + " implements OraStruct{");
                {
                    out.indent();
                    typebody(type, out.indent());
                    out.unindent();
                }
                out.println("}");
                out.flush();
            } finally {
                file.close();
            }
            // The finished file is marked read-only.
            f.setReadOnly();
        }
    }

    /**
     * Writes each collection as a final ArrayList subclass implementing `OraArray` of the mapped
     * element type. For example, NUM_LIST of NUMBER becomes `NumList extends
     * java.util.ArrayList<Number>`. Read-only handling is the same as in `types()`.
     */
    private static void collections(Schema schema, String packageName, File dir) throws Exception {
        dir = new File(dir, "types");
        dir.mkdirs();
        packageName = packageName + ".types";
        for (CollectionType type : schema.getCollections()) {
            String className = getJavaName(type.getName(), true);
            File f = new File(dir, className + ".java");
            f.setWritable(true);
            FileOutputStream file = new FileOutputStream(f);
            try {
                JavaWriter out = new JavaWriter(file) ;
                out.println("package " + packageName + ";");
                out.println("import com.altevel.sql.*;");
                out.println("import com.altevel.sql.oracle.*;");
                out.println("@SQLName(\"" + type.getName() + "\")");
                String element = getJavaType(type.getChildName());
                out.println("public final class " + className + " extends java.util.ArrayList<" + element + "> implements OraArray<" + element + ">{");
                out.println("}");
                out.flush();
            } finally {
                file.close();
            }
            f.setReadOnly();
        }
    }

    /**
     * Maps an Oracle scalar type name to the java.sql.Types constant used to register an OUT
     * parameter, and null means no scalar mapping. NUMBER registers as NUMERIC, so a fraction
     * survives into the Number that getJavaType maps it to.
     */
    private static String typeOf(String ora) {
        if ("NUMBER".equals(ora))
            return "Types.NUMERIC";
        if ("BOOLEAN".equals(ora))
            return "Types.BOOLEAN";
        if ("CHAR".equals(ora))
            return "Types.VARCHAR";
        if ("VARCHAR".equals(ora))
            return "Types.VARCHAR";
        if ("VARCHAR2".equals(ora))
            return "Types.VARCHAR";
        if ("DATE".equals(ora))
            return "Types.TIMESTAMP";
        if ("TIMESTAMP".equals(ora))
            return "Types.TIMESTAMP";
        // A null result makes `function()` register the parameter as a generated class or as a
        // cursor.
        return null;
    }

    /**
     * Scalar Oracle types map to boxed Java types. A package record ("@" name) maps to its nested
     * class and a table of records ("*" name) to a List of it. Any other name is taken to be a
     * generated class and converted with getJavaName.
     */
    private static String getJavaType(String ora) {
        if (ora != null && ora.startsWith("@"))
            return getJavaName(ora.substring(1), true);
        if (ora != null && ora.startsWith("*"))
            return "java.util.List<" + getJavaName(ora.substring(1), true) + ">";
        if ("NUMBER".equals(ora))
            return "Number";
        if ("BOOLEAN".equals(ora))
            return "Boolean";
        if ("VARCHAR".equals(ora))
            return "String";
        if ("CHAR".equals(ora))
            return "String";
        if ("VARCHAR2".equals(ora))
            return "String";
        if ("DATE".equals(ora))
            return "java.util.Date";
        if ("TIMESTAMP".equals(ora))
            return "java.util.Date";
        // For example, "EMP_REC" becomes `EmpRec`. A null name becomes `Result`, through
        // `getJavaName`.
        return getJavaName(ora, true);
    }

    /**
     * A null name becomes "result", and one leading "p_" is dropped in any case. Underscores are
     * removed and the following character is uppercased, while every other character is
     * lowercased. `isClass` uppercases the first character. Traces: ("P_EMP_ID", false) gives
     * `empId`, and ("EMP_ID", true) gives `EmpId`.
     */
    private static String getJavaName(String ora, boolean isClass) {
        if (ora == null)
            ora = "result";
        if (ora.toLowerCase().startsWith("p_"))
            ora = ora.substring(2);
        StringBuilder str = new StringBuilder();
        boolean upper = isClass;
        for (char c : ora.toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                if (upper)
                    str.append(Character.toUpperCase(c));
                else
                    str.append(Character.toLowerCase(c));
                upper = false;
            }
        }
        String s = str.toString();
        // The regex matches '#', and "\\$" is a literal dollar in the replacement, so "X#Y" with
        // `isClass` false becomes `x$y`.
        s = s.replaceAll("\\#", "\\$");
        // Only these six lowercase results get an underscore prefix, so "CLASS" becomes `_class`
        // as a member name but `Class` as a class name.
        if ("class".equals(s) || "package".equals(s) || "import".equals(s) || "int".equals(s) || "byte".equals(s) || "long".equals(s))
            s = "_" + s;
        return s;
    }
}
