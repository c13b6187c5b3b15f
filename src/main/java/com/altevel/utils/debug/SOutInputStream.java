/*
 * Wraps an input stream in a CopyInputStream given System.out and turns on its autoFlush.
 */
package com.altevel.utils.debug;

import com.altevel.utils.io.CopyInputStream;

import java.io.InputStream;

public class SOutInputStream extends CopyInputStream {

    public SOutInputStream(final InputStream in) {

        super(in, System.out);

	autoFlush = true;
    }
}
