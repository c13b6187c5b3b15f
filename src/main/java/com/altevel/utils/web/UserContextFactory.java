package com.altevel.utils.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/** <i>UserContext</i> factory
 *
 */
public class UserContextFactory {

    /** @param userName user name for UserContext
     * @return new <i>UserContext</i> for default <i>HttpSession</i>
     */
    public static UserContext getUserContext(String userName) {
        // Without a request bound to the thread this fails with a plain RuntimeException, not a
        // UserContextException.
        HttpServletRequest request = ThreadRequest.get();
        if (request == null) {
            throw new RuntimeException("No HttpServletRequest in thread context");
        }
        return getUserContext(request, userName);
    }
    /** @param request current <i>HttpServletRequest</i>
     * @param userName user name for UserContext
     * @return new <i>UserContext</i> for <b>request</b> <i>HttpSession</i>
     */
    public static UserContext getUserContext(HttpServletRequest request, String userName) {
        // getSession() creates a session when none exists, so starting a user here also starts a
        // session.
        HttpSession session = request.getSession();
        if (session == null) {
            throw new RuntimeException("No session in request");
        }
        return getUserContext(session, userName);
    }
    /** @param session <i>HttpSession</i>
     * @param userName user name for UserContext
     * @return new <i>UserContext</i> for <b>session</b> <i>HttpSession</i>
     * @throws UserContextException if user already defined
     */
    public static UserContext getUserContext(HttpSession session, String userName) {
        // The wrapper holds nothing but the session, so each new instance sees the same stored
        // user name.
        UserContext userContext = new UserContextImplementation(session);
        // An existing name is never overwritten; call invalidate() first. In DEV mode a name from
        // the system property or environment also counts as existing, so this then always throws.
        if (userContext.getUserName() != null) {
            throw new UserContextException("User already defined for session. Use invalidate method");
        }
        ((UserContextImplementation)userContext).setUserName(userName);
        return userContext;
    }

    /** @return new <i>UserContext</i> for default <i>HttpSession</i>
     * @throws UserContextException if user not defined
     */
    public static UserContext getUserContext() {
        HttpServletRequest request = ThreadRequest.get();
        if (request == null) {
            throw new RuntimeException("No HttpServletRequest in thread context");
        }
        return getUserContext(request);
    }
    /** @param request current <i>HttpServletRequest</i>
     * @return new <i>UserContext</i> for <b>request</b> <i>HttpSession</i>
     * @throws UserContextException if user not defined
     */
    public static UserContext getUserContext(HttpServletRequest request) {
        HttpSession session = request.getSession();
        if (session == null) {
            throw new RuntimeException("No session in request");
        }
        return getUserContext(session);
    }
    /** @param session <i>HttpSession</i>
     * @return new <i>UserContext</i> for <b>session</b> <i>HttpSession</i>
     * @throws UserContextException if user not defined
     */
    public static UserContext getUserContext(HttpSession session) {
        UserContext userContext = new UserContextImplementation(session);
        // In DEV mode a name from the system property or environment satisfies this check even
        // with an empty session.
        if (userContext.getUserName() == null) {
            throw new UserContextException("User not definded for session");
        }
        return userContext;
    }

}
