package com.altevel.ant;

import org.apache.tools.ant.Task;
import org.tmatesoft.svn.core.javahl.SVNClientImpl;

/**
 * Base of subversion tasks: repository url, working path and credentials
 **/
public abstract class SVNTask extends Task
{
    protected String url;
    protected String path;
    protected String user;
    protected String password;

    /**
     * Return subversion client with the task credentials
     **/
    protected SVNClientImpl getSVN()
    {
        SVNClientImpl client = SVNClientImpl.newInstance();
        client.username(user);
        client.password(password);
        return client;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
