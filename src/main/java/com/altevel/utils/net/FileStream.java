package com.altevel.utils.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Поток файла, который
 * в данный момент принимается.
 */
class FileStream extends InputStream
{

   /**
    * Declared total size. Reading becomes possible only once exactly this many bytes have been
    * written.
    */
   private final long size;
   private final File file;

   private long length;

   private OutputStream out;
   private InputStream in;

   /**
    * Конструктор
    *
    * @param size размер файла
    * @throws IOException возникла IO ошибка
    */
   FileStream(long size) throws IOException
   {
      this.size = size;
      // Data is buffered in a temporary file with prefix "tcp", so a large payload is kept on disk
      // rather than in memory.
      file = File.createTempFile("tcp", "");
      out = new FileOutputStream(file);
   }

   @Override
   public int read() throws IOException
   {
      return in.read();
   }

   @Override
   public void close() throws IOException
   {
      try
      {
         in.close();
      } finally
      {
         // If the temporary file cannot be deleted now, it is removed when the JVM exits.
         if (!file.delete())
            file.deleteOnExit();
      }
   }

   //возвращает true если больше данных принимать не нужно
   boolean write(byte[] b) throws IOException
   {
      length += b.length;
      out.write(b);
      out.flush();
      // The stream switches from writing to reading here. The input stream read() and close() use
      // exists only after write has returned true.
      if (length == size)
      {
         out.close();
         out = null;
         in = new FileInputStream(file);
         return true;
      }
      return false;
   }

}
