package wt.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RollingFileOutputStream extends OutputStream {

   private final File file;
   private final long maxSize;
   private OutputStream out;
   private long size;

   public RollingFileOutputStream(String fileName, boolean append, long maxSize) throws IOException {
      this.file = new File(fileName);
      this.maxSize = maxSize;
      File dir = file.getAbsoluteFile().getParentFile();
      if (dir != null)
         dir.mkdirs();
      open(append);
   }

   private void open(boolean append) throws IOException {
      out = new FileOutputStream(file, append);
      size = append ? file.length() : 0;
   }

   private void rollIfNeeded(int len) throws IOException {
      if (maxSize <= 0 || size == 0 || size + len <= maxSize)
         return;
      out.close();
      File old = new File(file.getPath() + ".old");
      old.delete();
      if (!file.renameTo(old))
         throw new IOException("Cannot rename " + file + " to " + old);
      open(false);
   }

   public synchronized void write(int b) throws IOException {
      rollIfNeeded(1);
      out.write(b);
      size++;
   }

   public synchronized void write(byte[] buf, int off, int len) throws IOException {
      rollIfNeeded(len);
      out.write(buf, off, len);
      size += len;
   }

   public synchronized void flush() throws IOException {
      out.flush();
   }

   public synchronized void close() throws IOException {
      out.close();
   }
}
