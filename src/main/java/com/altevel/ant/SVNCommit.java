/*
 * Commits the working copy at the inherited path recursively with an empty log message through the
 * superclass's client; any failure becomes a BuildException keeping its cause.
 */
package com.altevel.ant;

import org.apache.tools.ant.BuildException;
import org.tmatesoft.svn.core.javahl.SVNClientImpl;

/**
 * Task for subversion commit
 **/
public class SVNCommit extends SVNTask
{
    @Override
    public void execute()
        throws BuildException
    {
        SVNClientImpl client = super.getSVN();
        try
        {
            client.commit(new String[]{path}, "", true);
        }
        catch(Exception e)
        {
            throw new BuildException(e.toString(), e);
        }
   }
}
