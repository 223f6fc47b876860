package wt.manager.jmx;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.manager.jmx.jmxResource")
public final class jmxResource extends WTListResourceBundle
{
   @RBEntry("Notifications about method servers managed by this server manager")
   public static final String METHOD_SERVER_NOTIF_DESCR = "1";

   @RBEntry("Method server {0} added (JMX URL: {1}, started {2})")
   public static final String METHOD_SERVER_ADDED_MSG = "2";

   @RBEntry("Method server {0} removed (JMX URL: {1}, started {2})")
   public static final String METHOD_SERVER_REMOVED_MSG = "3";

   @RBEntry("JMX connection to method server {0} failed (JMX URL: {1}, started {2})")
   public static final String METHOD_SERVER_JMX_CONN_FAILED_MSG = "4";

   @RBEntry("Method server notification data")
   public static final String METHOD_SERVER_NOTIF_DATA_DESCR = "5";

   @RBEntry("Display name of method server")
   public static final String DISPLAY_NAME_ITEM_DESCR = "6";

   @RBEntry("Name of method server service")
   public static final String NAME_ITEM_DESCR = "7";

   @RBEntry("JVM id of method server")
   public static final String JVM_ID_ITEM_DESCR = "8";

   @RBEntry("URL of method server's JMX server")
   public static final String REMOTE_JMX_URL_ITEM_DESCR = "9";

   @RBEntry("Time method server started")
   public static final String START_DATE_ITEM_DESCR = "10";

   @RBEntry("Whether the JMX connection to the method server failed")
   public static final String JMX_CONN_FAILED_ITEM_DESCR = "11";

   @RBEntry("Notifications about server managers in the cluster")
   public static final String SERVER_MANAGER_NOTIF_DESCR = "12";

   @RBEntry("Server manager {0} added")
   public static final String SERVER_MANAGER_ADDED_MSG = "13";

   @RBEntry("Server manager {0} removed")
   public static final String SERVER_MANAGER_REMOVED_MSG = "14";

   @RBEntry("Results of server manager pings")
   public static final String SERVER_MANAGER_MONITOR_NOTIF_DESCR = "15";

   @RBEntry("Server manager stopped")
   public static final String SERVER_MANAGER_STOPPED = "16";

   @RBEntry("Failed to stop server manager")
   public static final String SERVER_MANAGER_STOP_FAILED = "17";

   @RBEntry("Failed to start server manager")
   public static final String SERVER_MANAGER_START_FAILED = "18";

   @RBEntry("Server manager started")
   public static final String SERVER_MANAGER_STARTED = "19";

   @RBEntry("Server manager ping succeeded")
   public static final String SERVER_MANAGER_PING_OK = "20";

   @RBEntry("Server manager ping failed")
   public static final String SERVER_MANAGER_PING_ERROR = "21";

   @RBEntry("Server manager ping failed")
   public static final String PING_FAILED_NOTIF_MSG = "22";

   @RBEntry("Server manager ping succeeded")
   public static final String PING_SUCCESS_NOTIF_MSG = "23";

   @RBEntry("RMI bytes read by the server manager")
   public static final String BYTES_IN_ITEM_DESCR = "24";

   @RBEntry("RMI bytes written by the server manager")
   public static final String BYTES_OUT_ITEM_DESCR = "25";

   @RBEntry("Free memory of the server manager in bytes")
   public static final String FREE_MEMORY_ITEM_DESCR = "26";

   @RBEntry("Number of getInfo calls")
   public static final String GET_INFO_CALLS_ITEM_DESCR = "27";

   @RBEntry("Number of getServer calls")
   public static final String GET_SERVER_CALLS_ITEM_DESCR = "28";

   @RBEntry("Number of RMI client sockets")
   public static final String NUM_SOCKETS_ITEM_DESCR = "29";

   @RBEntry("Number of registerServer calls")
   public static final String REGISTER_SERVER_CALLS_ITEM_DESCR = "30";

   @RBEntry("Number of reportDeadServer calls")
   public static final String REPORT_DEAD_SERVER_CALLS_ITEM_DESCR = "31";

   @RBEntry("Number of servers launched")
   public static final String SERVER_LAUNCH_COUNT_ITEM_DESCR = "32";

   @RBEntry("Time server manager started")
   public static final String SM_START_DATE_ITEM_DESCR = "33";

   @RBEntry("Total memory of the server manager in bytes")
   public static final String TOTAL_MEMORY_ITEM_DESCR = "34";

   @RBEntry("Invalid server manager URL")
   public static final String BAD_SERVER_MANAGER_URL = "35";

   @RBEntry("Unable to get server manager information")
   public static final String SERVER_MANAGER_INFO_FAILED = "36";

   @RBEntry("Server manager information")
   public static final String SERVER_MANAGER_INFO_DESCR = "37";

   @RBEntry("Restart of all local method servers started")
   public static final String LOCAL_RESTART_STARTED = "38";

   @RBEntry("All local method servers restarted")
   public static final String LOCAL_RESTART_DONE = "39";

   @RBEntry("Restart of all method servers in the cluster started")
   public static final String CLUSTER_RESTART_STARTED = "40";

   @RBEntry("All method servers in the cluster restarted")
   public static final String CLUSTER_RESTART_DONE = "41";

   @RBEntry("Failed to restart method servers: {0}")
   public static final String LOCAL_RESTART_FAILED = "42";

   @RBEntry("Failed to restart method servers of server managers: {0}")
   public static final String CLUSTER_RESTART_FAILED = "43";

   @RBEntry("Failed to set log level in method servers: {0}")
   public static final String SET_LEVEL_MS_FAILED = "44";

   @RBEntry("Failed to set log level in server managers: {0}")
   public static final String SET_LEVEL_SM_FAILED = "45";

   @RBEntry("Failed to set property in method servers: {0}")
   public static final String SET_PROPERTY_MS_FAILED = "46";

   @RBEntry("Failed to set property in server managers: {0}")
   public static final String SET_PROPERTY_SM_FAILED = "47";

   @RBEntry("Failed to send MBeans from server managers: {0}")
   public static final String SEND_MBEANS_SM_FAILED = "48";

   @RBEntry("Failed to send logs from server managers: {0}")
   public static final String SEND_LOGS_SM_FAILED = "49";

   @RBEntry("Failed to email active method contexts from method servers: {0}")
   public static final String EMAIL_CONTEXTS_MS_FAILED = "50";

   @RBEntry("Failed to email active method contexts from server managers: {0}")
   public static final String EMAIL_CONTEXTS_SM_FAILED = "51";

   @RBEntry("Server manager information")
   public static final String SM_INFO_TYPE_DESCR = "52";

   @RBEntry("Name of server manager")
   public static final String SM_NAME_ITEM_DESCR = "53";

   @RBEntry("Whether the server manager is the cache master")
   public static final String SM_CACHE_MASTER_ITEM_DESCR = "54";

   @RBEntry("URL of server manager's JMX server")
   public static final String SM_JMX_URL_ITEM_DESCR = "55";

   @RBEntry("Failed to send MBeans from method servers: {0}")
   public static final String SEND_MBEANS_MS_FAILED = "56";

   @RBEntry("JVM id of server manager")
   public static final String SM_JVM_ID_ITEM_DESCR = "57";

   @RBEntry("URL of server manager's JMX server")
   public static final String SM_REMOTE_JMX_URL_ITEM_DESCR = "58";

   @RBEntry("Failed to dump MBeans to file in server managers: {0}")
   public static final String DUMP_MBEANS_SM_FAILED = "59";

   @RBEntry("Failed to dump MBeans to file in method servers: {0}")
   public static final String DUMP_MBEANS_MS_FAILED = "60";

   @RBEntry("Time server manager started")
   public static final String SM_INFO_START_DATE_ITEM_DESCR = "61";

   @RBEntry("This server manager became the cache master")
   public static final String BECAME_MASTER_MSG = "62";

   @RBEntry("This server manager became a cache slave")
   public static final String BECAME_SLAVE_MSG = "63";
}
