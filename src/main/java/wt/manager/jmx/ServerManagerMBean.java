package wt.manager.jmx;

import java.util.Date;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

public interface ServerManagerMBean
{
   String SERVER_MANAGER_ADDED_NOTIF = "wt.manager.jmx.ServerManager.serverManagerAdded";

   String SERVER_MANAGER_REMOVED_NOTIF = "wt.manager.jmx.ServerManager.serverManagerRemoved";

   String SERVER_MANAGER_BECAME_MASTER_NOTIF = "wt.manager.jmx.ServerManager.becameMaster";

   String SERVER_MANAGER_BECAME_SLAVE_NOTIF = "wt.manager.jmx.ServerManager.becameSlave";

   Date getStartDate();

   int getRegisterServerCalls();

   int getGetServerCalls();

   int getReportDeadServerCalls();

   int getGetInfoCalls();

   int getServerLaunchCount();

   int getSlaveServerManagers();

   String[] getSlaveServerManagerNames();

   String getMasterServerManagerName();

   boolean isCacheMaster();

   String getName();

   String getJmxServiceURL();

   int getSlavePingIntervalSeconds();

   void setSlavePingIntervalSeconds(int pingIntervalSeconds);

   CompositeData[] getAllServerManagerInfos() throws OpenDataException;

   void resetAllCaches() throws Exception;
}
