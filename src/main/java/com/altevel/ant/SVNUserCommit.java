/*
 * Ant task that prompts for an SVN login, password and commit message through Ant's Input task,
 * updates the working copy at path to HEAD, commits it recursively, and stores the resulting
 * revision in the named project property. Both path and property are checked before any prompt.
 */
package com.altevel.ant;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Input;
import org.tigris.subversion.javahl.Revision;
import org.tmatesoft.svn.core.javahl.SVNClientImpl;

/**
 * Task for subversion update and commit with credentials asked from user
 **/
public class SVNUserCommit extends Task
{
    private String path;
    private String property;

    @Override
    public void execute()
        throws BuildException
    {
        // Check attributes
        if(path == null) throw new BuildException("path must be defined");
        if(property == null) throw new BuildException("property must be defined");

        try
        {
            // All three prompts are answered before any SVN call is made.
            String user = input("Логин SVN");
            String password = input("Пароль SVN");
            String comment = input("Комментарий");

            // The stored revision is the larger of the update and commit results: update 120 and
            // commit 121 store 121, while a commit result below 120 keeps 120.
            SVNClientImpl client = SVNClientImpl.newInstance();
            client.username(user);
            client.password(password);

            // Update files
            long revision = client.update(path, Revision.HEAD, true);
            // Save files
            long committed = client.commit(new String[]{path}, comment, true);
            // Get new revision
            if(committed > revision)
                revision = committed;
            // Set result
            super.getProject().setProperty(property, Long.toString(revision));
        }
        catch(Exception e)
        {
            throw new BuildException(e.toString(), e);
        }
    }

    /**
     * Ask value
     **/
    private String input(String title)
        throws Exception
    {
        // A fresh random property name per prompt is needed because an Ant property, once set, is
        // not overwritten, so reusing one name would return the first answer every time.
        String key = "value" + java.util.UUID.randomUUID();
        Input input = new Input();
        input.setProject(super.getProject());
        input.setAddproperty(key);
        input.setMessage(title);
        input.execute();
        return getProject().getProperty(key);
    }

    //------------------------ Getters & Setters ----------------------------------

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public String getProperty()
    {
        return property;
    }

    public void setProperty(String property)
    {
        this.property = property;
    }
}
