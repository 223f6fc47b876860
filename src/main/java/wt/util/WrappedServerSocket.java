package wt.util;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

public class WrappedServerSocket extends ServerSocket {

   private static final Logger logger = LogR.getLogger(WrappedServerSocket.class.getName());

   public static volatile boolean VERBOSE = false;

   public WrappedServerSocket(int port) throws IOException {
      super(port);
      if (VERBOSE)
         logger.info("listening on port " + getLocalPort());
   }

   public Socket accept() throws IOException {
      while (true) {
         WrappedSocket socket = new WrappedSocket();
         implAccept(socket);
         int max = WrappedSocket.getMaxSockets();
         if (max > 0 && WrappedSocket.getNumSockets() >= max) {
            logger.warn("Refusing connection from " + socket.getInetAddress() + ": " + max + " sockets open");
            socket.close();
            continue;
         }
         socket.opened();
         if (VERBOSE)
            logger.info("accepted connection from " + socket.getInetAddress() + ":" + socket.getPort() + " on port " + getLocalPort());
         return socket;
      }
   }
}
