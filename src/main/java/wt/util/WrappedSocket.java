package wt.util;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public class WrappedSocket extends Socket {

   private static final Logger logger = LogR.getLogger(WrappedSocket.class.getName());

   public static volatile boolean VERBOSE_IO = false;
   public static volatile boolean VERBOSE_CLOSE = false;

   private static final AtomicInteger numSockets = new AtomicInteger();
   private static final AtomicLong bytesIn = new AtomicLong();
   private static final AtomicLong bytesOut = new AtomicLong();
   private static volatile int maxSockets = 0;

   private boolean counted;
   private boolean closed;
   private InputStream in;
   private OutputStream out;

   WrappedSocket() {
      super();
   }

   public WrappedSocket(String host, int port) throws IOException {
      super(host, port);
      opened();
   }

   void opened() {
      numSockets.incrementAndGet();
      counted = true;
   }

   public static int getNumSockets() {
      return numSockets.get();
   }

   public static long getBytesIn() {
      return bytesIn.get();
   }

   public static long getBytesOut() {
      return bytesOut.get();
   }

   public static void setMaxSockets(int max) {
      maxSockets = max;
   }

   static int getMaxSockets() {
      return maxSockets;
   }

   private String describe() {
      return "socket " + getInetAddress() + ":" + getPort() + " (local port " + getLocalPort() + ")";
   }

   private WrappedSocketException wrap(IOException e) {
      return new WrappedSocketException(describe() + ": " + e.getMessage(), e);
   }

   public synchronized InputStream getInputStream() throws IOException {
      if (in == null) {
         in = new FilterInputStream(super.getInputStream()) {
            public int read() throws IOException {
               try {
                  int b = super.read();
                  if (b >= 0)
                     count(1);
                  return b;
               } catch (WrappedSocketException e) {
                  throw e;
               } catch (IOException e) {
                  throw wrap(e);
               }
            }

            public int read(byte[] buf, int off, int len) throws IOException {
               try {
                  int n = super.read(buf, off, len);
                  if (n > 0)
                     count(n);
                  return n;
               } catch (WrappedSocketException e) {
                  throw e;
               } catch (IOException e) {
                  throw wrap(e);
               }
            }

            private void count(int n) {
               bytesIn.addAndGet(n);
               if (VERBOSE_IO)
                  logger.info("read " + n + " bytes from " + describe());
            }
         };
      }
      return in;
   }

   public synchronized OutputStream getOutputStream() throws IOException {
      if (out == null) {
         out = new FilterOutputStream(super.getOutputStream()) {
            public void write(int b) throws IOException {
               write(new byte[] { (byte) b }, 0, 1);
            }

            public void write(byte[] buf, int off, int len) throws IOException {
               try {
                  this.out.write(buf, off, len);
               } catch (IOException e) {
                  throw wrap(e);
               }
               bytesOut.addAndGet(len);
               if (VERBOSE_IO)
                  logger.info("wrote " + len + " bytes to " + describe());
            }
         };
      }
      return out;
   }

   public synchronized void close() throws IOException {
      if (!closed) {
         closed = true;
         if (counted)
            numSockets.decrementAndGet();
         if (VERBOSE_CLOSE)
            logger.info("closing " + describe(), new Throwable());
      }
      super.close();
   }
}
