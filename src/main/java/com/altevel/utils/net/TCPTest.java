/*
 * Runs an end-to-end loopback check. A server on port 9000 echoes each message back to the last
 * client it accepted. A client sends a string with a local file attached, writes the echoed
 * attachment to another local file, then closes both ends.
 */
package com.altevel.utils.net;

import com.altevel.utils.FileManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.junit.Test;

public class TCPTest {

    @Test
    public void test() throws Exception {
        TCPServerSocket server = new TCPServerSocket(9000, new TCPServerListener2() {
            // Holds the most recently accepted client. Echoes go to it rather than to the socket
            // passed to the callback, and the two are the same only while one client is connected.
            private TCPClientSocket socket;

            public void onClientClosed(TCPClientSocket socket) {
                System.out.println("close:" + socket.getId());
            }

            public void onClientAccepted(TCPClientSocket socket) {
                System.out.println("accept:" + socket.getId());
                this.socket = socket;
            }

            @Override
            public <X extends Serializable> void onMessageRecieved(TCPClientSocket socket, final X message) {
                System.out.println("Message[" + socket.getId() + "]:" + message);
                try {
                    this.socket.send(message);
                } catch (Exception e) {
                    System.out.println("Error:" + e);
                }
            }

            @Override
            public <X extends Serializable> void onMessageRecieved(TCPClientSocket socket, final X message, final InputStream input) throws IOException {
                System.out.println("Message[" + socket.getId() + "]:" + message);
                try {
                    try {
                        // Re-sends the object with the received stream as the attachment. send
                        // spools that stream to a temp file before writing, and the finally closes
                        // it afterward.
                        this.socket.send(message, input);
                    } finally {
                        input.close();
                    }
                } catch (Exception e) {
                    System.out.println("Error:" + e);
                }
            }
        });
        TCPClientSocket socket = new TCPClientSocket("localhost", 9000, new TCPClientListener2() {
            @Override
            public void onClientClosed(TCPClientSocket socket) {
                System.out.println("call onClientClosed");
            }

            @Override
            public <X extends Serializable> void onMessageRecieved(TCPClientSocket socket, X message) {
                System.out.println("ClientMessage[" + socket.getId() + "]:" + message);
            }

            @Override
            public <X extends Serializable> void onMessageRecieved(TCPClientSocket socket, X message, InputStream input) throws IOException {
                try {
                    // Writes the echoed attachment to a fixed local file, closing both the file
                    // and the received stream even if the copy fails.
                    FileOutputStream out = new FileOutputStream("c:/itgwt1.dat");
                    try {
                        FileManager.copy(input, out);
                    } finally {
                        out.close();
                    }
                    System.out.println("ClientMessage[" + socket.getId() + "]:" + message);
                } finally {
                    input.close();
                }
            }
        });
        // The attached file is closed as soon as send returns, because send has already copied it
        // to a temp file.
        FileInputStream in = new FileInputStream("c:/itgwt.dat");
        try {
            socket.send("Hello world", in);
        } finally {
            in.close();
        }
        // The sleeps give the reader threads time to deliver the echo and the close notices, since
        // send returns before the peer has handled anything.
        Thread.sleep(2000);
        socket.close();
        Thread.sleep(1000);
        server.close();
        Thread.sleep(1000);
    }
}
