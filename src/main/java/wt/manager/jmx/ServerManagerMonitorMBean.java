package wt.manager.jmx;

import java.sql.Timestamp;

import javax.management.openmbean.CompositeData;

public interface ServerManagerMonitorMBean
{
   String PING_FAILED_NOTIFY_TYPE = "wt.manager.jmx.ServerManagerMonitor.pingFailed";

   String PING_SUCCESS_NOTIFY_TYPE = "wt.manager.jmx.ServerManagerMonitor.pingSucceeded";

   String getLoggerLevel();

   void setLoggerLevel(String level);

   String getLoggerName();

   int getPingIntervalSeconds();

   void setPingIntervalSeconds(int newInterval);

   int getFailedPingsUntilRestart();

   void setFailedPingsUntilRestart(int newFailedPingsUntilRestart);

   boolean getAllowInitialAutoStartup();

   void setAllowInitialAutoStartup(boolean allowAutoStartup);

   double getLastPingResponseSeconds();

   double getAvgPingResponseSeconds();

   double getPercentageServerManagerUpTime();

   int getServerManagerPings();

   Timestamp getLastResetTime();

   void resetStatistics();

   String pingServerManager() throws Exception;

   CompositeData getServerManagerInfo() throws Exception;

   String stopServerManager() throws Exception;

   String startServerManager() throws Exception;

   String restartServerManger() throws Exception;

   void tryToRegisterWithServerManager() throws Exception;
}
