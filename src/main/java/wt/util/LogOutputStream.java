package wt.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogOutputStream extends FilterOutputStream {

   private final String name;
   private final boolean showThread;
   private final ByteArrayOutputStream line = new ByteArrayOutputStream(256);
   private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

   public LogOutputStream(OutputStream out, String name, boolean showThread) {
      super(out);
      this.name = name;
      this.showThread = showThread;
   }

   public synchronized void write(int b) throws IOException {
      if (b == '\n')
         writeLine();
      else if (b != '\r')
         line.write(b);
   }

   public synchronized void write(byte[] buf, int off, int len) throws IOException {
      for (int i = off; i < off + len; i++)
         write(buf[i]);
   }

   private void writeLine() throws IOException {
      StringBuilder prefix = new StringBuilder(64);
      prefix.append(format.format(new Date()));
      if (showThread)
         prefix.append(" [").append(Thread.currentThread().getName()).append(']');
      if (name != null)
         prefix.append(' ').append(name);
      prefix.append(": ");
      out.write(prefix.toString().getBytes(Charset.defaultCharset()));
      line.writeTo(out);
      out.write(System.lineSeparator().getBytes(Charset.defaultCharset()));
      line.reset();
      out.flush();
   }

   public synchronized void flush() throws IOException {
      out.flush();
   }

   public synchronized void close() throws IOException {
      if (line.size() > 0)
         writeLine();
      out.close();
   }
}
