/*
 * Collects written characters, encoded in the platform default charset, in memory until more than
 * maxsize bytes (512 KiB by default) have reached the byte stream, then copies them into a
 * temporary file and keeps writing there. check runs after every write and flush to make that
 * switch, and getDataStream reads back whichever store is current with the same default charset.
 */
package com.altevel.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class CharBufferedWriter extends Writer {

  private final int maxsize;
  private OutputStream out;
  private OutputStreamWriter writer;
  private File file;

  public CharBufferedWriter() { this(512 * 1024); }

  public CharBufferedWriter(int maxsize) {
    this.maxsize = maxsize;
    out = new ByteArrayOutputStream();
    writer = new OutputStreamWriter(out);
  }

  @Override
  public void write(char[] cbuf, int off, int len) throws IOException {
    writer.write(cbuf, off, len); check();
  }

  @Override
  public void flush() throws IOException { writer.flush(); check(); }

  @Override
  public void close() throws IOException { writer.flush(); writer.close(); }

  /**
   * Call after flush or close so characters held by the encoder are included; closing a
   * file-backed reader deletes the file, or schedules deletion at exit.
   */
  public Reader getDataStream() throws IOException {
    if (file == null) return new InputStreamReader(
      new ByteArrayInputStream(((ByteArrayOutputStream)out).toByteArray()));

    return new InputStreamReader(new FileInputStream(file) {
      @Override
      public void close() throws IOException {
	super.close();
	if (!file.delete()) file.deleteOnExit();
      }
    });
  }

  /**
   * Because OutputStreamWriter buffers, the size checked lags behind what was written; the flush
   * before copying moves pending bytes into memory so none are lost in the switch.
   */
  private void check() throws IOException {
    if (file != null) return;
    ByteArrayOutputStream out = (ByteArrayOutputStream)this.out;
    if (out.size() > maxsize) {
      writer.flush();
      file =  File.createTempFile("charbuffer", ".tmp");
      this.out = new FileOutputStream(file);
      this.out.write(out.toByteArray());
      this.out.flush();
      // A new encoder is needed because the old one is bound to the memory stream.
      writer = new OutputStreamWriter(this.out);
    }
  }

  /**
   * Removes a temp file left behind when no reader was opened and closed.
   */
  @Override
  protected void finalize() throws Throwable {
    try {
      if (file != null && !file.delete()) file.deleteOnExit();
    } catch (Exception e) { ; }
    super.finalize();
  }

}
