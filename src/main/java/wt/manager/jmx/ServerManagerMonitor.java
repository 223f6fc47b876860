/*
 * Exposes a ServerManager to JMX with operations to ping, stop, start and restart it, its usage
 * statistics as open CompositeData, and ping-time statistics. A nested periodic task pings the
 * manager on a schedule and updates counters that it shares with the getters under statsLocker. It
 * sends ping-failed and ping-success notifications when the state changes, and may call
 * startServerManager after a set number of consecutive failures. After a successful ping the
 * monitor tries to register its JVM with the manager's ServletEngines MBean, but only inside a
 * servlet engine.
 */
package wt.manager.jmx;

import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Map;
import java.util.ResourceBundle;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

import wt.httpgw.WTContextBeanHandler;
import wt.jmx.core.BaseObjectNamed;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.remote.ConnectorBootstrapUtil;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.manager.RemoteServerManager;
import wt.manager.ServerLauncher;
import wt.manager.ServerManagerInfo;
import wt.method.jmx.JmxConnectInfo;
import wt.servlet.ContextMonitorMBean;
import wt.util.WTProperties;
import wt.util.jmx.JmxConnectUtil;

/**
 * MBean implementation class for ServerManagerMonitorMBean
 *
 */
public final class ServerManagerMonitor extends SelfAwareMBean
  implements ServerManagerMonitorMBean, NotificationEmitter
{
  /**
   * Key/value pairs added to this MBean's ObjectName. The first pair's value is also used to build
   * the ServletEngines ObjectName in tryToRegisterWithServerManager, so changing it changes both.
   */
  public static final String[][] OBJECT_NAME_POSTFIX = {
    {"wt.subsystem", "Monitors"},
    {"wt.monitorType", "ServerManager"}
  };

  /**
   * Read once at class load, so setting either system property later has no effect. When it is
   * true, isInServletContext returns true without checking owners.
   */
  private static final boolean inProcessServletEngineMode =
    Boolean.getBoolean("wt.tomcat.embeddedMode.enable") || 
    Boolean.getBoolean("wt.appserver.mode");

  /**
   * Guards the pinger's counters so resetStatistics cannot interleave with the increments of a
   * ping in progress. The getters read the volatile fields without this lock.
   */
  final Object statsLocker = new Object();

  private static final ResourceBundle RESOURCE =
    ResourceBundle.getBundle(jmxResource.class.getName());

  private static final String SERVER_MGR_INFO_NAME =
    ServerManagerMonitor.class.getName() + ".serverManagerInfo";
  private static final String SERVER_MGR_INFO_DESC =
    RESOURCE.getString("37");

  /**
   * Names, descriptions and open types are parallel arrays, where index i of each describes one
   * item. getServerManagerInfo fills its values in the same order, so adding or moving an item
   * means changing all four together.
   */
  private static final String[] itemNames =
    { "bytesIn", "bytesOut", "freeMemory", "getInfoCalls", "getServerCalls",
      "numSockets", "registerServerCalls", "reportDeadServerCalls",
      "serverLaunchCount", "startDate", "totalMemory", "jvmId", "remoteJmxUrl" };
  private static final String[] itemDescriptions =
    { RESOURCE.getString("24"), RESOURCE.getString("25"),
      RESOURCE.getString("26"), RESOURCE.getString("27"),
      RESOURCE.getString("28"), RESOURCE.getString("29"),
      RESOURCE.getString("30"), RESOURCE.getString("31"),
      RESOURCE.getString("32"), RESOURCE.getString("33"),
      RESOURCE.getString("34"), RESOURCE.getString("57"),
      RESOURCE.getString("58") };
  /**
   * For example, index 11 (jvmId) is INTEGER and index 12 (remoteJmxUrl) is STRING, and both may
   * hold null in the built CompositeData.
   */
  private static final OpenType[] itemTypes =
    { SimpleType.LONG, SimpleType.LONG, SimpleType.LONG,
      SimpleType.INTEGER, SimpleType.INTEGER, SimpleType.INTEGER,
      SimpleType.INTEGER, SimpleType.INTEGER, SimpleType.INTEGER,
      SimpleType.DATE, SimpleType.LONG, SimpleType.INTEGER, SimpleType.STRING };
  private static final CompositeType SERVER_MGR_INFO_TYPE;

  static
  {
    try
    {
      SERVER_MGR_INFO_TYPE = new CompositeType(
        SERVER_MGR_INFO_NAME, SERVER_MGR_INFO_DESC, itemNames, itemDescriptions,
        itemTypes);
    }
    catch(final OpenDataException e)
    {
      // A mismatch between the arrays raises OpenDataException, which becomes
      // ExceptionInInitializerError, so the class fails to load rather than running without a
      // composite type.
      throw new ExceptionInInitializerError(e);
    }
  }

  private static final String NOTIFY_TYPES[] = new String[]
  {
    PING_FAILED_NOTIFY_TYPE, PING_SUCCESS_NOTIFY_TYPE
  };

  /**
   * Named after the runtime class; its level is read and changed through the LoggerLevel
   * attribute.
   */
  final Logger logger = LogR.getLogger(getClass().getName());
  private final ServerManagerPinger smPinger = new ServerManagerPinger();
  private final NotificationBroadcasterSupport notificationEmitter =
    new NotificationBroadcasterSupport();
  final String smURL;

  /**
   * Null until resetStatistics is first called.
   */
  private volatile Timestamp lastResetTime;

  private static final MBeanNotificationInfo[] notificationInfo;
  static
  {
    final String dsc = RESOURCE.getString("15");

    // A single descriptor lists both ping notification types; getNotificationInfo returns this
    // same array on every call.
    notificationInfo = new MBeanNotificationInfo[]
    {
      new MBeanNotificationInfo(
        NOTIFY_TYPES, ServerManagerMonitor.class.getName(), dsc),
    };
  }

  /**
   * Runtime name of this JVM, computed once and sent as the process identity in registerProcess.
   */
  private static final String jvmName =
    ManagementFactory.getRuntimeMXBean().getName();

  /**
   * Creates new ServerManagerMonitor, using default ServerManager URL.
   *
   * @throws NotCompliantMBeanException  when the MBean does not follow JMX design pattern
   */
  public ServerManagerMonitor() throws NotCompliantMBeanException
  {
    // A null URL makes every remote call use RemoteServerManager.getDefault().
    this(null);
  }

  /**
   * Creates new ServerManagerMonitor.
   *
   * @param smURL  ServerManager URL (may be <CODE>null</CODE> for default URL)
   *
   * @throws NotCompliantMBeanException  when the MBean does not follow JMX design pattern
   */
  public ServerManagerMonitor(final String smURL)
    throws NotCompliantMBeanException
  {
    super(ServerManagerMonitorMBean.class);

    this.smURL = smURL;
  }

  /**
   * Passes the generated info together with a one-entry map, keyed by attribute name, so that the
   * ServerManagerInfo attribute is described by SERVER_MGR_INFO_TYPE.
   */
  protected MBeanInfo createMBeanInfo(final MBeanInfo inMBeanInfo)
  {
    final Map typeMap =
      Collections.singletonMap("ServerManagerInfo", SERVER_MGR_INFO_TYPE);
    return MBeanUtilities.fixOpenMBeanAttrInfo(
      super.createMBeanInfo(inMBeanInfo), typeMap);
  }

  /**
   * The pinger starts after the base start and stops before the base stop, so scheduled pings run
   * only while the MBean is started.
   */
  protected void onStart()
  {
    super.onStart();
    smPinger.start();
  }

  protected void onStop()
  {
    smPinger.stop();
    super.onStop();
  }

  public String[][] getObjectNameSuffix()
  {
    return OBJECT_NAME_POSTFIX;
  }

  public void removeNotificationListener(
    final NotificationListener listener, final NotificationFilter filter,
    final Object userObject)
    throws ListenerNotFoundException
  {
    notificationEmitter.removeNotificationListener(listener, filter, userObject);
  }

  public void removeNotificationListener(final NotificationListener listener)
    throws ListenerNotFoundException
  {
    notificationEmitter.removeNotificationListener(listener);
  }

  public void addNotificationListener(
    final NotificationListener listener, final NotificationFilter filter,
    final Object userObject)
    throws IllegalArgumentException
  {
    notificationEmitter.addNotificationListener(listener, filter, userObject);
  }

  public MBeanNotificationInfo[] getNotificationInfo()
  {
    return notificationInfo;
  }

  /**
   * The success flag picks both the notification type and the bundle message. The source is this
   * MBean's ObjectName and the sequence number comes from MBeanUtilities; the broadcaster delivers
   * the notification to every registered listener.
   */
  protected void sendNotification(final boolean success)
  {
    final String type =
      success ? PING_SUCCESS_NOTIFY_TYPE : PING_FAILED_NOTIFY_TYPE;
    final String message = RESOURCE.getString(success ? "23" : "22");
    final Notification notification = new Notification(type, getObjectName(),
      MBeanUtilities.getNotificationSequenceNumber(), message);
    notificationEmitter.sendNotification(notification);
  }

  public String getLoggerLevel()
  {
    return Log4jUtilities.getLevelAsString(logger);
  }

  public void setLoggerLevel(final String level)
  {
    Log4jUtilities.setLoggerLevel(logger, level);
  }

  public String getLoggerName()
  {
    return logger.getName();
  }

  public int getPingIntervalSeconds()
  {
    return smPinger.getTaskIntervalSeconds();
  }

  public void setPingIntervalSeconds(final int newInterval)
  {
    smPinger.setTaskIntervalSeconds(newInterval);
  }

  public int getFailedPingsUntilRestart()
  {
    return smPinger.failedPingsUntilRestart;
  }

  public void setFailedPingsUntilRestart(final int newFailedPingsUntilRestart)
  {
    smPinger.failedPingsUntilRestart = newFailedPingsUntilRestart;
  }

  public boolean getAllowInitialAutoStartup()
  {
    return smPinger.allowInitialAutoStartup;
  }

  public void setAllowInitialAutoStartup(final boolean allowAutoStartup)
  {
    smPinger.allowInitialAutoStartup = allowAutoStartup;
  }

  public double getLastPingResponseSeconds()
  {
    // Stored in nanoseconds; for example, 250,000,000 ns gives 0.25.
    return (double)smPinger.lastPingResponseTime / 1e9;
  }

  public double getAvgPingResponseSeconds()
  {
    // Averages over successful pings only: 3,000,000,000 ns in total over 2 successes gives 1.5
    // seconds.
    final int numSuccessfulPings = smPinger.numberOfSuccessfulPings;

    if(numSuccessfulPings == 0)
      return 0.0; // just to check for divide by 0
    return (double)smPinger.pingResponseTimes / 1e9 /
      (double)numSuccessfulPings;
  }

  public double getPercentageServerManagerUpTime()
  {
    final int numPings = smPinger.numberOfPings;
    if(numPings == 0)
      return 0.0; // just to check for divide by 0
    // A ratio of successful to attempted pings, not elapsed time: 9 successes out of 12 pings
    // gives 75.0.
    return (double)smPinger.numberOfSuccessfulPings / (double)numPings * 100.0;
  }

  public int getServerManagerPings()
  {
    return smPinger.numberOfPings;
  }

  public Timestamp getLastResetTime()
  {
    return lastResetTime;
  }

  /**
   * Takes the same lock the pinger uses when counting. failedPingsUntilRestart,
   * allowInitialAutoStartup, smWasOnceRunning and the bad-ping streak are left unchanged.
   */
  public void resetStatistics()
  {
    synchronized(statsLocker)
    {
      lastResetTime = new Timestamp(System.currentTimeMillis());

      smPinger.pingResponseTimes = 0;
      // The chained assignment sets all three to zero, and the int zero is widened for the long
      // field.
      smPinger.lastPingResponseTime =
      smPinger.numberOfSuccessfulPings =
      smPinger.numberOfPings = 
        0;
    }
  }

  /**
   * Runs one ping on the caller's thread; it updates the shared counters but not the bad-ping
   * streak or the notifications.
   */
  public String pingServerManager()
    throws Exception
  {
    return smPinger.pingServerManager();
  }

  public CompositeData getServerManagerInfo()
    throws Exception
  {
    RemoteServerManager remSM;
    ServerManagerInfo smInfo;

    // Created before the outer try and destroyed in its finally, so it is released on success, on
    // a null result and on every exception path.
    final WTContextBeanHandler handler = new WTContextBeanHandler(null);
    try
    {

    try
    {
      // A null or empty URL selects the default manager.
      if ( (smURL != null) && (smURL.length() > 0 ))
      {
        remSM = RemoteServerManager.getInstance(new URL(smURL));
      }
      else
      {
        remSM = RemoteServerManager.getDefault();
      }

      smInfo = remSM.getInfo();
    }
    catch (final MalformedURLException exc)
    {
      // A bad URL is a configuration error and is logged at error level with the URL. Remote
      // failures, which occur while the manager is down, are logged only at debug.
      final String msg = RESOURCE.getString("35");
      logger.error(msg + " ("+smURL+")", exc);
      throw new Exception(msg, exc);
    }
    catch (final RemoteException exc)
    {
      final String msg = RESOURCE.getString("36");
      logger.debug(msg, exc);
      throw new Exception(msg, exc);
    }

    // When the manager returns no info, the attribute value is null rather than an exception.
    if (smInfo == null)
    {
      return null;
    }

    /*
     * smInfo.jmxConnectInfo is a Serializable; we are expecting JmxConnectInfo
     * (OpenMBean cannot handle a user object). Strip the meat out of the
     * JmxConnectInfo if it is passed; otherwise leave the jvmId and
     * remoteJmxUrl items as null.
     */
    final Serializable jmxConnectInfo = smInfo.jmxConnectInfo;
    Integer jvmId;
    String remoteJmxUrl;
    // Any other object, including null, leaves both items null.
    if (jmxConnectInfo instanceof JmxConnectInfo)
    {
      final JmxConnectInfo jci = (JmxConnectInfo)jmxConnectInfo;
      jvmId = jci.getLocalJvmId();
      remoteJmxUrl = jci.getRemoteJmxUrl();
    }
    else
    {
      jvmId = null;
      remoteJmxUrl = null;
    }

    // Must follow the order of itemNames. CompositeDataSupport rejects a value that does not match
    // its item's open type, and that shows up as the wrapped exception below.
    final Object[] itemValues =
      new Object[] {
        smInfo.bytesIn, smInfo.bytesOut, smInfo.freeMemory, smInfo.getInfoCalls,
        smInfo.getServerCalls, smInfo.numSockets, smInfo.registerServerCalls,
        smInfo.reportDeadServerCalls, smInfo.serverLaunchCount, smInfo.startDate,
        smInfo.totalMemory, jvmId, remoteJmxUrl };

    try
    {
      return new CompositeDataSupport(
        SERVER_MGR_INFO_TYPE, itemNames, itemValues);
    }
    catch(final OpenDataException e)
    {
      final String msg = RESOURCE.getString("36");

      logger.debug(msg, e);
      throw new Exception(msg, e);
    }

    }
    finally
    {
      handler.destroy();
    }
  }

  /**
   * Resolves the manager and handles a bad URL the same way as getServerManagerInfo; a
   * RemoteException from stop() is wrapped with its own bundle message.
   */
  public String stopServerManager()
    throws Exception
  {
    logger.warn("Stopping ServerManager");
    RemoteServerManager remSM;

    final WTContextBeanHandler handler = new WTContextBeanHandler(null);
    try
    {

    try
    {
      if ( (smURL != null) && (smURL.length() > 0 ))
      {
        remSM = RemoteServerManager.getInstance(new URL(smURL));
      }
      else
      {
        remSM = RemoteServerManager.getDefault();
      }

      remSM.stop();
      final String result = RESOURCE.getString("16");
      logger.trace(result);
      return result;
    }
    catch (final MalformedURLException exc)
    {
      final String msg = RESOURCE.getString("35");
      logger.error(msg + " ("+smURL+")", exc);
      throw new Exception(msg, exc);
    }
    catch (final RemoteException exc)
    {
      final String msg = RESOURCE.getString("17");
      logger.debug(msg, exc);
      throw new Exception(msg, exc);
    }

    }
    finally
    {
      handler.destroy();
    }
  }

  /**
   * Launches the manager either as a Windows service or through ServerLauncher. It sets
   * smWasOnceRunning so the pinger treats later failed pings as an outage and may restart the
   * manager.
   */
  public String startServerManager()
    throws Exception
  {
    logger.info("Starting ServerManager");

    final WTContextBeanHandler handler = new WTContextBeanHandler(null);
    try
    {

    //if running under Windows/NT and an NT service name is defined,
    //start running the NT service
    try
    {
      final String osName =
        System.getProperties().getProperty("os.name").toLowerCase();
      final String ntSField =
        WTProperties.getLocalProperties().getProperty("wt.manager.ntServiceName");
      // Windows is detected by the lowercased os.name prefix. When no service name is configured,
      // or on other systems, control falls through to ServerLauncher.
      if ((osName.startsWith("windows")) && (ntSField != null) &&
          (ntSField.length() > 0))
      {
        // The net start process is launched but not waited on, so reaching the next line means the
        // command started, not that the service is up.
        if (Runtime.getRuntime().exec(new String[]{"net", "start", ntSField}) == null)
        {
          final String msg = RESOURCE.getString("18");
          logger.error(msg);
          throw new Exception(msg);
        }

        smPinger.smWasOnceRunning = true;

        final String result = RESOURCE.getString("19");
        logger.trace(result);
        return result;
      }
    }
    catch(final IOException e)
    {
      final String msg = RESOURCE.getString("18");
      logger.error(msg, e);
      throw new Exception(msg, e);
    }

    //otherwise, use default style of launch
    try
    {
      // Any exception from the launcher is logged and wrapped with the same message as a failed
      // service start.
      ServerLauncher.start();
      smPinger.smWasOnceRunning = true;
      final String result = RESOURCE.getString("19");
      logger.trace(result);
      return result;
    }
    catch (final Exception e)
    {
      final String msg = RESOURCE.getString("18");
      logger.error(msg, e);
      throw new Exception(msg, e);
    }

    }
    finally
    {
      handler.destroy();
    }
  }

  /**
   * A failed stop is ignored so that start is still tried. The result is the stop message, a
   * newline and the start message, or only the start message if stop threw; a failing start
   * propagates to the caller.
   */
  public String restartServerManger()
    throws Exception
  {
    logger.info("Restarting ServerManager");

    String result = "";
    try
    {
      result = stopServerManager() + "\n";
    }
    catch (final Exception exc)
    {
      /*
       * Failed to stop ServerManager, lets try to start it just in
       * case it really wasn't running.
       */
    }

    result += startServerManager();
    return result;
  }

  /**
   * Periodic task that pings the manager, records statistics and consecutive failures, and drives
   * notifications and automatic restarts. createTask returns this object, so run is the scheduled
   * body.
   */
  private final class ServerManagerPinger
    extends PeriodicTaskSupport
    implements Runnable
  {
    private static final int DEFAULT_PING_INTERVAL = 90;

    /**
     * Counters are written under statsLocker; volatile lets the MBean getters on other threads
     * read them without the lock.
     */
    private volatile int numberOfSuccessfulPings = 0;
    private volatile long lastPingResponseTime;
    private volatile long pingResponseTimes = 0;
    private volatile int numberOfPings = 0;
    /**
     * Zero or a negative value disables automatic restarts, because run restarts only when this is
     * positive.
     */
    private volatile int failedPingsUntilRestart = 0;
    /**
     * Set by any successful ping or start. Together with allowInitialAutoStartup it decides
     * whether run attempts a restart.
     */
    private volatile boolean smWasOnceRunning = false;
    private volatile boolean allowInitialAutoStartup = false;
    /**
     * Counts consecutive failed scheduled pings. It is touched only from run and is not read by
     * the getters.
     */
    private int numberOfBadPings = 0;

    ServerManagerPinger()
    {
      super(null, true, DEFAULT_PING_INTERVAL, 0);
    }

    public String pingServerManager()
      throws Exception
    {
      // Copied into locals only for the trace message.
      final int pingInterval = getTaskIntervalSeconds();
      final int failedPingsUntilRestart = this.failedPingsUntilRestart;

      logger.trace("pingServerManager() - pingInterval( " + pingInterval +
        " ), failedPingsUntilRestart( " + failedPingsUntilRestart + " )");

      final WTContextBeanHandler handler = new WTContextBeanHandler(null);
      try
      {

      RemoteServerManager remSM;
      try
      {
        if((smURL != null) && (smURL.length() > 0 ))
          remSM = RemoteServerManager.getInstance(new URL(smURL));
        else
          remSM = RemoteServerManager.getDefault();
      }
      catch (final MalformedURLException exc)
      {
        final String msg = RESOURCE.getString("35");
        logger.error(msg + " ("+smURL+")", exc);
        throw new Exception(msg, exc);
      }

      try
      {
        // Only the remote ping is timed, in nanoseconds; resolving the manager happens before the
        // measurement.
        final long startTime = System.nanoTime();
        remSM.ping();
        final long endTime = System.nanoTime();

        // Both counters and the total change in one locked block, so a concurrent reset cannot
        // leave more successes than attempts.
        synchronized (statsLocker)
        {
          numberOfSuccessfulPings++;
          numberOfPings++;
          final long pingTime = endTime - startTime;
          lastPingResponseTime = pingTime;
          pingResponseTimes += pingTime;
          smWasOnceRunning = true;
        }
      }
      catch (final RemoteException exc)
      {
        // A failure counts only as an attempt; the wrapped exception is rethrown to run or to the
        // operation caller.
        synchronized (statsLocker)
        {
          numberOfPings++;
        }
        final String msg = RESOURCE.getString("21");
        logger.debug(msg, exc);
        throw new Exception(msg, exc);
      }

      // Reached only after a successful ping. Registration swallows every failure except
      // VirtualMachineError, so it does not turn a good ping into a failed one.
      ServerManagerMonitor.this.tryToRegisterWithServerManager(remSM);

      return RESOURCE.getString("20");

      }
      finally
      {
        handler.destroy();
      }
    }
    protected Runnable createTask() { return this; }

    /**
     * With failedPingsUntilRestart 3 and smWasOnceRunning true, the first failure sends
     * ping-failed and makes the streak 1, and the third failure reaches 3 and calls
     * startServerManager. If the start succeeds, the streak resets and ping-success is sent. If it
     * fails, the streak keeps growing and each later failure retries the start.
     */
    public void run()
    {
      try
      {
        pingServerManager();
        // A success after one or more failures sends ping-success once; a steady run of successes
        // sends nothing.
        if(numberOfBadPings > 0)
        {
          sendNotification(true);
          logger.trace("ServerManager has started");
        }
        numberOfBadPings = 0;
      }
      catch(final Exception e)
      {
        logger.debug(RESOURCE.getString("21"), e);
        // Ping-failed is sent only on the first failure of a streak, and only if the manager was
        // once seen running, so a manager that never started raises no notification.
        if(numberOfBadPings == 0 && smWasOnceRunning)
        {
          sendNotification(false);
          logger.warn("ServerManager has stopped");
        }
        numberOfBadPings++;
        final int failedPings = this.failedPingsUntilRestart;
        if(failedPings > 0 && numberOfBadPings >= failedPings)
        {
          // Without a prior sighting of the manager, a restart requires allowInitialAutoStartup.
          if(smWasOnceRunning || allowInitialAutoStartup)
          {
            try
            {
              startServerManager();
              numberOfBadPings = 0;
              sendNotification(true);
              logger.trace("ServerManager restarted by ServerManagerMonitor periodic ping");
            }
            catch(final Exception e1){/*already logged*/}
          }
        }
      }
    }
  }

  /**
   * Always uses the default manager and ignores smURL.
   */
  public void tryToRegisterWithServerManager()
    throws Exception
  {
    final RemoteServerManager remSM = RemoteServerManager.getDefault();
    tryToRegisterWithServerManager(remSM);
  }

  void tryToRegisterWithServerManager(final RemoteServerManager remSM)
    throws Exception
  {
    // Outside a servlet engine there is no process to register, so nothing is contacted.
    if(!isInServletContext())
      return;

    JMXConnector smJmxConnector = null;

    try
    {
      smJmxConnector = JmxConnectUtil.getLocalConnector(remSM);

      final ObjectName servletEnginesObjName = new ObjectName(
        "com.ptc:wt.subsystem="+ServerManagerMonitor.OBJECT_NAME_POSTFIX[0][1]+
        ",wt.monitorType=ServletEngines");
      final JMXServiceURL localJmxServiceURL = ConnectorBootstrapUtil.getLocalJmxUrl();
      // Either URL is null when no connector URL is available, and the null is passed on as the
      // argument.
      final String jmxUrl = localJmxServiceURL != null ? localJmxServiceURL.toString() : null;
      final JMXServiceURL remoteUrl = ConnectorBootstrapUtil.getRemoteJmxUrl();
      final String remoteJmxUrl = remoteUrl != null ? remoteUrl.toString() : null;

      final String stringClassName = String.class.getName();
      final String longClassName = long.class.getName();

      // The signature strings must match registerProcess's parameter types in order: JVM name, VM
      // start time as a primitive long, local JMX URL and remote JMX URL.
      @SuppressWarnings("unused")
      final Object result = smJmxConnector.getMBeanServerConnection().invoke(
        servletEnginesObjName, "registerProcess",
        new Object [] { jvmName, MBeanUtilities.VM_START_TIME, jmxUrl, remoteJmxUrl },
        new String [] { stringClassName, longClassName, stringClassName, stringClassName });
    }
    catch(final VirtualMachineError e)
    {
      // Errors such as OutOfMemoryError are rethrown; every other failure is logged at debug and
      // swallowed.
      throw e;
    }
    catch(final Throwable e)
    {
      logger.debug("Failed to register with server manager", e);
    }
    finally
    {
      // The connector is closed whether or not the invoke succeeded, and close failures are only
      // logged.
      if(smJmxConnector != null)
      {
        try
        {
          smJmxConnector.close();
        }
        catch(final Exception e)
        {
          logger.debug("Failed to close JMX connection to server manager", e);
        }
      }
    }
 }

  private boolean isInServletContext()
  {
    /*
     * We only register with the server manager when running in a servlet
     * engine: either in-process servlet engine mode is enabled, or one of
     * the owning MBeans up the chain is a ContextMonitorMBean.
     */

    if(inProcessServletEngineMode)
      return true;

    BaseObjectNamed obj = getOwnerMBean();
    // Walks owners upward, so a monitor owned by an MBean that is itself owned by a
    // ContextMonitorMBean returns true. The walk ends with false at the first owner that is null
    // or not a SelfAwareMBean.
    while (!(obj instanceof ContextMonitorMBean))
    {
      if (!(obj instanceof SelfAwareMBean))
      {
        return false;
      }
      obj = ((SelfAwareMBean)obj).getOwnerMBean();
    }

    return true;
  }
}
