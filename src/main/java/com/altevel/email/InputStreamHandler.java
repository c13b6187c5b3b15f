/*
 * Callback that supplies an input stream when asked, so attachment bytes are read only when a part
 * is written.
 */
package com.altevel.email;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamHandler {

    public InputStream getInputStream() throws IOException;
}
