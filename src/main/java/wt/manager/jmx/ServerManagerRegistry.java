package wt.manager.jmx;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import wt.jmx.core.PeriodicTaskSupport;
import wt.log4j.LogR;
import wt.manager.CacheMasterNegotiator;
import wt.manager.ServerManagerImpl;
import wt.method.jmx.JmxConnectInfo;

final class ServerManagerRegistry
{
   static final String SLAVE_SERVICE_PREFIX = "ServerManager/";

   private static final Logger logger = LogR.getLogger(ServerManagerRegistry.class.getName());

   private static final Map<String, SlaveEntry> slaves = new ConcurrentHashMap<String, SlaveEntry>();

   private static volatile JmxConnectInfo masterInfo;

   private static boolean initialized;

   static final PeriodicTaskSupport pinger = new PeriodicTaskSupport(ServerManagerRegistry.class.getName(), true, 60, 5)
   {
      @Override
      protected Runnable createTask()
      {
         return new Runnable()
         {
            public void run()
            {
               ping();
            }
         };
      }
   };

   private static final class SlaveEntry
   {
      final wt.manager.ServerManager server;
      final JmxConnectInfo info;

      SlaveEntry(wt.manager.ServerManager server, JmxConnectInfo info)
      {
         this.server = server;
         this.info = info;
      }
   }

   private ServerManagerRegistry()
   {
   }

   static synchronized void initRegistry()
   {
      if (initialized)
         return;
      initialized = true;
      pinger.start();
   }

   static int getRegisteredSlaveCount()
   {
      return slaves.size();
   }

   static String[] getRegisteredSlaveNames()
   {
      return slaves.keySet().toArray(new String[0]);
   }

   static JmxConnectInfo getMasterServerManagerInfo()
   {
      if (CacheMasterNegotiator.isMaster())
         return getLocalInfo();
      JmxConnectInfo info = masterInfo;
      if (info == null)
         info = masterInfo = fetchMasterInfo();
      return info;
   }

   static JmxConnectInfo[] getAllServerManagerInfos()
   {
      final List<JmxConnectInfo> infos = new ArrayList<JmxConnectInfo>();
      final JmxConnectInfo master = getMasterServerManagerInfo();
      if (master != null)
         infos.add(master);
      for (SlaveEntry entry : slaves.values())
         infos.add(entry.info);
      final JmxConnectInfo local = getLocalInfo();
      if (local != null && !containsJvm(infos, local.getJvmName()))
         infos.add(local);
      return infos.toArray(new JmxConnectInfo[infos.size()]);
   }

   static void onServerRegistered(String name, Remote server)
   {
      if (!name.startsWith(SLAVE_SERVICE_PREFIX) || !(server instanceof wt.manager.ServerManager))
         return;
      final wt.manager.ServerManager sm = (wt.manager.ServerManager) server;
      try
      {
         final Serializable info = sm.getInfo().jmxConnectInfo;
         if (info instanceof JmxConnectInfo)
         {
            slaves.put(name.substring(SLAVE_SERVICE_PREFIX.length()), new SlaveEntry(sm, (JmxConnectInfo) info));
            ServerManager.registerSlaveServerManager((JmxConnectInfo) info);
         }
      }
      catch (RemoteException e)
      {
         logger.warn("Failed to get information from slave server manager " + name, e);
      }
   }

   static void onServerRemoved(String name, Remote server)
   {
      if (!name.startsWith(SLAVE_SERVICE_PREFIX))
         return;
      final SlaveEntry entry = slaves.remove(name.substring(SLAVE_SERVICE_PREFIX.length()));
      if (entry != null)
         ServerManager.unregisterSlaveServerManager(entry.info);
   }

   private static void ping()
   {
      if (CacheMasterNegotiator.isMaster())
      {
         for (Map.Entry<String, SlaveEntry> entry : slaves.entrySet())
         {
            try
            {
               entry.getValue().server.ping();
            }
            catch (RemoteException e)
            {
               logger.info("Slave server manager " + entry.getKey() + " no longer responds", e);
               final ServerManagerImpl local = ServerManagerImpl.getLocalInstance();
               try
               {
                  if (local != null)
                     local.reportDeadServer(SLAVE_SERVICE_PREFIX + entry.getKey(), entry.getValue().server, e);
               }
               catch (RemoteException re)
               {
                  logger.warn("Failed to report dead slave server manager " + entry.getKey(), re);
               }
               onServerRemoved(SLAVE_SERVICE_PREFIX + entry.getKey(), entry.getValue().server);
            }
         }
         return;
      }
      masterInfo = fetchMasterInfo();
      final wt.manager.ServerManager master = CacheMasterNegotiator.getMasterStub();
      final ServerManagerImpl local = ServerManagerImpl.getLocalInstance();
      final JmxConnectInfo localInfo = getLocalInfo();
      if (master != null && local != null && localInfo != null)
      {
         try
         {
            master.registerServer(SLAVE_SERVICE_PREFIX + localInfo.getJvmName(), local);
         }
         catch (RemoteException e)
         {
            logger.warn("Failed to register with the master server manager", e);
         }
      }
   }

   private static JmxConnectInfo fetchMasterInfo()
   {
      final wt.manager.ServerManager master = CacheMasterNegotiator.getMasterStub();
      if (master == null)
         return null;
      try
      {
         final Serializable info = master.getInfo().jmxConnectInfo;
         return (info instanceof JmxConnectInfo) ? (JmxConnectInfo) info : null;
      }
      catch (RemoteException e)
      {
         logger.warn("Failed to get information from the master server manager", e);
         return null;
      }
   }

   private static JmxConnectInfo getLocalInfo()
   {
      final Serializable info = ServerManagerImpl.getJmxConnectInfo();
      return (info instanceof JmxConnectInfo) ? (JmxConnectInfo) info : null;
   }

   private static boolean containsJvm(List<JmxConnectInfo> infos, String jvmName)
   {
      for (JmxConnectInfo info : infos)
         if (info.getJvmName() != null && info.getJvmName().equals(jvmName))
            return true;
      return false;
   }
}
