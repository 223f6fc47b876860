package wt.manager.jmx;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;

public interface MethodServerDataMBean
{
   String getName();

   int getJvmId();

   Date getStartDate();

   String getRemoteJmxUrl();

   String getDisplayName();

   boolean isMBeansProxied();

   void proxyMBeans() throws IOException;

   void disconnectProxy();

   boolean isJmxConnectionFailed();

   void stopMethodServer() throws RemoteException;

   void restartMethodServer() throws Exception;

   void setLevel(String loggerName, String newLevel) throws Exception;
}
