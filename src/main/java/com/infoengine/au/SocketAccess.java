package com.infoengine.au;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.infoengine.administration.property.PropertyDirectory;
import com.infoengine.administration.property.PropertyEntry;
import com.infoengine.log.LogWriter;
import com.infoengine.object.factory.Request;
import com.infoengine.procunit.IeCertificateRetriever;
import com.infoengine.procunit.IeMultithreadedProcessor;
import com.infoengine.util.IEException;

public class SocketAccess implements Runnable {

   private final IeMultithreadedProcessor processor;
   private final IeCertificateRetriever certificateRetriever;
   private final LogWriter log;
   private final String serviceName;
   private final ServerSocket serverSocket;

   public SocketAccess(Class processorClass, Class certificateRetrieverClass, LogWriter log, String serviceName)
         throws SocketAccessException {
      this.log = log;
      this.serviceName = serviceName;
      try {
         processor = (IeMultithreadedProcessor) processorClass.getDeclaredConstructor().newInstance();
         certificateRetriever = certificateRetrieverClass == processorClass ? (IeCertificateRetriever) processor
               : (IeCertificateRetriever) certificateRetrieverClass.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException e) {
         throw new SocketAccessException(e, processorClass.getName());
      }
      serverSocket = bind(serviceName);
   }

   private static ServerSocket bind(String serviceName) throws SocketAccessException {
      PropertyDirectory directory = PropertyDirectory.defaultPropertyDirectory();
      PropertyEntry[] entries;
      try {
         entries = directory.getPropertyEntries(serviceName);
         directory.propagateLastException();
      }
      catch (IEException e) {
         throw new SocketAccessException(e, serviceName);
      }
      BindException bindFailure = null;
      for (int i = 0; entries != null && i < entries.length; i++) {
         String[] addresses = entries[i].getServiceAddresses();
         for (int a = 0; addresses != null && a < addresses.length; a++) {
            String address = addresses[a];
            int colon = address.lastIndexOf(':');
            if (colon == -1)
               continue;
            String ports = address.substring(colon + 1);
            int dash = ports.indexOf('-');
            int minPort = Integer.parseInt((dash == -1 ? ports : ports.substring(0, dash)).trim());
            int maxPort = dash == -1 ? minPort : Integer.parseInt(ports.substring(dash + 1).trim());
            for (int port = minPort; port <= maxPort; port++) {
               try {
                  return new ServerSocket(port, 50, InetAddress.getByName(address.substring(0, colon).trim()));
               }
               catch (BindException e) {
                  bindFailure = e;
               }
               catch (IOException e) {
                  throw new SocketAccessException(e, address);
               }
            }
         }
      }
      if (bindFailure != null)
         throw new SocketAccessException(bindFailure, serviceName);
      throw new SocketAccessException(null, serviceName + ": no service address in the directory");
   }

   public int getPort() {
      return serverSocket.getLocalPort();
   }

   public String getServiceName() {
      return serviceName;
   }

   public void run() {
      processor.initialize(serviceName, log);
      while (!serverSocket.isClosed()) {
         final Socket socket;
         try {
            socket = serverSocket.accept();
         }
         catch (IOException e) {
            log.println("SocketAccess", e);
            continue;
         }
         Thread handler = new Thread(serviceName + "-Request:" + socket.getPort()) {
            public void run() {
               serve(socket);
            }
         };
         handler.setDaemon(true);
         handler.start();
      }
   }

   private void serve(Socket socket) {
      try (Socket s = socket) {
         ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
         Request request = (Request) in.readObject();
         Object response;
         try {
            response = processor.processRequest(request);
         }
         catch (IEException e) {
            response = e;
         }
         ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(s.getOutputStream()));
         out.writeObject(response);
         out.flush();
      }
      catch (IOException | ClassNotFoundException | RuntimeException e) {
         log.println("SocketAccess", e);
      }
   }
}
