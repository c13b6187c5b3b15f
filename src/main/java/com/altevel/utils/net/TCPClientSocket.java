/*
 * Frames serializable objects over a TCP socket, optionally gzipped, and streams attached data in
 * chunks. Each frame starts with a type byte and a four-byte big-endian size. send writes frames
 * under a lock on the output stream, while start runs one reader thread that parses frames,
 * rebuilds chunked attachments in the streams map keyed by stream id, and hands the results to the
 * listener. close runs its cleanup once per socket, tells the peer with a CloseMessage when asked
 * to, and calls onClientClosed; static counters track the open sockets and where each was created.
 */
package com.altevel.utils.net;

import com.altevel.utils.FileManager;
import com.altevel.utils.io.LimitInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Представляет собой клиентский сокет.
 */
public class TCPClientSocket {
    /**
     * Holds the creation stack trace of each open socket by id; the constructors fill it in, close
     * removes the entry, and getOpened prints them.
     */
    private static final HashMap<Long, Throwable> map = new HashMap<Long, Throwable>();
    /**
     * Counts sockets that have been constructed and not yet closed.
     */
    private static final AtomicInteger opened = new AtomicInteger(0);
    private static final AtomicLong ID = new AtomicLong(0);
    /**
     * Holds attachments that are still receiving chunks, keyed by the stream id from their type 2
     * header; an entry leaves when its stream reports completion.
     */
    private final Map<Integer, TCPMessage> streams = new ConcurrentHashMap<Integer, TCPMessage>();
    /**
     * Stream ids come from one static counter, so they are unique among all sockets in this JVM,
     * not per connection.
     */
    private static final AtomicInteger STREAM_ID = new AtomicInteger(0);
    private final long id;
    private final TCPClientConfig config;
    private final TCPClientListener listener;
    private final Socket socket;
    private final InputStream input;
    private final OutputStream output;
    /**
     * Set by start and cleared once by close under the object's lock; the reader loop and send
     * both check it.
     */
    private boolean active;

    /**
     * Wraps a socket accepted by TCPServerSocket. Unlike the public constructor it does not call
     * start, so the server can register the client and call onClientAccepted before any message is
     * read.
     */
    TCPClientSocket(Socket socket, TCPClientConfig config, TCPClientListener listener) throws IOException {
        id = ID.incrementAndGet();
        this.config = config;
        this.socket = socket;
        this.listener = listener;
        this.input = socket.getInputStream();
        this.output = socket.getOutputStream();
        opened.incrementAndGet();
        synchronized (map) {
            // The new Throwable records the stack at creation without being thrown.
            map.put(id, new Throwable());
        }
    }

    public TCPClientSocket(String host, int port, TCPClientListener listener) throws IOException {
        this(host, port, new TCPClientConfig(), listener);
    }

    /**
     * Connects, then starts the reader thread at once. An IOException from connecting or opening
     * the streams is rethrown with host and port in its message.
     */
    public TCPClientSocket(String host, int port, TCPClientConfig config, TCPClientListener listener) throws IOException {
        try {
            this.socket = new Socket(host, port);
            this.config = config;
            this.listener = listener;
            this.output = socket.getOutputStream();
            this.input = socket.getInputStream();
            this.id = ID.incrementAndGet();
            start();
            opened.incrementAndGet();
            synchronized (map) {
                map.put(id, new Throwable());
            }
        } catch (IOException e) {
            throw new IOException("Connection [" + host + ":" + port + "] error:" + e);
        }
    }

    /**
     * Reads exactly size bytes, one at a time. If the stream ends first, it throws an EOFException
     * naming how many bytes were still missing: for example, "3 bytes expected" after 9 of 12
     * bytes.
     */
    byte[] read(InputStream input, int size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < size) {
            int c = input.read();
            if (c != -1) {
                out.write(c);
            } else {
                throw new EOFException((size - out.size()) + " bytes expected");
            }
        }
        return out.toByteArray();
    }

    void start() {
        active = true;
        new Thread() {
            public void run() {
                try {
                    while (active && socket.isConnected()) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        // Keeps copying through a fresh five-byte LimitInputStream until the
                        // header holds exactly five bytes: one type byte and four size bytes.
                        while (bytes.size() != 5) {
                            LimitInputStream in = new LimitInputStream(input, 5);
                            FileManager.copy(in, bytes);
                        }
                        byte[] b = bytes.toByteArray();
                        byte type = b[0];
                        if ((type == 0) || (type == 1)) {
                            // Big-endian decode: the bytes 00 00 01 2C give 300. The top byte is
                            // not masked, so a high bit of 1 makes size negative.
                            int size = (b[4] & 0xFF) + ((b[3] & 0xFF) << 8) + ((b[2] & 0xFF) << 16) + (b[1] << 24);
                            if (size > config.getMaxMessageSize()) {
                                throw new IOException("Message size is over limit (" + size + ">" + config.getMaxMessageSize() + ")");
                            }
                            InputStream in;
                            // Type 1 frames were gzipped by send because their serialized form
                            // passed the zip threshold. Both types read the payload through a
                            // LimitInputStream of size bytes.
                            switch (type) {
                                case 1:
                                    in = new GZIPInputStream(new LimitInputStream(input, size));
                                    break;
                                default:
                                    in = new LimitInputStream(input, size);
                            }
                            ObjectInputStream obj = new ObjectInputStream(in);
                            Object message;
                            try {
                                message = obj.readObject();
                            } finally {
                                obj.close();
                            }
                            // A CloseMessage means the peer is closing. close(false) shuts down
                            // without sending one back, and the loop ends because active is now
                            // false.
                            if (message instanceof CloseMessage) {
                                close(false);
                            } else {
                                listener.onMessageRecieved(TCPClientSocket.this, (Serializable) message);
                            }
                        } else if (type == 2) {
                            int size = (b[4] & 0xFF) + ((b[3] & 0xFF) << 8) + ((b[2] & 0xFF) << 16) + (b[1] << 24);
                            if (size < 0 || size > config.getMaxMessageSize()) {
                                throw new IOException("Message size is over limit (" + size + ">" + config.getMaxMessageSize() + ")");
                            }
                            b = read(input, 4);
                            int id = (b[3] & 0xFF) + ((b[2] & 0xFF) << 8) + ((b[1] & 0xFF) << 16) + (b[0] << 24);
                            b = read(input, 8);
                            // Eight-byte big-endian total attachment length, the value send took
                            // from its temp file.
                            long length = ((long) b[0] << 56) + ((long) (b[1] & 0xFF) << 48) + ((long) (b[2] & 0xFF) << 40) + ((long) (b[3] & 0xFF) << 32) + ((long) (b[4] & 0xFF) << 24) + ((b[5] & 0xFF) << 16) + ((b[6] & 0xFF) << 8) + ((b[7] & 0xFF) << 0);
                            ByteArrayInputStream bits = new ByteArrayInputStream(read(input, size - 12));
                            ObjectInputStream obj = new ObjectInputStream(bits);
                            Object message;
                            try {
                                message = obj.readObject();
                            } finally {
                                obj.close();
                            }
                            // Data for this attachment arrives later in type 3 frames that carry
                            // the same id.
                            TCPMessage msg = new TCPMessage((Serializable) message, new FileStream(length));
                            streams.put(id, msg);
                        } else if (type == 3) {
                            int size = (b[4] & 0xFF) + ((b[3] & 0xFF) << 8) + ((b[2] & 0xFF) << 16) + (b[1] << 24);
                            if (size < 0 || size > config.getMaxMessageSize()) {
                                throw new IOException("Message size is over limit (" + size + ">" + config.getMaxMessageSize() + ")");
                            }
                            b = read(input, 4);
                            int id = (b[3] & 0xFF) + ((b[2] & 0xFF) << 8) + ((b[1] & 0xFF) << 16) + (b[0] << 24);
                            TCPMessage msg = streams.get(id);
                            // When write returns true, the attachment is removed and delivered. A
                            // TCPClientListener2 receives the stream itself; any other listener
                            // gets only the object, after the stream is closed.
                            if (((FileStream) msg.getStream()).write(read(input, size - 4))) {
                                streams.remove(id);
                                if (listener instanceof TCPClientListener2) {
                                    ((TCPClientListener2) listener).onMessageRecieved(TCPClientSocket.this, msg.getMessage(), msg.getStream());
                                } else {
                                    msg.getStream().close();
                                    listener.onMessageRecieved(TCPClientSocket.this, msg.getMessage());
                                }
                            }
                        }
                    }
                    // Reached when active turns false or the socket reports that it is not
                    // connected. close(true) does nothing if close has already run.
                    close(true);
                } catch (Exception e) {
                    System.err.println("Error:" + e);
                    e.printStackTrace();
                    // Any read or decode failure, including end of stream, closes the socket
                    // without sending a CloseMessage.
                    close(false);
                }
            }
        }.start();
    }

    /**
     * A CloseMessage is let through after active is false, because close clears active before
     * sending it.
     */
    public <X extends Serializable> void send(X message) throws IOException {
        if (!active && !(message instanceof CloseMessage)) {
            throw new IOException("Socket closed");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(message);
        } finally {
            out.close();
        }
        byte type = 0;
        byte[] b = bytes.toByteArray();
        int size = b.length;
        // A zip threshold of 0 turns compression off. Otherwise, objects whose serialized size is
        // above it are sent as type 1, and the limit check below applies to the compressed size.
        if ((config.getZipMessageSize() != 0) && (size > config.getZipMessageSize())) {
            type = 1;
            bytes = new ByteArrayOutputStream();
            GZIPOutputStream zip = new GZIPOutputStream(bytes);
            try {
                zip.write(b);
                zip.finish();
            } finally {
                zip.close();
            }
            b = bytes.toByteArray();
            size = b.length;
        }
        if (size > config.getMaxMessageSize()) {
            throw new IOException("Message size is over limit (" + size + ">" + config.getMaxMessageSize() + ")");
        }
        try {
            // Locking output keeps the header and body of one frame together when several threads
            // send at once.
            synchronized (output) {
                output.write(type);
                output.write((size >>> 24) & 0xFF);
                output.write((size >>> 16) & 0xFF);
                output.write((size >>> 8) & 0xFF);
                output.write((size) & 0xFF);
                output.write(b);
                output.flush();
            }
        } catch (IOException e) {
            // A failed write closes the socket without trying to send a CloseMessage over the
            // broken stream.
            close(false);
            throw e;
        }
    }

    /**
     * Spools the attachment to a temp file first, so its total length is known for the header. The
     * object, the header and every chunk are written under one lock, so no other frame falls
     * between them.
     */
    public <X extends Serializable> void send(X message, InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(message);
        } finally {
            out.close();
        }
        File file = File.createTempFile("tcp", "");
        FileOutputStream fileOut = new FileOutputStream(file);
        try {
            FileManager.copy(stream, fileOut);
        } finally {
            fileOut.close();
        }
        byte[] b = bytes.toByteArray();
        long v = file.length();
        // The 12 accounts for the stream id and the eight-byte length that precede the object,
        // matching size - 12 on the reading side.
        int size = b.length + 12;
        try {
            int id = STREAM_ID.incrementAndGet();
            synchronized (output) {
                output.write(2);
                output.write((size >>> 24) & 0xFF);
                output.write((size >>> 16) & 0xFF);
                output.write((size >>> 8) & 0xFF);
                output.write((size) & 0xFF);
                output.write((id >>> 24) & 0xFF);
                output.write((id >>> 16) & 0xFF);
                output.write((id >>> 8) & 0xFF);
                output.write((id) & 0xFF);
                output.write((byte) (v >>> 56));
                output.write((byte) (v >>> 48));
                output.write((byte) (v >>> 40));
                output.write((byte) (v >>> 32));
                output.write((byte) (v >>> 24));
                output.write((byte) (v >>> 16));
                output.write((byte) (v >>> 8));
                output.write((byte) (v >>> 0));
                output.write(b);
                long pos = 0;
                FileInputStream in = new FileInputStream(file);
                try {
                    try {
                        do { // an empty stream still sends one, empty, chunk
                            output.write(3);
                            // Chunks are at most 1024 bytes. For a length of 2500 the chunks are
                            // 1024, 1024 and 452 bytes, and pos steps to 1024, 2048 and 3072
                            // before the loop stops.
                            long l = (v - pos);
                            if (l > 1024) {
                                l = 1024;
                            }
                            size = ((int) l) + 4;
                            output.write((size >>> 24) & 0xFF);
                            output.write((size >>> 16) & 0xFF);
                            output.write((size >>> 8) & 0xFF);
                            output.write((size) & 0xFF);
                            output.write((id >>> 24) & 0xFF);
                            output.write((id >>> 16) & 0xFF);
                            output.write((id >>> 8) & 0xFF);
                            output.write((id) & 0xFF);
                            for (int i = 0; i < l; i++) {
                                output.write(in.read());
                            }
                            pos += 1024;
                        } while (pos < v);
                    } finally {
                        in.close();
                    }
                } finally {
                    // If the temp file cannot be deleted now, it is queued for deletion when the
                    // JVM exits.
                    if (!file.delete()) {
                        file.deleteOnExit();
                    }
                }
            }
        } catch (IOException e) {
            close(false);
            throw e;
        }
    }

    public void close() {
        close(true);
    }

    /**
     * Only the first call, from whichever thread, flips active and runs the cleanup; later calls
     * do nothing, so onClientClosed fires at most once. The streams are closed after the optional
     * CloseMessage, so that message can still be written.
     */
    private void close(boolean send) {
        boolean close;
        synchronized (this) {
            if (active) {
                active = false;
                close = true;
            } else {
                close = false;
            }
        }
        if (close) {
            opened.decrementAndGet();
            synchronized (map) {
                map.remove(id);
            }
            if (send) {
                try {
                    send(new CloseMessage());
                } catch (IOException ignored) {
                }
            }
            try {
                input.close();
            } catch (IOException e) {
            }
            try {
                output.close();
            } catch (IOException e) {
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
            listener.onClientClosed(this);
        }
    }

    public long getId() {
        return id;
    }

    public TCPClientConfig getConfig() {
        return config;
    }

    public Socket getSocket() {
        return socket;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Prints the recorded creation stack trace of each socket not yet closed to standard error,
     * then returns the open count.
     */
    public static int getOpened() {
        for (Throwable th : map.values()) {
            System.err.println("---------------------");
            th.printStackTrace();
        }
        return opened.get();
    }
}
