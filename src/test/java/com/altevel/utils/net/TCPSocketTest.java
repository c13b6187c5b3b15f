/*
 * Exercises the TCP client and server sockets end to end. An echo server built in start sends
 * every message back, and both listeners push what they see into two blocking queues. Each test
 * then reads those queues in order through next. Message events carry the message object itself,
 * while the strings "accepted" and "closed" mark connection events, so every assertion relies on
 * the order in which each side reports them. In the last test a raw ServerSocket plays the peer so
 * the test can write bytes by hand.
 */
package com.altevel.utils.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TCPSocketTest {

    private TCPServerSocket server;
    /**
     * The listener callbacks fill these queues and the test drains them through next, so a
     * blocking queue carries each event from the socket side to the test.
     */
    private final BlockingQueue<Object> serverEvents = new LinkedBlockingQueue<Object>();
    private final BlockingQueue<Object> clientEvents = new LinkedBlockingQueue<Object>();

    /** Echoes every message back, the attached stream too. */
    private final TCPServerListener2 echo = new TCPServerListener2() {
        public void onClientAccepted(TCPClientSocket socket) {
            serverEvents.add("accepted");
        }

        public void onClientClosed(TCPClientSocket socket) {
            serverEvents.add("closed");
        }

        // A failed echo is queued as the exception object. The next assertion then sees an
        // unexpected event instead of the error being lost.
        public <X extends Serializable> void onMessageRecieved(TCPClientSocket socket, X message) {
            serverEvents.add(message);
            try {
                socket.send(message);
            } catch (IOException e) {
                serverEvents.add(e);
            }
        }

        // The stream variant echoes both the message and its stream and closes the stream even if
        // send fails. It queues nothing on serverEvents, so stream tests wait only on
        // clientEvents.
        public <X extends Serializable> void onMessageRecieved(TCPClientSocket socket, X message, InputStream in) throws IOException {
            try {
                socket.send(message, in);
            } finally {
                in.close();
            }
        }
    };

    private final TCPClientListener2 client = new TCPClientListener2() {
        public void onClientClosed(TCPClientSocket socket) {
            clientEvents.add("closed");
        }

        public <X extends Serializable> void onMessageRecieved(TCPClientSocket socket, X message) {
            clientEvents.add(message);
        }

        // The whole stream is read before the callback returns and queued as a two-element array
        // of message and bytes. The stream is closed in finally even when reading throws.
        public <X extends Serializable> void onMessageRecieved(TCPClientSocket socket, X message, InputStream in) throws IOException {
            try {
                clientEvents.add(new Object[] {message, in.readAllBytes()});
            } finally {
                in.close();
            }
        }
    };

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which the tests read back through
        // getSocket().getLocalPort(). The 4000-byte server limit set here is the one
        // sizeLimitOnBothSides goes over.
        server = new TCPServerSocket(new TCPServerConfig().setPort(0).setAcceptTimeOut(1).setZipMessageSize(100).setMaxMessageSize(4000), echo);
    }

    @After
    public void stop() {
        server.close();
    }

    private static Object next(BlockingQueue<Object> queue) throws InterruptedException {
        // Waiting at most ten seconds turns a missing event into a failure instead of a hung test.
        Object event = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("no event in time", event);
        return event;
    }

    private TCPClientSocket connect() throws Exception {
        TCPClientSocket socket = new TCPClientSocket("localhost", server.getSocket().getLocalPort(),
                new TCPClientConfig().setZipMessageSize(100), client);
        // Consuming the server's "accepted" here leaves only this connection's message events in
        // serverEvents for the test.
        assertEquals("accepted", next(serverEvents));
        return socket;
    }

    @Test
    public void messagesGoBothWaysPlainAndZipped() throws Exception {
        TCPClientSocket socket = connect();
        socket.send("hello");
        assertEquals("hello", next(serverEvents));
        assertEquals("hello", next(clientEvents));
        StringBuilder big = new StringBuilder();
        // 2000 lines of seven characters each give 14000 characters. That is far above the zip
        // size of 100 and the server's limit of 4000, yet the test expects the text echoed whole.
        for (int i = 0; i < 2000; i++) big.append("line ").append(i % 10).append('\n');
        socket.send(big.toString());
        assertEquals(big.toString(), next(serverEvents));
        assertEquals(big.toString(), next(clientEvents));

        byte[] file = new byte[3000];
        // Seeding Random with 1 gives the same 3000 bytes on every run, below the server's 4000
        // limit.
        new Random(1).nextBytes(file);
        socket.send("file", new ByteArrayInputStream(file));
        Object[] answer = (Object[]) next(clientEvents);
        assertEquals("file", answer[0]);
        assertArrayEquals(file, (byte[]) answer[1]);
        // An empty stream must still arrive, as a zero-length array.
        socket.send("empty", new ByteArrayInputStream(new byte[0]));
        answer = (Object[]) next(clientEvents);
        assertEquals("empty", answer[0]);
        assertEquals(0, ((byte[]) answer[1]).length);

        socket.close();
        assertEquals("closed", next(clientEvents));
        assertEquals("closed", next(serverEvents));
        // Once both sides have reported "closed", the socket is inactive and any further send must
        // throw IOException.
        assertFalse(socket.isActive());
        try {
            socket.send("late");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void sizeLimitOnBothSides() throws Exception {
        // The 3000 noise bytes exceed this client's own limit of 1000, so send throws before the
        // server sees a message.
        byte[] noise = new byte[3000];
        new Random(2).nextBytes(noise);
        TCPClientSocket socket = new TCPClientSocket("localhost", server.getSocket().getLocalPort(),
                new TCPClientConfig().setZipMessageSize(0).setMaxMessageSize(1000), client);
        assertEquals("accepted", next(serverEvents));
        try {
            socket.send(noise);
            fail("the sender refuses a message over its limit");
        } catch (IOException expected) {
        }
        socket.close();
        assertEquals("closed", next(serverEvents));
        // Discards the client's "closed" so the queue starts empty for the second connection.
        next(clientEvents);

        socket = new TCPClientSocket("localhost", server.getSocket().getLocalPort(),
                new TCPClientConfig().setZipMessageSize(0).setMaxMessageSize(10000), client);
        assertEquals("accepted", next(serverEvents));
        try {
            // Two 3000-byte arrays add up to over 6000 bytes: within the client's limit of 10000
            // but above the server's 4000.
            socket.send(new byte[][] {noise, noise.clone()});
        } catch (IOException dropped) {
            // the server may drop the connection while the frame is still being written
        }
        // The server refuses the frame over its limit and drops the client.
        assertEquals("closed", next(serverEvents));
        assertEquals("closed", next(clientEvents));
    }

    @Test
    public void serverCloseEndsItsClients() throws Exception {
        TCPClientSocket socket = connect();
        // the echo tells that the server side of the connection runs
        socket.send("ping");
        assertEquals("ping", next(clientEvents));
        // Closing the server must also end the connection it accepted, which the client reports as
        // "closed".
        server.close();
        assertEquals("closed", next(clientEvents));
    }

    @Test
    public void peerEndingInsideAFrameClosesTheClient() throws Exception {
        // A plain ServerSocket lets the test send arbitrary bytes to a client made with the
        // constructor that takes no config. Each case opens a fresh client after the previous one
        // has closed.
        try (ServerSocket raw = new ServerSocket(0)) {
            new TCPClientSocket("localhost", raw.getLocalPort(), client);
            // Leaving this try closes the peer right after its bytes, so the client meets end of
            // stream.
            try (Socket peer = raw.accept()) {
                OutputStream out = peer.getOutputStream();
                out.write(new byte[] {0, 0, 0, 0, 100, 1, 2, 3});
                out.flush();
            }
            assertEquals("closed", next(clientEvents));

            new TCPClientSocket("localhost", raw.getLocalPort(), client);
            try (Socket peer = raw.accept()) {
                peer.getOutputStream().write(new byte[] {2, 0, 0, 0, 100, 0, 0});
            }
            assertEquals("closed", next(clientEvents));

            new TCPClientSocket("localhost", raw.getLocalPort(), client);
            try (Socket peer = raw.accept()) {
                // a stream chunk far over the limit, the connection left open
                peer.getOutputStream().write(new byte[] {3, 0x7f, -1, -1, -1, 0, 0, 0, 1});
                // Here the assertion runs while the peer is still open, so the client must close
                // on what it read, not on end of stream.
                assertEquals("closed", next(clientEvents));
            }

            new TCPClientSocket("localhost", raw.getLocalPort(), client);
            try (Socket peer = raw.accept()) {
                // a stream start of negative size, whose payload length would wrap round to 2 GB
                peer.getOutputStream().write(new byte[] {2, -128, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0});
                // As in the case before, the peer stays open until the client has reported
                // "closed".
                assertEquals("closed", next(clientEvents));
            }
        }
    }
}
