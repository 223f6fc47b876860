package wt.method.jmx;

import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;

import javax.management.remote.JMXServiceURL;

import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.remote.ConnectorBootstrapUtil;
import wt.util.JvmIdUtils;

public final class Hook
{
   private Hook()
   {
   }

   public static Serializable getJmxConnectInfo() throws IOException
   {
      final JMXServiceURL localUrl = ConnectorBootstrapUtil.getLocalJmxUrl();
      final JMXServiceURL remoteUrl = ConnectorBootstrapUtil.getRemoteJmxUrl();
      return new JmxConnectInfo(ManagementFactory.getRuntimeMXBean().getName(), MBeanUtilities.VM_START_TIME,
            JvmIdUtils.getJvmId(), remoteUrl != null ? remoteUrl.toString() : null,
            localUrl != null ? localUrl.toString() : null);
   }
}
