/*
 * Exports the inherited url at HEAD into the inherited path, after deleting that directory and
 * recreating it; any client failure becomes a BuildException keeping its cause.
 */
package com.altevel.ant;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.tigris.subversion.javahl.Revision;
import org.tmatesoft.svn.core.javahl.SVNClientImpl;

/**
 * Task for subversion export
 **/
public class SVNExport extends SVNTask
{
    @Override
    public void execute()
        throws BuildException
    {
        File file = new File(path);
        com.altevel.utils.FileManager.delete(file);
        file.mkdirs();
        SVNClientImpl client = super.getSVN();
        try
        {
            client.doExport(url, path, Revision.HEAD, true);
        }
        catch(Exception e)
        {
            throw new BuildException(e.toString(), e);
        }
   }
}
