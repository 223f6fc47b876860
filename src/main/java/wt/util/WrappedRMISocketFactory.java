package wt.util;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;
import java.util.Objects;

public class WrappedRMISocketFactory extends RMISocketFactory implements RMIClientSocketFactory, RMIServerSocketFactory, Serializable {

   static final long serialVersionUID = 1;

   private final int timeout;
   private final String host;

   WrappedRMISocketFactory(int timeout, String host) {
      this.timeout = timeout;
      this.host = host;
   }

   public static synchronized void install(int timeout, boolean verbose) throws IOException {
      if (RMISocketFactory.getSocketFactory() instanceof WrappedRMISocketFactory)
         return;
      WrappedServerSocket.VERBOSE = WrappedServerSocket.VERBOSE || verbose;
      RMISocketFactory.setSocketFactory(new WrappedRMISocketFactory(timeout, null));
   }

   public Socket createSocket(String host, int port) throws IOException {
      return new WrappedSocket(this.host != null ? this.host : host, port);
   }

   public ServerSocket createServerSocket(int port) throws IOException {
      if (timeout <= 0)
         return new WrappedServerSocket(port);
      return new WrappedServerSocket(port) {
         public Socket accept() throws IOException {
            Socket socket = super.accept();
            socket.setSoTimeout(timeout);
            return socket;
         }
      };
   }

   public boolean equals(Object obj) {
      if (obj == null || obj.getClass() != getClass())
         return false;
      WrappedRMISocketFactory other = (WrappedRMISocketFactory) obj;
      return timeout == other.timeout;
   }

   public int hashCode() {
      return Objects.hash(getClass(), timeout);
   }
}
