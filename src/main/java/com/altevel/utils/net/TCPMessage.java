/*
 * Pairs a received serializable object with the input stream that carries its attached data; the
 * socket's reader keeps these by stream id until all chunks have arrived.
 */
package com.altevel.utils.net;

import java.io.InputStream;
import java.io.Serializable;

class TCPMessage<X extends Serializable> {
    private final X message;
    private final InputStream stream;

    public TCPMessage(X message, InputStream stream) {
        this.message = message;
        this.stream = stream;
    }

    public X getMessage() {
        return message;
    }

    public InputStream getStream() {
        return stream;
    }

    public String toString() {
        return "TCPMessage[" + message + "]";
    }
}
