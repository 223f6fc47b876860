package wt.manager.jmx;

import java.util.Date;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;

public interface ServerManagerMBean
{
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
