package com.altevel.utils.web;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/** The test application's servlet: each path runs one job of the web classes. */
public class TestServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
        if ("/log".equals(path)) {
            Logger.getLogger("web").info("hello from request " + request.getParameter("id"));
            for (int i = 0; i < 20000; i++) out.println("a long line of the body to commit the response " + i);
        }
        out.flush();
    }
}
