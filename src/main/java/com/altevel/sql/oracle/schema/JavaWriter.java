/*
 * Writes Java text to a `PrintWriter`, putting the current run of tab characters before each new
 * line. The indentation is added lazily when a line's first text is printed, so an `indent` or
 * `unindent` call after `println` affects the next line. `print`, `println`, `indent` and
 * `unindent` return the writer so calls chain. Callers must call `flush`, because this class never
 * closes the stream.
 */
package com.altevel.sql.oracle.schema;

import java.io.OutputStream;
import java.io.PrintWriter;

public class JavaWriter{
    private final PrintWriter out;
    private boolean newline;
    private String indent = "" ;
    public JavaWriter(OutputStream out){
        this(new PrintWriter(out));
        newline = true ;
    }
    public JavaWriter(PrintWriter out){
        this.out = out;
    }
    public JavaWriter print(String s){
        if(newline)
            out.print(indent);
        newline = false ;
        out.print(s);
        return this ;
    }
    public JavaWriter println(){
        out.println();
        newline = true ;
        return this ;
    }
    public JavaWriter println(String s){
        if(newline)
            out.print(indent);
        out.println(s);
        newline = true ;
        return this ;
    }
    public JavaWriter indent(){
        indent = indent + '\t' ;
        return this ;
    }
    /**
     * Removes one tab, and never goes below empty.
     */
    public JavaWriter unindent(){
        if(indent.length()>1)
            indent = indent.substring(0, indent.length()-1);
        else
            indent = "" ;
        return this ;
    }
    public void flush(){
        out.flush();
    }
}
