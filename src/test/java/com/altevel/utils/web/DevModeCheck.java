/*
 * Checks that, with SystemProperties.DEV on, UserContextFactory takes the user name from the JVM's
 * developer name rather than from the session, and that no other name may then be given.
 */
package com.altevel.utils.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altevel.SystemProperties;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Test;

/** Run by WebToolsTest in a JVM started with -DEV=true -Djava.user.name=dev. */
public class DevModeCheck {

    @Test
    public void developerNameOverridesTheSession() {
        assertTrue(SystemProperties.DEV);
        Map<String, Object> attributes = new HashMap<String, Object>();
        // The session proxy keeps attributes in a map, and every other method returns null. A
        // method with a primitive return type would therefore throw NullPointerException if the
        // code under test called it.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getAttribute": return attributes.get(args[0]);
                case "setAttribute": return attributes.put((String) args[0], args[1]);
                case "removeAttribute": return attributes.remove(args[0]);
                case "getAttributeNames": return Collections.enumeration(attributes.keySet());
                default: return null;
            }
        });
        assertEquals("dev", UserContextFactory.getUserContext(session).getUserName());
        try {
            // Because the developer's name is already defined, asking for a user named "ann" must
            // throw UserContextException.
            UserContextFactory.getUserContext(session, "ann");
            fail("the developer's name counts as defined");
        } catch (UserContextException expected) {
        }
    }
}
