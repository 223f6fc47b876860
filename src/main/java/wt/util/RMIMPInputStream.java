package wt.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class RMIMPInputStream extends InputStream implements MPInputStreamIfc {

   private final Vector parts;
   private int index = -1;
   private Object[] part;
   private ByteArrayInputStream body = new ByteArrayInputStream(new byte[0]);

   public RMIMPInputStream(Vector parts) {
      this.parts = parts;
   }

   public boolean hasMoreObjectBodies() {
      if (index + 1 >= parts.size())
         return false;
      part = (Object[]) parts.elementAt(++index);
      body = new ByteArrayInputStream((part[2] == null) ? new byte[0] : (byte[]) part[2]);
      return true;
   }

   public boolean containsBodyHeader(String name) {
      return getBodyHeader(name) != null;
   }

   public String getBodyHeader(String name) {
      if (part == null)
         return null;
      if ("name".equalsIgnoreCase(name))
         return (String) part[0];
      if ("filename".equalsIgnoreCase(name))
         return (String) part[1];
      return null;
   }

   public int read() {
      return body.read();
   }

   public int read(byte[] buffer, int offset, int length) {
      return body.read(buffer, offset, length);
   }

   public String readString() throws IOException {
      return new String(body.readAllBytes(), StandardCharsets.UTF_8);
   }
}
