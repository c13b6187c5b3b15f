/*
 * Keeps a user's name and per-user attributes inside an HttpSession under fixed key prefixes, so
 * several UserContext objects built on the same session see the same data. Each attribute is
 * stored as PREFIX plus the caller's name, and getAttributeNames strips that prefix again;
 * invalidate clears the name and the attributes together because both keys share one leading
 * string.
 */
package com.altevel.utils.web;

import com.altevel.SystemProperties;
import com.altevel.utils.Utils;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpSession;

class UserContextImplementation implements UserContext {

    private final static String USER_NAME = "com.altevel.utils.web.UserContext.name";
    private final static String PREFIX = "com.altevel.utils.web.UserContext.Attribute.";

    private final HttpSession session;

    UserContextImplementation(HttpSession session) {
        this.session = session;
    }

    public void  setUserName(String name) {
        session.setAttribute(USER_NAME, name);
    }

    /**
     * When SystemProperties.DEV is set, a name from the java.user.name system property or the
     * JAVA_USER_NAME environment variable takes precedence over the session, so a session with no
     * stored name can still report a user.
     */
    public String getUserName() {
        if (SystemProperties.DEV) {
            String userName = System.getProperty("java.user.name");
            if (Utils.empty(userName)) {
                userName = System.getenv("JAVA_USER_NAME");
            }
            if (Utils.empty(userName)) {
                userName = (String)session.getAttribute(USER_NAME);
            }
            return userName;
        }
        return (String)session.getAttribute(USER_NAME);
    }

    public <X> X getAttribute(String name) {
        return (X)session.getAttribute(PREFIX+name);
    }

    public void setAttribute(String name, Object value) {
        session.setAttribute(PREFIX+name, value);
    }

    /**
     * The value is read inside try and the key is removed in finally, so the caller gets the value
     * as it was just before removal.
     */
    public <X> X remove(String name) {
        try {
            return (X)session.getAttribute(PREFIX+name);
        }finally {
            session.removeAttribute(PREFIX+name);
        }
    }

    public Set<String> getAttributeNames() {
        Set<String> set = new HashSet<String>();
        Enumeration en = session.getAttributeNames();
        while (en.hasMoreElements()) {
            String name = en.nextElement().toString();
            if (name.startsWith(PREFIX)) {
                set.add(name.substring(PREFIX.length()));
            }
        }
        return set;
    }

    /**
     * Matches "com.altevel.utils.web.UserContext", the common start of USER_NAME and PREFIX, so
     * one pass drops the user name and every stored attribute while leaving other session keys
     * alone.
     */
    public void invalidate() {
        Enumeration en = session.getAttributeNames();
        while (en.hasMoreElements()) {
            String name = en.nextElement().toString();
            if (name.startsWith("com.altevel.utils.web.UserContext")) {
                session.removeAttribute(name);
            }
        }
    }
}
