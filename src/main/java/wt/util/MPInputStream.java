package wt.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MPInputStream extends InputStream implements MPInputStreamIfc {

   private final PushbackInputStream in;
   private final byte[] delimiter;
   private final Map<String, String> headers = new HashMap<String, String>();
   private String encoding = "ISO-8859-1";
   private boolean bodyDone;
   private boolean finished;

   public MPInputStream(InputStream in, String boundary) {
      delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
      this.in = new PushbackInputStream(new SequenceInputStream(new ByteArrayInputStream(new byte[] { '\r', '\n' }),
            new BufferedInputStream(in)), delimiter.length);
   }

   public void setEncoding(String encoding) {
      this.encoding = encoding;
   }

   public boolean hasMoreObjectBodies() throws IOException {
      if (finished)
         return false;
      while (!bodyDone)
         read();
      headers.clear();
      int first = in.read();
      int second = in.read();
      if (first < 0 || (first == '-' && second == '-')) {
         finished = true;
         return false;
      }
      if (!(first == '\r' && second == '\n'))
         readLine();
      for (String line = readLine(); line != null && line.length() > 0; line = readLine()) {
         int colon = line.indexOf(':');
         if (colon < 0)
            continue;
         String[] fields = line.substring(colon + 1).split(";");
         headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ENGLISH), fields[0].trim());
         for (int i = 1; i < fields.length; i++) {
            int equals = fields[i].indexOf('=');
            if (equals < 0)
               continue;
            String value = fields[i].substring(equals + 1).trim();
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
               value = value.substring(1, value.length() - 1);
            headers.put(fields[i].substring(0, equals).trim().toLowerCase(Locale.ENGLISH), value);
         }
      }
      bodyDone = false;
      return true;
   }

   private String readLine() throws IOException {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) >= 0 && b != '\n')
         if (b != '\r')
            line.write(b);
      if (b < 0 && line.size() == 0)
         return null;
      return line.toString(encoding);
   }

   public boolean containsBodyHeader(String name) {
      return headers.containsKey(name.toLowerCase(Locale.ENGLISH));
   }

   public String getBodyHeader(String name) {
      return headers.get(name.toLowerCase(Locale.ENGLISH));
   }

   public int read() throws IOException {
      if (bodyDone || finished)
         return -1;
      int b = in.read();
      if (b < 0) {
         bodyDone = true;
         finished = true;
         return -1;
      }
      if (b != delimiter[0])
         return b;
      byte[] ahead = new byte[delimiter.length - 1];
      int count = 0;
      while (count < ahead.length) {
         int next = in.read();
         if (next < 0)
            break;
         ahead[count++] = (byte) next;
         if (ahead[count - 1] != delimiter[count])
            break;
      }
      if (count == ahead.length && ahead[count - 1] == delimiter[count]) {
         bodyDone = true;
         return -1;
      }
      in.unread(ahead, 0, count);
      return b;
   }

   public int read(byte[] buffer, int offset, int length) throws IOException {
      if (length == 0)
         return 0;
      int count = 0;
      int b;
      while (count < length && (b = read()) >= 0)
         buffer[offset + count++] = (byte) b;
      return (count == 0) ? -1 : count;
   }

   public String readString() throws IOException {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int length;
      while ((length = read(buffer, 0, buffer.length)) >= 0)
         body.write(buffer, 0, length);
      return body.toString(encoding);
   }
}
