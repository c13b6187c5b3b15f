/*
 * Dispatches each GET, by its servlet path plus path info, to one job of the web classes and
 * prints the result as the body for tests to check. Unknown paths get 404, and any exception
 * thrown inside the switch is rethrown as ServletException.
 */
package com.altevel.utils.web;

import com.altevel.ApplicationMessages;
import com.altevel.utils.web.config.WebConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/** The test application's servlet: each path runs one job of the web classes. */
public class TestServlet extends HttpServlet {

    /**
     * Static so tests can read what the background jobs of /test/threads added.
     */
    static final List<String> background = new ArrayList<String>();

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        response.setCharacterEncoding("UTF-8");
        // Path info is null when the mapping leaves none, hence the empty string.
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        // This path is handled before getWriter because a servlet response may use either its
        // writer or its output stream, not both, and WebProperties.service writes the response
        // itself.
        if ("/test/props".equals(path)) {
            WebProperties.service(request, response);
            return;
        }
        PrintWriter out = response.getWriter();
        try {
            switch (path) {
                case "/log":
                    Logger.getLogger("web").info("hello from request " + request.getParameter("id"));
                    // 20000 lines overflow the response buffer, so the response is committed while
                    // the request is still running.
                    for (int i = 0; i < 20000; i++) out.println("a long line of the body to commit the response " + i);
                    break;
                case "/test/thread":
                    // Prints the thread name only when ThreadRequest holds this very request and
                    // response; otherwise it prints "none".
                    out.print(ThreadRequest.get() == request && ThreadRequest.getResponse() == response ? Thread.currentThread().getName() : "none");
                    break;
                case "/test/login":
                    UserContext user = UserContextFactory.getUserContext(request.getParameter("user"));
                    SessionStorage.load(request.getParameter("user"), request);
                    // The cart is set after SessionStorage.load for the same user name, so a cart
                    // given here is written after anything that load restores.
                    if (request.getParameter("cart") != null) user.setAttribute("cart", request.getParameter("cart"));
                    out.print(user.getUserName());
                    break;
                case "/test/user":
                    UserContext context = UserContextFactory.getUserContext();
                    out.print(context.getUserName() + " " + context.getAttributeNames() + " " + context.getAttribute("cart"));
                    break;
                case "/test/logout":
                    request.getSession().invalidate();
                    break;
                case "/test/forget":
                    UserContextFactory.getUserContext().invalidate();
                    break;
                case "/test/threads":
                    // Starts three jobs: a thread tied to the request, a thread tied to the
                    // context that sleeps a minute and records "interrupted" if interrupted, and a
                    // timer task scheduled with a delay of 10. The body tells whether getTimer
                    // returns the same timer twice.
                    Threads.thread(request, () -> background.add("thread"));
                    Threads.thread(getServletContext(), () -> {
                        try {
                            Thread.sleep(60000);
                        } catch (InterruptedException e) {
                            background.add("interrupted");
                        }
                    });
                    Threads.schedule(request, new TimerTask() {
                        public void run() { background.add("timer"); }
                    }, 10);
                    out.print(Threads.getTimer(getServletContext()) == Threads.getTimer(getServletContext()));
                    break;
                case "/test/config":
                    out.print(WebConfig.getConfigHome(getServletContext()) + "|" + WebConfig.getCommonConfig(getServletContext()).getProperty("name"));
                    break;
                case "/test/message":
                    out.print(ApplicationMessages.getMessage("hello", "web"));
                    break;
                case "/test/scan":
                    TreeSet<String> names = new TreeSet<String>();
                    // Only the presence of the lib parameter sets the flag; the TreeSet sorts the
                    // simple names so the output is stable.
                    for (Class<?> clazz : CodeViewer.getAnnotatedClasses(getServletContext(), Action.class, request.getParameter("lib") != null))
                        names.add(clazz.getSimpleName());
                    out.print(names);
                    break;
                default:
                    response.sendError(404);
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
        // Flush runs after every case, including after sendError.
        out.flush();
    }
}
