package wt.method.jmx;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;

import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.remote.ConnectorBootstrapUtil;
import wt.log4j.LogR;
import wt.util.JvmIdUtils;
import wt.util.RMIServer;

public final class JmxConnectInfoHelper
{
   private static final Logger logger = LogR.getLogger(JmxConnectInfoHelper.class.getName());

   private JmxConnectInfoHelper()
   {
   }

   public static JmxConnectInfo createJvmConnectInfo(boolean startLocalConnector, boolean throwOnFailure) throws IOException
   {
      String localUrl = null;
      String remoteUrl = null;
      try
      {
         if (startLocalConnector)
         {
            final JMXServiceURL url = ConnectorBootstrapUtil.getLocalJmxUrl();
            localUrl = (url != null) ? url.toString() : null;
         }
         final JMXServiceURL url = ConnectorBootstrapUtil.getRemoteJmxUrl();
         remoteUrl = (url != null) ? url.toString() : null;
      }
      catch (IOException e)
      {
         if (throwOnFailure)
            throw e;
         logger.error("Failed to set up JMX connector", e);
      }
      return new JmxConnectInfo(ManagementFactory.getRuntimeMXBean().getName(), MBeanUtilities.VM_START_TIME,
            JvmIdUtils.getJvmId(), remoteUrl, localUrl);
   }

   public static boolean shouldWriteLocalJmxUrl()
   {
      try
      {
         return RMIServer.isLocalHost(RemoteServer.getClientHost());
      }
      catch (ServerNotActiveException e)
      {
         return true;
      }
      catch (UnknownHostException | SocketException e)
      {
         return false;
      }
   }
}
