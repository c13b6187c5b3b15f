/*
 * Ant task that runs a bundled helper executable on a destination and a source directory. The
 * executable is unpacked once per class load from the first entry of the junction.zip resource
 * into a temporary .exe file that is removed when the JVM exits. execute runs it with -D on the
 * destination when that already exists, then with the destination and source paths, failing the
 * build on a nonzero exit.
 */
package com.altevel.ant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Create junction folder
 **/
public class Junction extends Task
{
    private static final File junction;

    /**
     * A read failure here aborts class initialisation with a RuntimeException, so the task cannot
     * be used at all in that JVM.
     */
    static
    {
        try
        {
            junction = File.createTempFile("junc", ".exe");
            InputStream in = Junction.class.getResourceAsStream("junction.zip");
            try
            {
                ZipInputStream zip = new ZipInputStream(in);
                // Only the first entry is read; after getNextEntry, read returns that entry's
                // bytes until it reports -1 at the entry's end.
                zip.getNextEntry();
                FileOutputStream out = new FileOutputStream(junction);
                try
                {
                    int c;
                    while((c = zip.read()) > -1)
                        out.write(c);
                }
                finally
                {
                    out.close();
                }
                zip.close();
            }
            finally
            {
                in.close();
            }

            junction.deleteOnExit();
        }
        catch(IOException e)
        {
            throw new RuntimeException("Error of load junction.exe:" + e);
        }
    }

    private String src;
    private String dst;

    @Override
    public void execute()
        throws BuildException
    {
        try
        {
            File src = new File(this.src);
            File dst = new File(this.dst);
            System.out.println(src.getAbsolutePath() + " -> " + dst.getAbsolutePath());
            // This BuildException and every failure below are caught and rewrapped with only their
            // text in the new message.
            if(!src.isDirectory()) throw new BuildException("SRC must be directory");

            // With src a and an existing dst b, the commands are the quoted exe path, -D and the
            // quoted absolute b; then the quoted exe path, the quoted absolute b and the quoted
            // absolute a.
            if(dst.exists())
            {
                StringBuilder builder = new StringBuilder();
                builder.append('"').append(junction.getAbsolutePath()).append('"').append(" -D ").append('"').append(dst.getAbsolutePath()).append('"');
                execute(builder.toString());
            }
            StringBuilder builder = new StringBuilder();
            builder.append('"').append(junction.getAbsolutePath()).append('"').append(" \"").append(dst.getAbsolutePath()).append("\"").append(" \"").append(src.getAbsolutePath()).append('"');
            execute(builder.toString());
        }
        catch(Exception e)
        {
            throw new BuildException("Error junction execution: " + e);
        }
    }

    // Execute command
    private void execute(String cmd)
        throws Exception
    {
        // The next command waits for this one to end, and a tool error fails the build.
        Process process = Runtime.getRuntime().exec(cmd);
        process.getInputStream().readAllBytes();
        if(process.waitFor() != 0)
            throw new Exception("Exit code " + process.exitValue() + " of " + cmd);
    }

    //--------------------------------- GETTERS & SETTERS -------------------------------------

    public String getSrc()
    {
        return src;
    }

    public void setSrc(String src)
    {
        this.src = src;
    }

    public String getDst()
    {
        return dst;
    }

    public void setDst(String dst)
    {
        this.dst = dst;
    }
}
