/*
 * Stamps each response passing through the test application's filter with an X-Filtered header
 * holding the request URI, then hands on to the chain.
 */
package com.altevel.utils.web;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** The test application's HttpFilter. */
public class HeaderFilter extends HttpFilter {

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The header is set before chain.doFilter, while the response cannot yet be committed by
        // the servlet.
        response.setHeader("X-Filtered", request.getRequestURI());
        chain.doFilter(request, response);
    }
}
