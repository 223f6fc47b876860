package wt.manager.jmx;

import java.io.IOException;
import java.rmi.Remote;

import wt.method.MethodServer;

public final class Hook
{
   private Hook()
   {
   }

   public static void onRegisterServer(String name, Remote server) throws IOException
   {
      if (server instanceof MethodServer)
         MethodServerMProxy.registerServer(name, (MethodServer) server);
      else
         ServerManagerRegistry.onServerRegistered(name, server);
   }

   public static void onRemoveServer(String name, Remote server, Exception exception)
   {
      if (server instanceof MethodServer)
         MethodServerMProxy.removeServer((MethodServer) server);
      else
         ServerManagerRegistry.onServerRemoved(name, server);
   }
}
