/*
 * Runs a local HttpServer as a proxy that records each request URI and Proxy-Authorization header.
 * The test checks that HTTPConnector routes through the proxy with Basic credentials and the given
 * timeouts, and that with no proxy it connects directly using default timeouts. It also checks
 * that an authentication request for another host gets no credentials.
 */
package com.altevel.utils.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HTTPConnectorTest {

    @Test
    public void proxyGetsBasicCredentialsAndTimeoutsAreSet() throws Exception {
        final List<String> seen = new ArrayList<String>();
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        proxy.createContext("/", exchange -> {
            seen.add(exchange.getRequestURI().toString());
            seen.add(exchange.getRequestHeaders().getFirst("Proxy-Authorization"));
            byte[] body = "ok".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        proxy.start();
        try {
            HTTPConnector.Proxy settings = new HTTPConnector.Proxy("localhost", proxy.getAddress().getPort());
            settings.setUser("u", "p");
            HttpURLConnection con = HTTPConnector.getConnection("http://remote.example/page", settings, 2000, 3000);
            assertEquals(2000, con.getConnectTimeout());
            assertEquals(3000, con.getReadTimeout());
            assertEquals(200, con.getResponseCode());
            assertEquals("ok", new String(con.getInputStream().readAllBytes()));
            // A request sent through a proxy carries the absolute URL, so the full address shows
            // that the proxy was used.
            assertEquals("http://remote.example/page", seen.get(0));
            // The header must carry Basic credentials built from the user and password set above.
            assertEquals("Basic dTpw", seen.get(1));

            con = HTTPConnector.getConnection("http://localhost:" + proxy.getAddress().getPort() + "/direct");
            assertEquals(HTTPConnector.CONNECT_TIMEOUT, con.getConnectTimeout());
            // With no timeouts given, connect uses CONNECT_TIMEOUT and read defaults to 10000 ms.
            assertEquals(10000, con.getReadTimeout());
            assertEquals(200, con.getResponseCode());
            // A direct request sends only the path, so this one went straight to the local server.
            assertEquals("/direct", seen.get(2));

            HTTPConnector.getConnection("https://remote.example/", settings);
            // After an https connection is set up with the proxy settings, a password request for
            // another host gets null.
            assertNull(java.net.Authenticator.requestPasswordAuthentication("other.example", null, 443, "https", "realm", "basic"));
        } finally {
            proxy.stop(0);
        }
    }
}
