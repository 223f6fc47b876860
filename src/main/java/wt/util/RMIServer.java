package wt.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;
import java.util.StringTokenizer;

public abstract class RMIServer extends RemoteServer {

   static final long serialVersionUID = 1;

   private static volatile int port = 0;

   protected RMIServer(int objID) throws RemoteException {
      UnicastRemoteObject.exportObject(this, port, getClientSocketFactory(), getServerSocketFactory());
   }

   protected RMIServer(String hostName) throws RemoteException {
      this(hostName, port, true);
   }

   protected RMIServer(String hostName, int port, boolean export) throws RemoteException {
      if (export)
         UnicastRemoteObject.exportObject(this, port, getClientSocketFactory(hostName), getServerSocketFactory());
   }

   public Remote getStub() {
      try {
         return RemoteObject.toStub(this);
      }
      catch (NoSuchObjectException e) {
         throw new WTRuntimeException(e);
      }
   }

   public static int getPort() {
      return port;
   }

   public static void setPort(int p) {
      port = p;
   }

   public static RMIClientSocketFactory getClientSocketFactory() {
      return getClientSocketFactory(null);
   }

   private static RMIClientSocketFactory getClientSocketFactory(String hostName) {
      return new WrappedRMISocketFactory(0, hostName);
   }

   public static RMIServerSocketFactory getServerSocketFactory() {
      return new WrappedRMISocketFactory(0, null);
   }

   public static boolean isLocalHost(String host) throws UnknownHostException, SocketException {
      if (host == null || host.length() == 0)
         return false;
      for (InetAddress address : InetAddress.getAllByName(host)) {
         if (address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null)
            return true;
      }
      return false;
   }

   public static boolean isHostInList(String host, String hostList) {
      if (host == null || hostList == null)
         return false;
      InetAddress[] hostAddresses = null;
      try {
         hostAddresses = InetAddress.getAllByName(host);
      } catch (UnknownHostException e) {
      }
      for (StringTokenizer st = new StringTokenizer(hostList, " ,;\t"); st.hasMoreTokens();) {
         String entry = st.nextToken();
         if (entry.equalsIgnoreCase(host))
            return true;
         if (hostAddresses == null)
            continue;
         try {
            for (InetAddress a : InetAddress.getAllByName(entry))
               for (InetAddress b : hostAddresses)
                  if (a.equals(b))
                     return true;
         } catch (UnknownHostException e) {
         }
      }
      return false;
   }
}
