package com.infoengine.object;

import java.io.IOException;
import java.io.InputStream;

public class IeMultipartInputStream extends InputStream {

   private InputStream in;

   public IeMultipartInputStream() {
   }

   public void setInputStream(InputStream in) {
      this.in = in;
   }

   public InputStream getInputStream() {
      return in;
   }

   public int read() throws IOException {
      return in == null ? -1 : in.read();
   }

   public int read(byte[] buffer, int offset, int length) throws IOException {
      return in == null ? -1 : in.read(buffer, offset, length);
   }

   public int available() throws IOException {
      return in == null ? 0 : in.available();
   }

   public void close() throws IOException {
      if (in != null)
         in.close();
   }
}
