/*
 * Registers each method server that reports in with its own MBean, can mirror that server's remote
 * MBeans into the local MBean server as proxies, and fans JMX reads, writes and operations out to
 * the local method servers or to every server manager in the cluster registry. registerServer and
 * removeServer maintain the static map from MethodServer to MethodServerData, and each
 * method-server fan-out works on a snapshot of that map. addMBeanServer and removeMBeanServer open
 * and tear down a server's persistent JMX connection under that data object's monitor, while a
 * read/write lock keeps removal from the map apart from connection work. Fan-out tasks run on
 * fixed thread pools and return per-server results or Throwables keyed by display name. Lifecycle
 * events reach listeners through one static emitter shared by all instances.
 */
package wt.manager.jmx;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerNotification;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

import wt.jmx.core.DynamicMBeanProxy;
import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.NamedThreadFactory;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.TempFileResult;
import wt.jmx.core.mbeans.Dumper;
import wt.jmx.core.mbeans.Emailer;
import wt.jmx.core.mbeans.JmxVisitorUtilities;
import wt.jmx.core.mbeans.JmxVisitorUtilities.GetAttributesVisitor;
import wt.jmx.core.mbeans.JmxVisitorUtilities.InvokeInfoOpVisitor;
import wt.jmx.core.mbeans.JmxVisitorUtilities.InvokeVisitor;
import wt.jmx.core.mbeans.JmxVisitorUtilities.JmxConnectionVisitor;
import wt.jmx.core.mbeans.JmxVisitorUtilities.SetAttributesVisitor;
import wt.jmx.core.mbeans.PropertiesMonitor;
import wt.log4j.LogR;
import wt.log4j.jmx.LoggerRepositoryMonitor;
import wt.manager.ManagedServer;
import wt.manager.RemoteServerManager;
import wt.manager.ServerLauncher;
import wt.manager.ServerManager;
import wt.manager.ServerManagerImpl;
import wt.manager.ServerTable;
import wt.method.MethodContextMonitor;
import wt.method.MethodServer;
import wt.method.MethodServerInfo;
import wt.method.RemoteMethodServer;
import wt.method.jmx.JmxConnectInfo;
import wt.util.JvmIdUtils;
import wt.util.WTProperties;

/**
 * MBean for the method-server process group. Its cluster-wide operations reach other server
 * managers by invoking this same MBean's local operations remotely under getObjectName(), so each
 * manager then handles only its own method servers.
 */
public final class MethodServerMProxy extends SelfAwareMBean implements MethodServerMProxyMBean, NotificationEmitter {

   private static final String CLASSNAME = MethodServerMProxy.class.getName();
   private static final Logger logger = LogR.getLogger(CLASSNAME);

   /**
    * Whether newly registered method servers get their MBeans proxied automatically. It starts
    * true unless RemoteMethodServer.ServerFlag is set, matching addMBeanServer's refusal to proxy
    * inside a method server. It is only read and written while holding the lock below.
    */
   static boolean proxyingMethodServerMBeansByDefault = !RemoteMethodServer.ServerFlag;
   static final Object proxyingMethodServerMBeansByDefaultLock = new Object();

   private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(jmxResource.class.getName());

   /**
    * Key properties shared by this MBean's name and by every MethodServerData and proxy name,
    * which append a methodServer key to them.
    */
   public static final String[][] OBJECT_NAME_PROPS = new String[][] {{"wt.processGroup", "MethodServers"}};

   private static final String[] NOTIF_TYPES = new String[] {METHOD_SERVER_ADDED_NOTIF, METHOD_SERVER_JMX_CONN_FAILED_NOTIF, METHOD_SERVER_REMOVED_NOTIF};

   /**
    * Runs one task per server manager during cluster fan-outs. Core and maximum size are both 24
    * with an unbounded queue, so at most 24 calls run at once and the rest wait. The static block
    * lets idle threads end after 15 seconds.
    */
   private static final ThreadPoolExecutor smVisitorPool = new ThreadPoolExecutor(24, 24,
         15L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(CLASSNAME + ".serverManagerVisitor", true));

   /**
    * Same shape as the pool above, used for fan-outs to local method servers.
    */
   private static final ThreadPoolExecutor msVisitorPool = new ThreadPoolExecutor(24, 24,
         15L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(CLASSNAME + ".methodServerVisitor", true));

   static {
      smVisitorPool.allowCoreThreadTimeOut(true);
      msVisitorPool.allowCoreThreadTimeOut(true);
   }

   /**
    * Central registry keyed by the MethodServer remote reference. Only registerServer adds entries
    * and only removeServer removes them. Iterating its views requires holding its monitor, which
    * every snapshot below does.
    */
   private static final Map<MethodServer, MethodServerData> methodServerToDataMap = Collections.synchronizedMap(new HashMap<MethodServer, MethodServerData>());

   /**
    * Removal from the map takes the write lock, while addMBeanServer and the
    * connection-notification handler take the read lock. An entry therefore cannot be removed and
    * deregistered while a connection for any server is being made or handled, yet several of those
    * operations can run side by side.
    */
   private static final ReentrantReadWriteLock methodServerRemovalRWLock = new ReentrantReadWriteLock();
   private static final ReadLock methodServerRemovalReadLock = methodServerRemovalRWLock.readLock();
   private static final WriteLock methodServerRemovalWriteLock = methodServerRemovalRWLock.writeLock();

   /**
    * Static, so all instances share one listener list, and every MethodServerData posts its
    * lifecycle notifications here.
    */
   private static final NotificationBroadcasterSupport notificationEmitter = new NotificationBroadcasterSupport();

   private static final String STRING_CLASS_NAME = String.class.getName();
   private static final String STRING_ARR_CLASS_NAME = String[].class.getName();
   private static final String OBJECTNAME_CLASS_NAME = ObjectName.class.getName();
   private static final String NOTIFICATION_CLASS_NAME = Notification.class.getName();
   private static final String ATTRIBUTELIST_CLASS_NAME = AttributeList.class.getName();

   /**
    * Signature of an invoke-style operation taking (ObjectName, String, Object[], String[]). It
    * serves both Dumper's invokeInfoOperation and the remotely reached invokeIn…LocalMethodServers
    * operations.
    */
   public static final String[] JMX_INVOKE_SIGNATURE = new String[] {OBJECTNAME_CLASS_NAME, STRING_CLASS_NAME, Object[].class.getName(), STRING_ARR_CLASS_NAME};

   /**
    * Names of MBeans that are addressed under the same name in every server manager and method
    * server.
    */
   private static final ObjectName dumperMBeanName = MBeanRegistry.createObjectName(Dumper.OBJECT_NAME_POSTFIX);
   private static final ObjectName emailerMBeanName = MBeanRegistry.createObjectName(Emailer.OBJECT_NAME_POSTFIX);
   private static final ObjectName loggerMBeanName = MBeanRegistry.createObjectName(LoggerRepositoryMonitor.OBJECT_NAME_POSTFIX);
   private static final ObjectName propertiesMBeanName = MBeanRegistry.createObjectName(PropertiesMonitor.OBJECT_NAME_POSTFIX);

   /**
    * This JVM's runtime name. It is compared with targetJvmUid and with
    * JmxConnectInfo.getJvmName() to recognise this process, and it also tags file names and email
    * subjects.
    */
   private static final String JVM_NAME = ManagementFactory.getRuntimeMXBean().getName();

   /**
    * Single shared listener instances. The JMX remove calls match on the same listener object plus
    * the MethodServer handback, so these instances must stay the ones that were added.
    */
   private static JMXConnectionListener jmxConnectionListener = new JMXConnectionListener();
   private static JMXRemoteServerDelegateListener jmxRemoteServerDelegateListener = new JMXRemoteServerDelegateListener();

   /**
    * Computed once at class initialization, so later property changes are not reflected.
    */
   private static final int EXPECTED_METHOD_SERVER_COUNT = computeExpectedMethodServerCount();

   /**
    * Four threads carry out the proxying that registerServer schedules, so registration never
    * waits on a JMX connection.
    */
   private static final ThreadPoolExecutor methodServerBkgProxier = new ThreadPoolExecutor(4, 4, 15L, TimeUnit.SECONDS,
         new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(CLASSNAME + ".backgroundProxier", true));

   static {
      methodServerBkgProxier.allowCoreThreadTimeOut(true);
   }

   /**
    * One thread with a FIFO queue handles connection notifications, so they are processed one at a
    * time in arrival order and off the connector's own notification thread.
    */
   private static final ThreadPoolExecutor jmxConnectionNotificationHandler = new ThreadPoolExecutor(1, 1, 5L, TimeUnit.SECONDS,
         new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(CLASSNAME + ".jmxConnectionNotificationHandler", true));

   static {
      jmxConnectionNotificationHandler.allowCoreThreadTimeOut(true);
   }

   /**
    * Launches a new server process through ServerLauncher. The local ServerManager is obtained
    * reflectively through a static getLocalInstance method when ServerManagerImpl declares one;
    * otherwise null is passed.
    */
   private static void internalStartServer(final String serverName) throws Exception {
      if (logger.isInfoEnabled())
         logger.info("Starting new " + serverName);

      Method getLocalInstanceMethod;

      try {
         getLocalInstanceMethod = ServerManagerImpl.class.getMethod("getLocalInstance");
      } catch (NoSuchMethodException nsme) {
         logger.debug("ServerManagerImpl has no getLocalInstance() method in this Windchill version");
         getLocalInstanceMethod = null;
      }

      ServerManager smLocalInstance;

      try {
         // The call passes null as the target because the method is static. Anything it throws
         // arrives wrapped in InvocationTargetException and is unwrapped below, so callers see the
         // original Error or Exception; any other Throwable is wrapped in a RuntimeException.
         smLocalInstance = (getLocalInstanceMethod != null) ? (ServerManager) getLocalInstanceMethod.invoke(null) : null;
      } catch (InvocationTargetException ite) {
         Throwable targetException = ite.getTargetException();

         if (targetException instanceof Error)
            throw (Error) targetException;

         if (targetException instanceof Exception)
            throw (Exception) targetException;

         throw new RuntimeException(targetException);
      }

      ServerLauncher.startServer(serverName, smLocalInstance);
   }

   /**
    * Factory for callers that cannot handle the checked NotCompliantMBeanException; that exception
    * is rethrown as an IllegalArgumentException.
    */
   public static MethodServerMProxy newMethodServerMProxy() {
      try {
         return new MethodServerMProxy();
      } catch (NotCompliantMBeanException ncmbe) {
         throw new IllegalArgumentException(ncmbe);
      }
   }

   public MethodServerMProxy() throws NotCompliantMBeanException {
      super(MethodServerMProxyMBean.class);

      // Initialises the server manager registry that the cluster-wide methods read; this runs on
      // every construction.
      ServerManagerRegistry.initRegistry();
   }

   public String[][] getObjectNameSuffix() {
      return OBJECT_NAME_PROPS;
   }

   /**
    * Every listener method delegates to the shared static emitter, so a listener added through any
    * instance sees notifications from every MethodServerData.
    */
   @Override
   public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws IllegalArgumentException {
      notificationEmitter.addNotificationListener(listener, filter, handback);
   }

   @Override
   public MBeanNotificationInfo[] getNotificationInfo() {
      // Advertises the three types in NOTIF_TYPES, all carried as plain Notification objects.
      return new MBeanNotificationInfo[] {new MBeanNotificationInfo(NOTIF_TYPES, NOTIFICATION_CLASS_NAME, RESOURCE.getString("1"))};
   }

   @Override
   public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException {
      notificationEmitter.removeNotificationListener(listener);
   }

   @Override
   public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws ListenerNotFoundException {
      notificationEmitter.removeNotificationListener(listener, filter, handback);
   }

   public boolean isProxyingMethodServerMBeansByDefault() {
      // Read under the same lock as the writers, so callers see the latest value.
      synchronized (proxyingMethodServerMBeansByDefaultLock) {
         return proxyingMethodServerMBeansByDefault;
      }
   }

   /**
    * Affects only servers that register afterwards, because addMBeanServerIfProxying reads the
    * flag at proxying time; existing connections are neither opened nor closed. Setting true
    * inside a method server is refused. addMBeanServerIfProxying holds this lock while it
    * connects, so this setter can block until a background connection attempt ends.
    */
   public void setProxyingMethodServerMBeansByDefault(boolean proxyingMethodServerMBeansByDefault) {
      if (proxyingMethodServerMBeansByDefault && RemoteMethodServer.ServerFlag)
         throw new UnsupportedOperationException("Cannot proxy MBeans within method server");

      synchronized (proxyingMethodServerMBeansByDefaultLock) {
         MethodServerMProxy.proxyingMethodServerMBeansByDefault = proxyingMethodServerMBeansByDefault;
      }
   }

   /**
    * Opens proxies for every registered server; addMBeanServer skips servers that are already
    * connected. An IOException from one server is logged and the loop continues, and after the
    * loop the last such exception is rethrown. Runtime exceptions propagate at once and stop the
    * loop.
    */
   public void proxyAllMethodServersMBeans() throws IOException {
      IOException exception = null;

      // work on a snapshot of the registered method servers...
      List<MethodServer> methodServerList = new ArrayList<MethodServer>(methodServerToDataMap.keySet());

      for (MethodServer server : methodServerList) {
         try {
            addMBeanServer(server);
         } catch (IOException ie) {
            logger.error("Could not proxy MBean server", ie);
            exception = ie;
         }
      }

      if (exception != null)
         throw exception;
   }

   /**
    * Tears down each registered server's proxy connection but leaves its MethodServerData MBean
    * registered.
    */
   public void disconnectAllMethodServersMBeanProxies() {
      // work on a snapshot of the registered method servers...
      List<MethodServer> methodServerList = new ArrayList<MethodServer>(methodServerToDataMap.keySet());

      for (MethodServer server : methodServerList)
         removeMBeanServer(server);
   }

   /**
    * Runs the visitor on all local method servers and turns any failure into a single exception.
    * With returnThrowablesOnly set, successful visits return null instead of a NamedResult, and
    * any entry in the map counts as a failure. For example, failures on MethodServer.101 and
    * MethodServer.102 fill the pattern with "MethodServer.101, MethodServer.102" and attach the
    * first recorded Throwable as the cause. failMessageKey holds the pattern text already taken
    * from RESOURCE.
    */
   private void visitLocalMethodServers(MethodServerDataVisitor<?> visitor, String failMessageKey) throws Exception {
      AtomicReference<Throwable> throwableRef = new AtomicReference<Throwable>();
      Map<String, Object> resultsMap = visitLocalMethodServers(visitor, throwableRef, true);

      if (!resultsMap.isEmpty())
         throw new Exception(MBeanUtilities.formatMessage(failMessageKey, stringsToListString(resultsMap.keySet())), throwableRef.get());
   }

   /**
    * Returns each server's result, or the Throwable it raised, keyed by display name; this variant
    * never throws for visit failures.
    */
   private Map<String, Object> visitLocalMethodServers(MethodServerDataVisitor<?> visitor) {
      return visitLocalMethodServers(visitor, null, false);
   }

   private Map<String, Object> visitLocalMethodServers(MethodServerDataVisitor<?> visitor, AtomicReference<Throwable> throwableRef, boolean returnThrowablesOnly) {
      MethodServerData[] methodServerDataArray;

      // The array is copied under the map's monitor, so the visits run on a stable snapshot and no
      // lock is held during the remote calls.
      synchronized (methodServerToDataMap) {
         methodServerDataArray = methodServerToDataMap.values().toArray(new MethodServerData[methodServerToDataMap.size()]);
      }

      Collection<Callable<JmxVisitorUtilities.NamedResult<Object>>> callables = new ArrayList<Callable<JmxVisitorUtilities.NamedResult<Object>>>(methodServerDataArray.length);

      for (MethodServerData data : methodServerDataArray)
         callables.add(new MethodServerCallable(data, visitor, throwableRef, returnThrowablesOnly));

      // Every visit is submitted to msVisitorPool, and JmxVisitorUtilities.getTaskResults collects
      // the outcomes into one map.
      return JmxVisitorUtilities.getTaskResults(callables, msVisitorPool);
   }

   /**
    * Wraps one visitor call against one MethodServerData so it can run on the pool, tagging the
    * outcome with the server's display name.
    */
   private static final class MethodServerCallable implements JmxVisitorUtilities.NamedResultCallable<Object> {

      MethodServerCallable(MethodServerData methodServerData, MethodServerDataVisitor<?> visitor, AtomicReference<Throwable> throwableRef, boolean returnThrowablesOnly) {
         this.methodServerData = methodServerData;
         this.visitor = visitor;
         this.throwableRef = throwableRef;
         this.returnThrowablesOnly = returnThrowablesOnly;
      }

      public JmxVisitorUtilities.NamedResult<Object> call() {
         String displayName = methodServerData.getDisplayName();
         boolean traceEnabled = logger.isTraceEnabled();

         if (traceEnabled)
            logger.trace("Starting MethodServerCallable.call() for " + displayName);

         try {
            Object result = visitor.visit(methodServerData);

            // When only failures are wanted, success yields null instead of a result.
            if (returnThrowablesOnly)
               return null;

            return new JmxVisitorUtilities.NamedResult<Object>(displayName, result);
         } catch (VirtualMachineError vme) {
            throw vme;
         } catch (Throwable t) {
            // Keeps the first Throwable seen so the caller can use it as the cause; the check and
            // the set are separate steps.
            if (throwableRef != null && throwableRef.get() == null)
               throwableRef.set(t);

            logger.error("Error visiting method server " + displayName, t);
            return new JmxVisitorUtilities.NamedResult<Object>(displayName, t);
         } finally {
            if (traceEnabled)
               logger.trace("Completed MethodServerCallable.call() for " + displayName);
         }
      }

      private final MethodServerData methodServerData;
      private final MethodServerDataVisitor<?> visitor;
      private final AtomicReference<Throwable> throwableRef;
      private final boolean returnThrowablesOnly;
   }

   /**
    * Tries the registered method servers one at a time until one succeeds;
    * visitOneLocalMethodServer defines the result shape.
    */
   public Map<String, Object> invokeInOneLocalMethodServer(ObjectName mbean, String operation, Object[] params, String[] sig) {
      return visitOneLocalMethodServer(new InvokeMethodServerDataVisitor(mbean, operation, params, sig, false));
   }

   public Map<String, Object> invokeInfoOpInOneLocalMethodServer(ObjectName mbean, String operation, Object[] params, String[] sig) {
      return visitOneLocalMethodServer(new InvokeMethodServerDataVisitor(mbean, operation, params, sig, true));
   }

   /**
    * Visitor that invokes an operation through a MethodServerData, either directly or through
    * Dumper's invokeInfoOperation when useInvokeInfo is set.
    */
   private static final class InvokeMethodServerDataVisitor implements MethodServerDataVisitor<Object> {
      InvokeMethodServerDataVisitor(ObjectName mbean, String operation, Object[] params, String[] sig, boolean useInvokeInfo) {
         this.mbean = mbean;
         this.operation = operation;
         this.params = params;
         this.sig = sig;
         this.useInvokeInfo = useInvokeInfo;
      }

      public Object visit(MethodServerData data) throws Exception {
         return data.invokeOperationInMethodServer(mbean, operation, params, sig, useInvokeInfo);
      }

      private final ObjectName mbean;
      private final String operation;
      private final Object[] params;
      private final String[] sig;
      private final boolean useInvokeInfo;
   }

   /**
    * Tries each server in snapshot order, which follows the map's iteration order. The first
    * success clears any failures recorded so far and returns a single entry mapping its display
    * name to the result. If every server fails, the map holds one Throwable per server; with no
    * servers registered it is empty.
    */
   private Map<String, Object> visitOneLocalMethodServer(MethodServerDataVisitor<?> visitor) {
      MethodServerData[] methodServerDataArray;

      synchronized (methodServerToDataMap) {
         methodServerDataArray = methodServerToDataMap.values().toArray(new MethodServerData[methodServerToDataMap.size()]);
      }

      Map<String, Object> resultsMap = MBeanUtilities.newHashMap(1, 0.75f);

      for (MethodServerData data : methodServerDataArray) {
         String displayName = data.getDisplayName();

         try {
            Object result = visitor.visit(data);

            resultsMap.clear();
            resultsMap.put(displayName, result);
            return resultsMap;
         } catch (VirtualMachineError vme) {
            throw vme;
         } catch (Throwable t) {
            logger.error("Error visiting method server " + displayName, t);
            resultsMap.put(displayName, t);
         }
      }

      return resultsMap;
   }

   public void emailAllMBeansFromAllServerManagers(String addressesOrEmailList, String subject) throws Exception {
      // Invokes emailAllMBeansForClusterNode on this MBean in each server manager; each manager
      // then emails its own MBeans and those of its method servers.
      invokeOperationOnAllServerManagers(getObjectName(), "emailAllMBeansForClusterNode", new Object[] {addressesOrEmailList, subject}, new String[] {STRING_CLASS_NAME, STRING_CLASS_NAME},
            RESOURCE.getString("48"));
   }

   public String[] dumpMBeansForThisServerManager() throws SAXException {
      // Only MBeans this JVM hosts itself are dumped; proxies of method-server MBeans are left out
      // because the method servers produce their own dumps in the cluster-node operations.
      ObjectName[] mbeanNames = getNonProxiedMBeans();
      Dumper dumper = Dumper.getInstance(this, true);

      return dumper.dumpMBeans(mbeanNames);
   }

   public byte[] dumpMBeansForThisServerManagerToGzippedBytes(String baseEmailSubject, boolean attachFile) throws IOException, SAXException {
      ObjectName[] mbeanNames = getNonProxiedMBeans();
      Dumper dumper = Dumper.getInstance(this, true);

      return dumper.dumpMBeansToGzippedBytes(mbeanNames, baseEmailSubject, attachFile);
   }

   public void emailMBeansForThisServerManager(String addressesOrEmailList, String subject) throws IOException, SAXException {
      ObjectName[] mbeanNames = getNonProxiedMBeans();
      Dumper dumper = Dumper.getInstance(this, true);

      dumper.emailMBeans(mbeanNames, addressesOrEmailList, subject, true, null, true);
   }

   /**
    * Filters the full set of local names. A name is dropped only when it both has a domain key and
    * belongs to the MethodServers process group, so method-server names without a domain key are
    * kept.
    */
   private ObjectName[] getNonProxiedMBeans() {
      Set<ObjectName> allMBeans = MBeanRegistry.getMBeanServer().queryNames(null, null);
      Collection<ObjectName> testNamesCollection = new ArrayList<ObjectName>(allMBeans.size());

      for (ObjectName name : allMBeans) {
         // skip proxied names of the method server process group that carry a domain key...
         if (name.getKeyProperty("domain") == null || !"MethodServers".equals(name.getKeyProperty("wt.processGroup")))
            testNamesCollection.add(name);
      }

      return testNamesCollection.toArray(new ObjectName[testNamesCollection.size()]);
   }

   public void dumpAllMBeansToFileForClusterNode(final String baseFileName) throws Exception {
      // A null name or the literal "String" falls back to sm_mbeans. For example, the base name
      // "dump" gives "dump-" plus JVM_NAME plus ".html".
      String basename = (baseFileName != null && !"String".equals(baseFileName)) ? baseFileName : "sm_mbeans";
      String localFilename = basename + '-' + JVM_NAME + ".html";

      dumpMBeansToFileForThisServerManager(localFilename);
      // The raw baseFileName goes to the method servers, which apply their own default in
      // dumpMethodServerMBeansToFile. Every method-server failure is reported together as one
      // exception.
      visitLocalMethodServers(new MethodServerDataVisitor<Void>() {
         public final Void visit(MethodServerData data) throws Exception {
            data.dumpMethodServerMBeansToFile(baseFileName);
            return null;
         }
      }, RESOURCE.getString("60"));
   }

   public void dumpMBeansToFileForThisServerManager(String baseFileName) throws Exception {
      if (logger.isTraceEnabled())
         logger.trace("dumpMBeansToFileForThisServerManager on node " + JVM_NAME);

      ObjectName[] mbeanNames = getNonProxiedMBeans();
      Dumper dumper = Dumper.getInstance(this, true);

      dumper.dumpMBeansToFile(mbeanNames, baseFileName, null, true);
   }

   public void dumpAllMBeansToFileFromAllServerManagers(String baseFileName) throws Exception {
      if (logger.isTraceEnabled())
         logger.trace("dumpAllMBeansToFileFromAllServerManagers on node " + JVM_NAME);

      // Each server manager runs dumpAllMBeansToFileForClusterNode, so every node writes its
      // manager's dump and its method servers' dumps.
      invokeOperationOnAllServerManagers(getObjectName(), "dumpAllMBeansToFileForClusterNode", new Object[] {baseFileName}, new String[] {STRING_CLASS_NAME}, RESOURCE.getString("59"));
   }

   public void emailAllMBeansForClusterNode(final String addressesOrEmailList, String emailSubject) throws Exception {
      // This manager's MBeans are emailed first; a failure there stops the method-server part from
      // running.
      emailMBeansForThisServerManager(addressesOrEmailList, emailSubject);

      String baseEmailSubject = MBeanUtilities.cleanupString(emailSubject, null);

      // A null or "String" subject falls back to "MBean Dump". The JVM suffix then gives, for
      // example, "MBean Dump [" plus JVM_NAME plus "]", so mails from different nodes can be told
      // apart.
      baseEmailSubject = (baseEmailSubject != null && !"String".equals(baseEmailSubject)) ? baseEmailSubject : "MBean Dump";

      final String augmentedEmailSubject = baseEmailSubject + " [" + JVM_NAME + ']';

      visitLocalMethodServers(new MethodServerDataVisitor<Void>() {
         public final Void visit(MethodServerData data) throws Exception {
            data.emailMethodServerMBeans(addressesOrEmailList, augmentedEmailSubject, true);
            return null;
         }
      }, RESOURCE.getString("56"));
   }

   public void sendAllServerManagersMBeansToSuppport(long maxFileSizeBytes, String callNumber) throws Exception {
      // Fans out sendAllMBeansForClusterNodeToSuppport. The "long" and String signature entries
      // must match the boxed params in order.
      invokeOperationOnAllServerManagers(getObjectName(), "sendAllMBeansForClusterNodeToSuppport", new Object[] {maxFileSizeBytes, callNumber}, new String[] {"long", STRING_CLASS_NAME},
            RESOURCE.getString("48"));
   }

   public void sendAllMBeansForClusterNodeToSuppport(final long maxFileSizeBytes, final String callNumber) throws Exception {
      // Sends this manager's dump first, then has each method server send its own.
      sendThisServerManagersMBeansToSuppport(maxFileSizeBytes, callNumber);
      visitLocalMethodServers(new MethodServerDataVisitor<Void>() {
         public final Void visit(MethodServerData data) throws Exception {
            data.sendMethodServerMBeansToSuppport(maxFileSizeBytes, callNumber);
            return null;
         }
      }, RESOURCE.getString("56"));
   }

   public void sendThisServerManagersMBeansToSuppport(long maxFileSizeBytes, String callNumber) throws Exception {
      ObjectName[] mbeanNames = getNonProxiedMBeans();
      Dumper dumper = Dumper.getInstance(this, true);

      // Uses sm_mbeans as the base name, while method servers use ms_mbeans.
      dumper.sendMBeansToSupport(maxFileSizeBytes, callNumber, "sm_mbeans", mbeanNames);
   }

   public void sendLogsDirsFromAllServerManagersToSupport(long maxFileSizeBytes, String callNumber, int startIndex, int endIndex, String leftOrRightOrBoth) throws Exception {
      // Invoked directly on each manager's Dumper MBean rather than through this MBean.
      invokeOperationOnAllServerManagers(dumperMBeanName, "sendLogsDirsToSupport", new Object[] {maxFileSizeBytes, callNumber, startIndex, endIndex, leftOrRightOrBoth},
            new String[] {"long", STRING_CLASS_NAME, "int", "int", STRING_CLASS_NAME}, RESOURCE.getString("49"));
   }

   public void emailLogsDirsFromAllServerManagers(String addressesOrEmailList, String emailSubject, boolean attachFiles, int startIndex, int endIndex, String leftOrRightOrBoth)
         throws Exception {
      // Invoked directly on each manager's Emailer MBean, with the primitive types spelled out in
      // the signature.
      invokeOperationOnAllServerManagers(emailerMBeanName, "emailLogsDirs", new Object[] {addressesOrEmailList, emailSubject, attachFiles, startIndex, endIndex, leftOrRightOrBoth},
            new String[] {STRING_CLASS_NAME, STRING_CLASS_NAME, "boolean", "int", "int", STRING_CLASS_NAME}, RESOURCE.getString("49"));
   }

   public void setLevelInAllLocalMethodServers(final String loggerName, final String level) throws Exception {
      // Sets a logger level in every local method server through that server's logger MBean.
      visitLocalMethodServers(new MethodServerDataVisitor<Void>() {
         public final Void visit(MethodServerData data) throws Exception {
            data.setLevel(loggerName, level);
            return null;
         }
      }, RESOURCE.getString("44"));
   }

   public void setLevelInAllClusterMethodServers(String loggerName, String level) throws Exception {
      // Cluster-wide version: each server manager runs setLevelInAllLocalMethodServers for its own
      // method servers.
      invokeOperationOnAllServerManagers(getObjectName(), "setLevelInAllLocalMethodServers", new Object[] {loggerName, level}, new String[] {STRING_CLASS_NAME, STRING_CLASS_NAME},
            RESOURCE.getString("45"));
   }

   public void setLevelInAllServerManagers(String loggerName, String level) throws Exception {
      // Changes the level inside the server-manager JVMs themselves, not in their method servers.
      invokeOperationOnAllServerManagers(loggerMBeanName, "setLevel", new Object[] {loggerName, level}, new String[] {STRING_CLASS_NAME, STRING_CLASS_NAME}, RESOURCE.getString("45"));
   }

   public void setPropertyInAllLocalMethodServers(final String propertyName, final String newValue) throws Exception {
      // Sets a property in every local method server through that server's properties MBean.
      visitLocalMethodServers(new MethodServerDataVisitor<Void>() {
         public final Void visit(MethodServerData data) throws Exception {
            data.setProperty(propertyName, newValue);
            return null;
         }
      }, RESOURCE.getString("46"));
   }

   public void setPropertyInAllClusterMethodServers(String propertyName, String newValue) throws Exception {
      // Each server manager runs setPropertyInAllLocalMethodServers for its own method servers.
      invokeOperationOnAllServerManagers(getObjectName(), "setPropertyInAllLocalMethodServers", new Object[] {propertyName, newValue}, new String[] {STRING_CLASS_NAME, STRING_CLASS_NAME},
            RESOURCE.getString("47"));
   }

   public void setPropertyInAllServerManagers(String propertyName, String newValue) throws Exception {
      // Changes the property inside the server-manager JVMs themselves.
      invokeOperationOnAllServerManagers(propertiesMBeanName, "setProperty", new Object[] {propertyName, newValue}, new String[] {STRING_CLASS_NAME, STRING_CLASS_NAME},
            RESOURCE.getString("47"));
   }

   public void emailActiveMethodContexts(final String addressesOrEmailList, final String subject, final boolean attachFile, boolean allDomainsOnNode) throws Exception {
      // With allDomainsOnNode set, the operation is re-invoked on every server manager with the
      // flag false. Each manager then does only its local visit, and the fan-out goes no deeper.
      if (allDomainsOnNode) {
         invokeOperationOnAllServerManagers(getObjectName(), "emailActiveMethodContexts", new Object[] {addressesOrEmailList, subject, attachFile, false},
               new String[] {STRING_CLASS_NAME, STRING_CLASS_NAME, "boolean", "boolean"}, RESOURCE.getString("51"));
      } else {
         visitLocalMethodServers(new MethodServerDataVisitor<Void>() {
            public final Void visit(MethodServerData data) throws Exception {
               data.emailActiveMethodContexts(addressesOrEmailList, subject, attachFile);
               return null;
            }
         }, RESOURCE.getString("50"));
      }
   }

   public void dumpFullStackTraceToFileForAllServers() {
      // Asks every server manager's Dumper, then every method server in the cluster, to write a
      // full stack trace. The returned maps are discarded, so failures show only in the log.
      invokeInfoOpInAllServerManagers(dumperMBeanName, "dumpFullStackTraceToFile", new Object[0], new String[0]);
      invokeInfoOpInAllClusterMethodServers(dumperMBeanName, "dumpFullStackTraceToFile", new Object[0], new String[0]);
   }

   public int getMethodServerCount() {
      // Counts registered method servers, whether proxied or not.
      return methodServerToDataMap.size();
   }

   /**
    * Sums the instance counts of the services listed in wt.manager.monitor.services. For example,
    * services "MethodServer,BackgroundMethodServer" with wt.manager.monitor.start.MethodServer=2
    * and no start property for the second give 2 + 1 = 3. Unreadable local properties or a missing
    * services property give 0.
    */
   private static int computeExpectedMethodServerCount() {
      WTProperties localProperties;

      try {
         localProperties = WTProperties.getLocalProperties();
      } catch (IOException ioe) {
         return 0;
      }

      String methodServers = localProperties.getProperty("wt.manager.monitor.services");

      if (methodServers == null)
         return 0;

      // Spaces, commas, tabs and line breaks all separate service names.
      StringTokenizer methodServerTokenizer = new StringTokenizer(methodServers, " ,\t\n\r");
      int expectedMethodServerCount = 0;

      while (methodServerTokenizer.hasMoreElements()) {
         String methodServerName = methodServerTokenizer.nextToken();
         // The default of 1 applies when a service has no start count.
         int instanceCount = localProperties.getProperty("wt.manager.monitor.start." + methodServerName, 1);

         expectedMethodServerCount += instanceCount;
      }

      return expectedMethodServerCount;
   }

   public int getExpectedMethodServerCount() {
      return EXPECTED_METHOD_SERVER_COUNT;
   }

   public void startServer(String serverName) throws Exception {
      // cleanupString supplies "MethodServer" as the fallback server name.
      internalStartServer(MBeanUtilities.cleanupString(serverName, "MethodServer"));
   }

   /**
    * Restarts the snapshot's servers one after another. For each server it drops the proxies,
    * stops the server, reports it dead to the RemoteServerManager, then waits until a
    * METHOD_SERVER_ADDED notification names the same service. An exception for one server is
    * logged and recorded, and the loop moves on; failures are reported together at the end.
    */
   private String internalRestartAllLocalMethodServers(long timeoutMillis) throws Exception {
      final ArrayList<String> failures = new ArrayList<String>();
      final RemoteServerManager rSM = RemoteServerManager.getDefault();
      MethodServerData[] data;

      synchronized (methodServerToDataMap) {
         data = methodServerToDataMap.values().toArray(new MethodServerData[methodServerToDataMap.size()]);
      }

      int size = data.length;
      int i = 0;

      for (final MethodServerData ms : data) {
         try {
            i++;

            if (logger.isTraceEnabled())
               logger.trace("Restarting MethodServer " + i + " of " + size + " - " + ms.getDisplayName());

            // Done while the server still answers, so the delegate listener can be removed
            // remotely and the connection closed in the normal way.
            removeMBeanServer(ms.server);
            ms.stopMethodServer();
            rSM.reportDeadServer(ms.getName(), ms.server);

            NotificationListener listener = new NotificationListener() {
               public final void handleNotification(Notification n, Object handback) {
                  if (METHOD_SERVER_ADDED_NOTIF.equals(n.getType())) {
                     // The notification's user data describes the new registration; names are
                     // compared because the replacement has a different JVM id and display name.
                     Object userData = n.getUserData();
                     // The user data is normally CompositeData with a "name" item. If that could
                     // not be built, it is the raw Object[], where index 1 holds the name (see
                     // getUserDataForNotification).
                     Object addedName = (userData instanceof CompositeData) ? ((CompositeData) userData).get("name")
                           : (userData instanceof Object[]) ? ((Object[]) userData)[1] : null;

                     // Matches on the base name, so any new instance of the same service ends the
                     // wait; for example, stopping MethodServer.101 is satisfied by a new
                     // MethodServer.202.
                     if (ms.name.equals(addedName)) {
                        // The waiter below waits on this listener object, so notifyAll must use
                        // the same monitor.
                        synchronized (this) {
                           notifyAll();
                        }
                     }
                  }
               }
            };

            // The handback passed here is not read by the listener.
            addNotificationListener(listener, null, ms);

            try {
               synchronized (listener) {
                  // A timeout of zero or less waits with no limit. Otherwise wait returns after
                  // timeoutMillis even without the notification, and that is not counted as a
                  // failure. An interrupt also just ends the wait.
                  if (timeoutMillis <= 0)
                     listener.wait();
                  else
                     listener.wait(timeoutMillis);
               }
            } catch (InterruptedException ie) {
            }

            // Reached on every path out of the wait, including timeout and interrupt.
            removeNotificationListener(listener);

            if (logger.isTraceEnabled())
               logger.trace("successfully restarted MethodServer - " + ms.getDisplayName());
         } catch (Exception e) {
            logger.error("An exception occured while attempting to restart MethodServer: " + ms.getDisplayName(), e);
            failures.add(ms.getDisplayName());
         }
      }

      if (!failures.isEmpty())
         throw new Exception(MBeanUtilities.formatMessage(RESOURCE.getString("42"), stringsToListString(failures)));

      return RESOURCE.getString("39");
   }

   public String restartAllLocalMethodServers(boolean returnImmediately, final long timeoutMillis) throws Exception {
      // Either restarts in the caller's thread and returns the completion message, or starts a
      // daemon thread and returns at once; in the background case errors are only logged.
      if (!returnImmediately)
         return internalRestartAllLocalMethodServers(timeoutMillis);

      Thread restartThread = new Thread(new Runnable() {
         public final void run() {
            try {
               internalRestartAllLocalMethodServers(timeoutMillis);
            } catch (Exception e) {
               logger.error(e);
            }
         }
      }, CLASSNAME + ".restartAllLocalMethodServers");

      restartThread.setDaemon(true);
      restartThread.start();
      return RESOURCE.getString("38");
   }

   public String restartAllClusterMethodServers(boolean returnImmediately, long timeoutMillis) throws Exception {
      // Each server manager runs restartAllLocalMethodServers with the same arguments on
      // smVisitorPool, so managers restart in parallel. When returnImmediately is false, each
      // manager's call lasts until its own restarts finish.
      invokeOperationOnAllServerManagers(getObjectName(), "restartAllLocalMethodServers", new Object[] {returnImmediately, timeoutMillis}, new String[] {"boolean", "long"},
            RESOURCE.getString("43"));

      if (returnImmediately)
         return RESOURCE.getString("40");
      return RESOURCE.getString("41");
   }

   public Map<String, Object> getAttributesFromAllLocalMethodServers(final ObjectName mbean, final String[] attrs) {
      // Each local server's value is the AttributeList it returned, or the Throwable it raised.
      return visitLocalMethodServers(new MethodServerDataVisitor<AttributeList>() {
         public final AttributeList visit(MethodServerData data) throws Exception {
            return data.getAttributesFromMethodServer(mbean, attrs);
         }
      });
   }

   public Map<String, Object> setAttributesInAllLocalMethodServers(final ObjectName mbean, final AttributeList attrs) {
      // Each local server's value is the AttributeList of attributes actually set, or the
      // Throwable it raised.
      return visitLocalMethodServers(new MethodServerDataVisitor<AttributeList>() {
         public final AttributeList visit(MethodServerData data) throws Exception {
            return data.setAttributesInMethodServer(mbean, attrs);
         }
      });
   }

   public Map<String, Object> invokeInAllLocalMethodServers(ObjectName mbean, String operation, Object[] params, String[] sig) {
      return visitLocalMethodServers(new InvokeMethodServerDataVisitor(mbean, operation, params, sig, false));
   }

   public Map<String, Object> invokeInfoOpInAllLocalMethodServers(ObjectName mbean, String operation, Object[] params, String[] sig) {
      return visitLocalMethodServers(new InvokeMethodServerDataVisitor(mbean, operation, params, sig, true));
   }

   /*
    * Individual Server Manager Methods
    */

   public Object invokeInServerManager(String targetJvmUid, final ObjectName mbeanName, final String operation, final Object[] params, final String[] sig) throws Exception {
      // Runs the invoke in the server manager whose JVM name is targetJvmUid; the call stays
      // in-process when that is this JVM.
      JmxConnectionVisitor<Object> visitor = new InvokeVisitor(mbeanName, operation, params, sig);
      return visitServerManager(targetJvmUid, visitor);
   }

   public Map<String, Object> invokeInAllServerManagers(final ObjectName mbeanName, final String operation, final Object[] params, final String[] sig) {
      return invokeOperationOnAllServerManagers(mbeanName, operation, params, sig, null, false, false);
   }

   public Object invokeInfoOpInServerManager(String targetJvmUid, ObjectName mbeanName, String operation, Object[] params, String[] sig) throws Exception {
      // Routes the call through Dumper's info-operation mechanism in the target JVM.
      JmxConnectionVisitor<Object> visitor = new InvokeInfoOpVisitor(dumperMBeanName, mbeanName, operation, params, sig);
      return visitServerManager(targetJvmUid, visitor);
   }

   public Map<String, Object> invokeInfoOpInAllServerManagers(final ObjectName mbeanName, final String operation, final Object[] params, final String[] sig) {
      return invokeOperationOnAllServerManagers(mbeanName, operation, params, sig, null, false, true);
   }

   public Map<String, Object> invokeInfoOpsInAllServerManagers(final ObjectName[] mbeanNames, final String operation, final Object[] params, final String[] sig) {
      // Builds three arrays holding one copy of operation, params and sig per MBean name; for
      // example, two names give opsArray {op, op}. The arrays go to Dumper.invokeInfoOperations in
      // every server manager with a null QueryExp array. The inner entries share the same params
      // and sig objects.
      int size = mbeanNames.length;

      String[] opsArray = new String[size];
      Object[][] paramsArray = new Object[size][];
      String[][] sigArray = new String[size][];

      for (int i = 0; i < size; i++) {
         opsArray[i] = operation;
         paramsArray[i] = params;
         sigArray[i] = sig;
      }

      ObjectName dumperName;

      try {
         dumperName = new ObjectName("com.ptc:wt.subsystem=Dumper");
      } catch (MalformedObjectNameException mone) {
         throw new RuntimeException(mone);
      }

      return invokeInfoOpInAllServerManagers(dumperName, "invokeInfoOperations", new Object[] {mbeanNames, null, opsArray, paramsArray, sigArray},
            new String[] {ObjectName[].class.getName(), QueryExp[].class.getName(), String[].class.getName(), Object[][].class.getName(), String[][].class.getName()});
   }

   public String fetchFileFromServerManager(String targetJvmUid, ObjectName dumperName, String fileName) throws Exception {
      return fetchFileFromServerManager(targetJvmUid, dumperName, fileName, false);
   }

   public String fetchFileFromServerManager(String targetJvmUid, ObjectName dumperName, String fileName, boolean asZip) throws Exception {
      // For this JVM the file is used in place, and its path is the Dumper's Path attribute joined
      // with fileName.
      if (JVM_NAME.equals(targetJvmUid)) {
         String directoryPath = (String) MBeanRegistry.getMBeanServer().getAttribute(dumperName, "Path");
         File localFile = new File(directoryPath, fileName);

         return localFile.getPath();
      } else {
         // For another manager, the file is streamed back through getFileAsStreamingResult, and
         // the path of the local temp file it lands in is returned.
         TempFileResult result = (TempFileResult) invokeInfoOpInServerManager(targetJvmUid, dumperName, "getFileAsStreamingResult", new Object[] {fileName, asZip},
               new String[] {STRING_CLASS_NAME, "boolean"});
         File localFile = result.getTempFile();

         return localFile.getPath();
      }
   }

   /**
    * Runs searchFilesAsStreamingMap in each server manager on the given MBean names. It then
    * rewrites the results in place so callers see path strings instead of TempFileResult objects.
    */
   @SuppressWarnings("unchecked")
   public Map<String, Object> searchFilesAsStreamingMapInAllServerManagers(ObjectName[] serverManagerNames, String directoryName, String filenamePatterns, boolean recursive, int dirBatchSize,
         int timeLimit, String mimeComparison, int contextLines, int maxResults) {

      Map<String, Object> resultMap = invokeInfoOpsInAllServerManagers(serverManagerNames, "searchFilesAsStreamingMap", new Object[] {directoryName, filenamePatterns, recursive, dirBatchSize,
            timeLimit, mimeComparison, contextLines, maxResults}, new String[] {String.class.getName(), String.class.getName(), "boolean", "int", "int", String.class.getName(), "int", "int"});

      // replace TempFileResult values in the returned maps with their file paths
      for (Object result : resultMap.values()) {
         // Each server's value is expected to be an array of maps whose values may themselves be
         // maps. Other shapes, including Throwables, are left untouched.
         if (result instanceof Map<?, ?>[]) {
            Map<?, ?>[] directorySearchResults = (Map<?, ?>[]) result;

            for (Map<?, ?> values : directorySearchResults) {
               for (Object value : values.values()) {
                  if (value instanceof Map<?, ?>) {
                     Map<Object, Object> keys = (Map<Object, Object>) value;

                     // loop through the map entries and replace any tempFileResults with the file path, leave others as is...
                     for (Map.Entry<Object, Object> entry : keys.entrySet()) {
                        Object currentValue = entry.getValue();

                        // Relies on the returned inner map accepting setValue.
                        if (currentValue instanceof TempFileResult)
                           entry.setValue(((TempFileResult) currentValue).getTempFile().getPath());
                     }
                  }
               }
            }
         }
      }

      return resultMap;
   }

   public Map<String, Object> getAttributesFromAllClusterMethodServers(ObjectName mbeanName, String[] attrs) {
      // Each server manager runs getAttributesFromAllLocalMethodServers, so each manager's value
      // is its own map of method-server results, or a Throwable.
      return invokeOperationOnAllServerManagers(getObjectName(), "getAttributesFromAllLocalMethodServers", new Object[] {mbeanName, attrs},
            new String[] {OBJECTNAME_CLASS_NAME, STRING_ARR_CLASS_NAME}, null, false, false);
   }

   public Map<String, Object> setAttributesInAllClusterMethodServers(ObjectName mbeanName, AttributeList attrs) {
      // Each server manager runs setAttributesInAllLocalMethodServers, so results nest the same
      // way as for the get.
      return invokeOperationOnAllServerManagers(getObjectName(), "setAttributesInAllLocalMethodServers", new Object[] {mbeanName, attrs},
            new String[] {OBJECTNAME_CLASS_NAME, ATTRIBUTELIST_CLASS_NAME}, null, false, false);
   }

   public Map<String, Object> invokeInAllClusterMethodServers(ObjectName mbeanName, String operation, Object[] params, String[] sig) {
      return invokeOperationOnAllServerManagers(getObjectName(), "invokeInAllLocalMethodServers", new Object[] {mbeanName, operation, params, sig}, JMX_INVOKE_SIGNATURE, null, false, false);
   }

   public Map<String, Object> invokeInfoOpInAllClusterMethodServers(ObjectName mbeanName, String operation, Object[] params, String[] sig) {
      return invokeOperationOnAllServerManagers(getObjectName(), "invokeInfoOpInAllLocalMethodServers", new Object[] {mbeanName, operation, params, sig}, JMX_INVOKE_SIGNATURE, null, false, true);
   }

   /**
    * Checked variant: fails with one exception that names every failed server manager and carries
    * the first recorded Throwable as its cause.
    */
   private void invokeOperationOnAllServerManagers(ObjectName mbeanName, final String operation, final Object[] params, final String[] sig, final String failMessageKey) throws Exception {
      AtomicReference<Throwable> throwableRef = new AtomicReference<Throwable>();
      Map<String, Object> resultsMap = invokeOperationOnAllServerManagers(mbeanName, operation, params, sig, throwableRef, true, false);

      if (!resultsMap.isEmpty())
         throw new Exception(MBeanUtilities.formatMessage(failMessageKey, stringsToListString(resultsMap.keySet())), throwableRef.get());
   }

   /**
    * Joins with ", ", and null or empty input gives "". For example, {"a","b","c"} gives "a, b,
    * c".
    */
   private static String stringsToListString(Collection<String> strings) {
      if (strings == null || strings.isEmpty())
         return "";

      StringBuilder builder = new StringBuilder();
      boolean first = true;

      for (String string : strings) {
         if (first)
            first = false;
         else
            builder.append(", ");

         builder.append(string);
      }

      return builder.toString();
   }

   public AttributeList getAttributesFromServerManager(final String targetJvmUid, final ObjectName mbeanName, final String[] attrs) throws Exception {
      return visitServerManager(targetJvmUid, new GetAttributesVisitor(mbeanName, attrs));
   }

   /**
    * Looks up the manager by JVM name; an unknown id or a manager with no local JMX URL raises
    * NullPointerException. A connector is opened for each call and closed asynchronously
    * afterwards, so the close does not delay the result.
    */
   private <T> T visitServerManager(final String targetJvmUid, final JmxConnectionVisitor<T> visitor) throws Exception {
      if (JVM_NAME.equals(targetJvmUid))
         return visitor.visit(MBeanRegistry.getMBeanServer());

      JmxConnectInfo smInfo = getServerManagerInfo(targetJvmUid);

      if (smInfo == null)
         throw new NullPointerException("No such server manager: " + targetJvmUid);

      String smUrl = smInfo.getLocalJmxUrl();

      if (smUrl == null)
         throw new NullPointerException("JmxConnectInfo.getLocalJmxUrl() for " + targetJvmUid + " was null; check cluster configuration");

      JMXServiceURL jmxServiceUrl = new JMXServiceURL(smUrl);
      JMXConnector connector = JMXConnectorFactory.connect(jmxServiceUrl);

      try {
         return visitor.visit(connector.getMBeanServerConnection());
      } finally {
         closeAsynchronously(connector, "Could not close JMX connection to server manager " + targetJvmUid);
      }
   }

   /**
    * Linear search of the registry's current list; returns null when no JVM name matches.
    */
   private static JmxConnectInfo getServerManagerInfo(String jvmUid) {
      JmxConnectInfo[] smInfos = ServerManagerRegistry.getAllServerManagerInfos();

      for (JmxConnectInfo smInfo : smInfos)
         if (jvmUid.equals(smInfo.getJvmName()))
            return smInfo;

      return null;
   }

   public Map<String, Object> getAttributesFromAllServerManagers(final ObjectName mbeanName, final String[] attrs) {
      // Null arguments are rejected before any call. Otherwise each manager's value is the
      // AttributeList read, or the Throwable raised.
      if (mbeanName == null)
         throw new NullPointerException("mbean can not be null");

      if (attrs == null)
         throw new NullPointerException("attributeNames can not be null");

      if (logger.isDebugEnabled())
         logger.debug("Getting attributes from " + mbeanName + " across entire cluster");

      LoggingJmxConnectionVisitor<AttributeList> visitor = new LoggingJmxConnectionVisitor<AttributeList>() {
         public final AttributeList visit(MBeanServerConnection connection) throws Exception {
            return connection.getAttributes(mbeanName, attrs);
         }

         public final void logException(Logger logger, String methodServerName, Throwable t) {
            logger.error("Error getting attributes from " + mbeanName + " across cluster at " + methodServerName, t);
         }
      };

      return doJmxAgainstAllServerManagers(visitor, null, false);
   }

   public AttributeList setAttributesInServerManager(String targetJvmUid, final ObjectName mbeanName, final AttributeList attrs) throws Exception {
      return visitServerManager(targetJvmUid, new SetAttributesVisitor(mbeanName, attrs));
   }

   public Map<String, Object> setAttributesInAllServerManagers(final ObjectName mbeanName, final AttributeList attrs) {
      // Null arguments are rejected before any call. Otherwise each manager's value is the
      // AttributeList actually set, or the Throwable raised.
      if (mbeanName == null)
         throw new NullPointerException("mbean can not be null");

      if (attrs == null)
         throw new NullPointerException("attributes can not be null");

      if (logger.isDebugEnabled())
         logger.debug("Setting attributes on " + mbeanName + " across entire cluster");

      LoggingJmxConnectionVisitor<AttributeList> visitor = new LoggingJmxConnectionVisitor<AttributeList>() {
         public final AttributeList visit(MBeanServerConnection connection) throws Exception {
            return connection.setAttributes(mbeanName, attrs);
         }

         public final void logException(Logger logger, String methodServerName, Throwable t) {
            logger.error("Error setting attributes on " + mbeanName + " across cluster at " + methodServerName, t);
         }
      };

      return doJmxAgainstAllServerManagers(visitor, null, false);
   }

   /**
    * Unchecked fan-out used by every cluster invoke method. A null or empty operation name is
    * rejected with NullPointerException before any call, and invokeInfoOp selects the Dumper
    * routing.
    */
   private Map<String, Object> invokeOperationOnAllServerManagers(final ObjectName mbeanName, final String operation, final Object[] params, final String[] sig,
         AtomicReference<Throwable> throwableRef, boolean returnThrowablesOnly, final boolean invokeInfoOp) {

      if (operation == null || operation.length() == 0)
         throw new NullPointerException("operationName can not be null or empty");

      if (logger.isDebugEnabled())
         logger.debug("Invoking " + operation + " on " + mbeanName + " in all server managers in cluster");

      LoggingJmxConnectionVisitor<Object> visitor = new LoggingJmxConnectionVisitor<Object>() {
         public final Object visit(MBeanServerConnection connection) throws Exception {
            return invokeJmxOperation(connection, mbeanName, operation, params, sig, invokeInfoOp);
         }

         public final void logException(Logger logger, String methodServerName, Throwable t) {
            logger.error("Error invoking " + operation + " on " + mbeanName + " across all server managers at " + methodServerName, t);
         }
      };

      return doJmxAgainstAllServerManagers(visitor, throwableRef, returnThrowablesOnly);
   }

   /**
    * For an info operation, Dumper's invokeInfoOperation is called on the same connection with the
    * real target, operation, params and sig as its four arguments. Otherwise the target is called
    * directly.
    */
   private static Object invokeJmxOperation(MBeanServerConnection connection, ObjectName mbeanName, String operation, Object[] params, String[] sig, boolean invokeInfoOp)
         throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {

      if (invokeInfoOp)
         return connection.invoke(dumperMBeanName, "invokeInfoOperation", new Object[] {mbeanName, operation, params, sig}, JMX_INVOKE_SIGNATURE);
      else
         return connection.invoke(mbeanName, operation, params, sig);
   }

   private Map<String, Object> doJmxAgainstAllServerManagers(final LoggingJmxConnectionVisitor<?> visitor, AtomicReference<Throwable> throwableRef, boolean returnThrowablesOnly) {
      // Creates one ServerManagerCallable per registry entry and runs them on smVisitorPool. An
      // entry for this JVM is served in-process by the callable.
      JmxConnectInfo[] infos = ServerManagerRegistry.getAllServerManagerInfos();
      int infoSize = infos.length;

      if (logger.isDebugEnabled())
         logger.debug("Number of servers in cluster = " + infoSize);

      Collection<Callable<JmxVisitorUtilities.NamedResult<Object>>> callables = new ArrayList<Callable<JmxVisitorUtilities.NamedResult<Object>>>(infoSize);

      for (JmxConnectInfo info : infos) {
         callables.add(new ServerManagerCallable(info, visitor, throwableRef, returnThrowablesOnly));
      }

      return JmxVisitorUtilities.getTaskResults(callables, smVisitorPool);
   }

   /**
    * Performs one visitor call against one server manager and tags the outcome with its JVM name.
    */
   private static final class ServerManagerCallable implements JmxVisitorUtilities.NamedResultCallable<Object> {

      ServerManagerCallable(JmxConnectInfo smInfo, LoggingJmxConnectionVisitor<?> visitor, AtomicReference<Throwable> throwableRef, boolean returnThrowablesOnly) {
         this.smInfo = smInfo;
         this.visitor = visitor;
         this.throwableRef = throwableRef;
         this.returnThrowablesOnly = returnThrowablesOnly;
      }

      public JmxVisitorUtilities.NamedResult<Object> call() {
         String displayName = smInfo.getJvmName();
         boolean traceEnabled = logger.isTraceEnabled();

         if (traceEnabled)
            logger.trace("Starting ServerManagerCallable.call() for " + displayName);

         try {
            JMXConnector connector = null;

            try {
               String smUrl = smInfo.getLocalJmxUrl();

               // A missing URL is raised inside the try, so it becomes this manager's failure
               // result instead of aborting the fan-out.
               if (smUrl == null)
                  throw new NullPointerException("JmxConnectInfo.getLocalJmxUrl() for " + displayName + " was null; check cluster configuration");

               MBeanServerConnection connection;
               JmxConnectInfo rmiInfo = (JmxConnectInfo) ServerManagerImpl.getJmxConnectInfo();

               // If the entry's URL equals this JVM's own local JMX URL, the in-process MBean
               // server is used and no connector is opened.
               if (smUrl.equals(rmiInfo.getLocalJmxUrl())) {
                  connection = MBeanRegistry.getMBeanServer();
               } else {
                  JMXServiceURL jmxServiceUrl = new JMXServiceURL(smUrl);

                  connector = JMXConnectorFactory.connect(jmxServiceUrl);
                  connection = connector.getMBeanServerConnection();
               }

               Object result = visitor.visit(connection);

               if (returnThrowablesOnly)
                  return null;

               return new JmxVisitorUtilities.NamedResult<Object>(displayName, result);
            } finally {
               // if we opened a connector, make sure it is closed...
               if (connector != null) {
                  closeAsynchronously(connector, "Could not close JMX connection to server manager " + displayName);
               }
            }
         } catch (Throwable t) {
            // Every Throwable goes to the visitor's logger first. A VirtualMachineError is then
            // rethrown; anything else is recorded and returned as the result.
            visitor.logException(logger, displayName, t);

            if (t instanceof VirtualMachineError)
               throw (VirtualMachineError) t;

            if (throwableRef != null && throwableRef.get() == null)
               throwableRef.set(t);

            logger.error("Error visiting server manager " + displayName, t);
            return new JmxVisitorUtilities.NamedResult<Object>(displayName, t);
         } finally {
            if (traceEnabled)
               logger.trace("Completed ServerManagerCallable for " + displayName);
         }
      }

      private final JmxConnectInfo smInfo;
      private final LoggingJmxConnectionVisitor<?> visitor;
      private final AtomicReference<Throwable> throwableRef;
      private final boolean returnThrowablesOnly;
   }

   /*
    * Methods for getting information about Method Servers
    */

   public String[] getMethodServers() {
      // Display names of all registered servers in map order, read under the map's monitor as one
      // consistent snapshot.
      String[] methodServers;

      synchronized (methodServerToDataMap) {
         methodServers = new String[methodServerToDataMap.size()];

         int i = 0;

         for (MethodServerData data : methodServerToDataMap.values())
            methodServers[i++] = data.displayName;
      }

      return methodServers;
   }

   public String[] getUnproxiedMethodServers() {
      // Servers that have no persistent proxy connection at this moment.
      String[] methodServers;

      synchronized (methodServerToDataMap) {
         List<String> methodServerList = new ArrayList<String>(methodServerToDataMap.size());

         for (MethodServerData data : methodServerToDataMap.values()) {
            if (data.isMBeansProxied() == false)
               methodServerList.add(data.displayName);
         }
         methodServers = methodServerList.toArray(new String[methodServerList.size()]);
      }
      return methodServers;
   }

   public String[] getMethodServerJmxServiceUrls() {
      // One entry per server in map order; an entry is null when the server reported no
      // JmxConnectInfo.
      String[] jmxServiceUrls;

      synchronized (methodServerToDataMap) {
         jmxServiceUrls = new String[methodServerToDataMap.size()];

         int i = 0;

         for (MethodServerData data : methodServerToDataMap.values())
            jmxServiceUrls[i++] = data.remoteJmxUrl;
      }

      return jmxServiceUrls;
   }

   /*
    * Support Methods for Container Class to Use
    */
   static void registerServer(String serverName, MethodServer methodServer) throws RemoteException, IOException {
      // Called when a method server reports in. The MBean is registered, the map entry added,
      // proxying scheduled and the added notification sent, in that order.
      if (logger.isDebugEnabled())
         logger.debug("Registering Server: " + serverName);

      // A remote call; a RemoteException here aborts registration before anything is recorded.
      MethodServerInfo methodServerInfo = methodServer.getInfo();
      int jvmId;
      String remoteJmxUrl;
      String localJmxUrl;

      // Without JmxConnectInfo, jvmId is -1 and both URLs are null, so the display name carries no
      // JVM suffix and the server cannot be proxied.
      if (methodServerInfo.jmxConnectInfo instanceof JmxConnectInfo) {
         JmxConnectInfo jmxInfo = (JmxConnectInfo) methodServerInfo.jmxConnectInfo;

         jvmId = jmxInfo.getLocalJvmId();
         remoteJmxUrl = jmxInfo.getRemoteJmxUrl();
         localJmxUrl = jmxInfo.getLocalJmxUrl();
         // Records the method server's JVM id against it in ServerTable.
         ServerTable.registerRelatedPid(methodServer, jvmId);
      } else {
         jvmId = -1;
         remoteJmxUrl = null;
         localJmxUrl = null;
      }

      // create mbean
      MethodServerData ms = MethodServerData.newMethodServerData(methodServer, serverName, jvmId, remoteJmxUrl, localJmxUrl, methodServerInfo.startDate);

      // build mbean name for it...
      String[][] objectNamePostfixProps = new String[OBJECT_NAME_PROPS.length + 1][];

      System.arraycopy(OBJECT_NAME_PROPS, 0, objectNamePostfixProps, 0, OBJECT_NAME_PROPS.length);
      // For jvmId 4321, for example, this yields wt.processGroup=MethodServers plus
      // methodServer=MethodServer.4321.
      objectNamePostfixProps[objectNamePostfixProps.length - 1] = new String[] {"methodServer", ms.displayName};

      // register it...
      MBeanRegistry.registerMBean(ms, "com.ptc", objectNamePostfixProps);
      // Must precede the scheduling below, because addMBeanServer does nothing when the server is
      // not in the map.
      methodServerToDataMap.put(methodServer, ms);

      // schedule proxying of the method server's MBeans in the background...
      logger.trace("MBean registered; requesting background proxying...");

      // Proxying runs on the background pool and its errors are only logged, so registration
      // neither waits for the JMX connection nor fails because of it.
      addMBeanServerIfProxyingAsync(methodServer);

      logger.trace("Background proxying task started; firing method server start notification...");

      // fire notification that method server is started...
      ms.sendMethodServerAddedNotif();

      if (logger.isDebugEnabled())
         logger.debug("Server '" + serverName + "' Registered");
   }

   /**
    * Queues addMBeanServerIfProxying on methodServerBkgProxier.
    */
   private static void addMBeanServerIfProxyingAsync(final MethodServer srv) {
      methodServerBkgProxier.execute(new Runnable() {
         public final void run() {
            try {
               addMBeanServerIfProxying(srv);
            } catch (Exception e) {
               logger.error("Exception occured while attempting to proxy method server MBeanServer", e);
            }
         }
      });
   }

   static void removeServer(MethodServer methodServer) {
      // Looked up before any teardown so the removed notification goes out while the data is still
      // present.
      MethodServerData ms = methodServerToDataMap.get(methodServer);

      if (ms != null)
         ms.sendMethodServerRemovedNotif();

      // Drops the proxy connection before the write lock is taken.
      removeMBeanServer(methodServer);

      // Waits until no addMBeanServer or connection-notification handler holds the read lock, for
      // this server or any other.
      methodServerRemovalWriteLock.lock();

      try {
         // A second removeServer for the same server finds null here and skips deregistration.
         ms = methodServerToDataMap.remove(methodServer);

         if (ms != null) {
            if (logger.isDebugEnabled())
               logger.debug("Removing Server: " + ms.name);

            // unregister it....
            ms.deregister();

            if (logger.isDebugEnabled())
               logger.debug("Server '" + ms.name + "' Removed");
         }
      } finally {
         methodServerRemovalWriteLock.unlock();
      }
   }

   private static void addMBeanServerIfProxying(MethodServer methodServer) throws IOException {
      // The flag lock is held across the whole connection attempt, so the flag cannot change
      // between the check and the connection.
      synchronized (proxyingMethodServerMBeansByDefaultLock) {
         if (proxyingMethodServerMBeansByDefault)
            addMBeanServer(methodServer);
      }
   }

   /**
    * Opens a persistent JMX connection to the method server and mirrors every MBean it hosts as a
    * local proxy. Nothing happens if the server is no longer registered or is already connected.
    * It is refused inside a method server.
    */
   private static void addMBeanServer(MethodServer methodServer) throws IOException {
      if (RemoteMethodServer.ServerFlag)
         throw new UnsupportedOperationException("Cannot proxy MBeans within method server");

      methodServerRemovalReadLock.lock();

      try {
         logger.trace("addMBeanServer() - read lock acquired");

         MethodServerData methodServerData = methodServerToDataMap.get(methodServer);

         // Absence means removeServer already took the entry out, since removal needs the write
         // lock that this thread's read lock excludes.
         if (methodServerData == null) {
            logger.trace("addMBeanServer() - Method server already removed");
            return;
         }

         // The data object's monitor serialises this with removeMBeanServer for the same server,
         // so a connect and a disconnect cannot interleave.
         synchronized (methodServerData) {
            if (methodServerData.getRemoteMBeanServer() == null) {
               if (logger.isDebugEnabled())
                  logger.debug("Adding MBean server for " + methodServerData.displayName);

               // The local URL and the JVM id together select the connection address.
               JMXServiceURL jmxServiceUrl = MBeanUtilities.getLocalJMXServiceURL(methodServerData.localJmxUrl, methodServerData.jvmId, logger);

               logger.trace("Connecting to method server with JMX");
               JMXConnector connector = JMXConnectorFactory.connect(jmxServiceUrl);
               // Stored before the listener is added, so a failure path or a later
               // removeMBeanServer can find the connector.
               methodServerData.setJmxConnector(connector);

               MBeanServerConnection remoteMBeanServer;

               try {
                  logger.trace("Adding JMX connection listener");
                  // The MethodServer handback lets the shared listener find this server's data,
                  // and the same handback is needed later to remove it.
                  connector.addConnectionNotificationListener(jmxConnectionListener, null, methodServer);
                  logger.trace("JMX connection listener added");

                  remoteMBeanServer = connector.getMBeanServerConnection();
               } catch (IOException | RuntimeException e) {
                  // On failure the half-open connector is forgotten and closed before rethrowing,
                  // leaving the data unconnected so a later call can retry.
                  methodServerData.setJmxConnector(null);
                  closeAsynchronously(connector, "Could not close JMX connection to " + methodServerData.displayName);
                  throw e;
               }

               // From here isMBeansProxied reports true, and createAndRegisterLocalProxy accepts
               // proxies for this connection.
               methodServerData.setRemoteMBeanServer(remoteMBeanServer);
               methodServerData.setJmxConnectionFailed(false);
               logger.trace("Connected to method server with JMX");

               try {
                  logger.trace("Adding MBean server delegate listener");
                  // Added before the initial query, so MBeans registered in between still get
                  // proxies. If adding fails it is only logged, and later registrations in the
                  // method server will not be mirrored.
                  remoteMBeanServer.addNotificationListener(MBeanRegistry.MBEAN_SERVER_DELEGATE_OBJECTNAME, jmxRemoteServerDelegateListener, null, methodServer);
                  logger.trace("MBean server delegate listener added");
               } catch (Exception e) {
                  logger.error("Error adding MBean server delegate listener", e);
               }

               logger.trace("Adding proxy MBeans");
               // Queries every remote name, so each MBean the method server hosts gets a proxy.
               Set<ObjectName> remoteObjectNames = remoteMBeanServer.queryNames(null, null);

               for (ObjectName objectName : remoteObjectNames)
                  methodServerData.createAndRegisterLocalProxy(objectName);

               logger.trace("Proxy MBeans added");
            } else {
               logger.trace("Method server JMX server already added");
               return;
            }
         }

         if (logger.isDebugEnabled())
            logger.debug("MBean server for " + methodServerData.displayName + " added");
      } finally {
         methodServerRemovalReadLock.unlock();
      }
   }

   /**
    * Builds the local proxy name from the remote name and the display name. The same inputs always
    * give the same string, which unregisterAndRemoveLocalProxy relies on to find the proxy again.
    */
   private static String getLocalObjectNameString(ObjectName objectName, String displayName) {
      String[][] objectNamePostfixProps = new String[OBJECT_NAME_PROPS.length + 1][];

      System.arraycopy(OBJECT_NAME_PROPS, 0, objectNamePostfixProps, 0, OBJECT_NAME_PROPS.length);
      objectNamePostfixProps[objectNamePostfixProps.length - 1] = new String[] {"methodServer", displayName};

      return MBeanRegistry.getPrefixedObjectNameString("com.ptc", objectNamePostfixProps, objectName);
   }

   /**
    * Follows registrations and unregistrations in a method server's MBean server so its proxies
    * keep track. Other notification types are ignored, as are servers no longer in the map.
    */
   final static class JMXRemoteServerDelegateListener implements NotificationListener {
      public void handleNotification(Notification notif, Object handback) {
         if (!(notif instanceof MBeanServerNotification))
            return;

         MBeanServerNotification mbeanNotif = (MBeanServerNotification) notif;
         String type = notif.getType();
         ObjectName mbeanName = mbeanNotif.getMBeanName();
         // The handback is the MethodServer passed when addMBeanServer added this listener.
         MethodServer methodServer = (MethodServer) handback;
         MethodServerData methodServerData = methodServerToDataMap.get(methodServer);

         if (methodServerData == null)
            return;

         switch (type) {
         case MBeanServerNotification.REGISTRATION_NOTIFICATION:
            methodServerData.createAndRegisterLocalProxy(mbeanName);
            break;
         case MBeanServerNotification.UNREGISTRATION_NOTIFICATION:
            methodServerData.unregisterAndRemoveLocalProxy(mbeanName);
            break;
         }
      }
   }

   /**
    * Reacts to changes in a method server's persistent connection on the single handler thread. It
    * holds the read lock so removeServer cannot take the entry out meanwhile.
    */
   final static class JMXConnectionListener implements NotificationListener {
      public void handleNotification(final Notification notif, final Object handback) {
         jmxConnectionNotificationHandler.execute(new Runnable() {
            public final void run() {
               MethodServer methodServer = (MethodServer) handback;
               String type = notif.getType();

               methodServerRemovalReadLock.lock();

               try {
                  MethodServerData ms = methodServerToDataMap.get(methodServer);

                  if (ms == null)
                     return;

                  if (logger.isDebugEnabled())
                     logger.debug(ms.displayName + " - JMX Connection Notification - '" + type + "'");

                  switch (type) {
                  case JMXConnectionNotification.CLOSED:
                  case JMXConnectionNotification.FAILED:
                     // Marks the connection failed, which sends the failure notification, and
                     // drops the proxies without making further calls over the lost connection.
                     removeMBeanServer(methodServer, true);
                     // Wakes threads waiting on ServerTable.REMOVE_LOCK so they can look at the
                     // changed state.
                     synchronized (ServerTable.REMOVE_LOCK) {
                        ServerTable.REMOVE_LOCK.notifyAll();
                     }
                     break;
                  case JMXConnectionNotification.NOTIFS_LOST:
                     // Lost notifications only produce a warning; proxies are not resynchronised.
                     if (logger.isEnabledFor(Level.WARN))
                        logger.warn("Lost notifications from " + ms.displayName);

                     break;
                  }
               } finally {
                  methodServerRemovalReadLock.unlock();
               }
            }
         });
      }
   }

   private static void removeMBeanServer(MethodServer methodServer) {
      removeMBeanServer(methodServer, false);
   }

   /**
    * Drops the persistent connection and all local proxies of one method server, and does nothing
    * for an unknown server. With connectionFailed set, the failed flag is set and its notification
    * sent even when no connection exists. In that case the remote delegate listener is not removed
    * and the connector is not closed here.
    */
   private static void removeMBeanServer(MethodServer methodServer, boolean connectionFailed) {
      MethodServerData methodServerData = methodServerToDataMap.get(methodServer);

      if (methodServerData == null) {
         logger.trace("removeMBeanServer() - method server already removed");
         return;
      }

      synchronized (methodServerData) {
         if (connectionFailed)
            methodServerData.setJmxConnectionFailed(true);

         MBeanServerConnection remoteMBeanServer = methodServerData.getRemoteMBeanServer();

         if (remoteMBeanServer == null) {
            logger.trace("removeMBeanServer() - method server JMX server already removed");
            return;
         }

         if (logger.isDebugEnabled())
            logger.debug("Removing MBean server for " + methodServerData.displayName);

         JMXConnector connector = methodServerData.getJmxConnector();

         // Cleared first, under the monitor, so a concurrent createAndRegisterLocalProxy sees the
         // change and discards any proxy built for the old connection.
         methodServerData.setRemoteMBeanServer(null);
         methodServerData.setJmxConnector(null);

         // Errors while removing the listener are logged and do not stop the rest of the teardown.
         if (connector != null) {
            try {
               logger.trace("Removing connection listener");
               connector.removeConnectionNotificationListener(jmxConnectionListener, null, methodServer);
               logger.trace("Connection listener removed");
            } catch (VirtualMachineError vme) {
               throw vme;
            } catch (Throwable t) {
               logger.error("Could not remove JMX connection listener", t);
            }
         }

         if (!connectionFailed) {
            try {
               logger.trace("Removing MBean server delegate listener");
               remoteMBeanServer.removeNotificationListener(MBeanRegistry.MBEAN_SERVER_DELEGATE_OBJECTNAME, jmxRemoteServerDelegateListener, null, methodServer);
               logger.trace("MBean server delegate removed");
            } catch (VirtualMachineError vme) {
               throw vme;
            } catch (Throwable t) {
               logger.error("Could not remove MBean server delegate listener", t);
            }
         }

         MBeanServer localMBeanServer = MBeanRegistry.getMBeanServer();
         Set<ObjectName> proxiedMBeanNames = methodServerData.proxyMBeanNames;

         if (proxiedMBeanNames != null) {
            logger.trace("Removing proxied MBeans");

            // A name leaves the set only after its proxy is actually unregistered. A name that
            // fails stays listed and is tried again by the next removal.
            synchronized (proxiedMBeanNames) {
               Iterator<ObjectName> iter = proxiedMBeanNames.iterator();

               while (iter.hasNext()) {
                  ObjectName mbeanName = iter.next();

                  try {
                     localMBeanServer.unregisterMBean(mbeanName);
                     iter.remove();
                  } catch (VirtualMachineError vme) {
                     throw vme;
                  } catch (Throwable t) {
                     logger.error("Could not remove proxy MBean " + mbeanName, t);
                  }
               }
            }

            logger.trace("Proxied MBeans removed");
         }

         if (!connectionFailed && connector != null)
            closeAsynchronously(connector, "Could not close JMX connection to " + methodServerData.displayName);
      }

      if (logger.isDebugEnabled())
         logger.debug("MBean server for " + methodServerData.displayName + " removed");
   }

   /**
    * Four threads perform connector closes; callers never wait for them.
    */
   private static final ThreadPoolExecutor connectionCloser = new ThreadPoolExecutor(4, 4, 5L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
         new NamedThreadFactory(CLASSNAME + ".connectionCloser", true));

   static {
      connectionCloser.allowCoreThreadTimeOut(true);
   }

   /**
    * An IOException from close is logged with errorMessage, and the caller continues without
    * waiting.
    */
   static void closeAsynchronously(final JMXConnector connector, final String errorMessage) {
      connectionCloser.execute(new Runnable() {
         public final void run() {
            try {
               logger.trace("Closing JMX connection");
               connector.close();
               logger.trace("JMX connection closed");
            } catch (IOException ie) {
               logger.error(errorMessage, ie);
            }
         }
      });
   }

   /**
    * Action applied to one MethodServerData by the local fan-outs.
    */
   private interface MethodServerDataVisitor<T> {
      T visit(MethodServerData data) throws Exception;
   }

   /**
    * JMX visitor that can also log its own failure with details about the target.
    */
   private interface LoggingJmxConnectionVisitor<T> extends JmxConnectionVisitor<T> {
      void logException(Logger logger, String jvmName, Throwable t);
   }

   /**
    * Per-method-server MBean holding the server's identity, its optional persistent connection and
    * the names of its local proxies. Identity fields are final. The connection fields are volatile
    * for unlocked reads and are written under this object's monitor.
    */
   private static final class MethodServerData extends SelfAwareMBean implements MethodServerDataMBean {

      public static MethodServerData newMethodServerData(MethodServer server, String name, int jvmId, String remoteJmxUrl, String localJmxUrl, Date startDate) {
         try {
            return new MethodServerData(server, name, jvmId, remoteJmxUrl, localJmxUrl, startDate);
         } catch (NotCompliantMBeanException ncmbe) {
            throw new IllegalArgumentException(ncmbe);
         }
      }

      MethodServerData(MethodServer server, String name, int jvmId, String remoteJmxUrl, String localJmxUrl, Date startDate) throws NotCompliantMBeanException {
         super(MethodServerDataMBean.class);

         this.server = server;
         this.name = name;
         this.jvmId = jvmId;
         this.remoteJmxUrl = remoteJmxUrl;
         this.localJmxUrl = localJmxUrl;
         this.startDate = startDate;
         // For example, name "MethodServer" with jvmId 4321 gives "MethodServer.4321", while a
         // negative jvmId leaves "MethodServer".
         this.displayName = (jvmId >= 0) ? name + '.' + jvmId : name;
      }

      public String[][] getObjectNameSuffix() {
         return new String[][] {{"methodServer", displayName}};
      }

      public String getName() {
         return name;
      }

      public int getJvmId() {
         return jvmId;
      }

      public Date getStartDate() {
         return startDate;
      }

      public String getRemoteJmxUrl() {
         return remoteJmxUrl;
      }

      public String getDisplayName() {
         return displayName;
      }

      public boolean isMBeansProxied() {
         // True while a persistent connection is held.
         return (remoteMBeanServer != null);
      }

      public void proxyMBeans() throws IOException {
         // Exposes addMBeanServer for this single server as an MBean operation.
         addMBeanServer(server);
      }

      public void disconnectProxy() {
         // Exposes removeMBeanServer for this single server; the data stays registered.
         removeMBeanServer(server);
      }

      synchronized JMXConnector getJmxConnector() {
         return jmxConnector;
      }

      synchronized void setJmxConnector(JMXConnector jmxConnector) {
         this.jmxConnector = jmxConnector;
      }

      MBeanServerConnection getRemoteMBeanServer() {
         return remoteMBeanServer;
      }

      synchronized void setRemoteMBeanServer(MBeanServerConnection remoteMBeanServer) {
         this.remoteMBeanServer = remoteMBeanServer;
      }

      /**
       * Builds and registers one local proxy for a remote MBean. The connection is read once and
       * the proxy is built without the lock, then registered only if the same connection is still
       * current, so a removal or reconnect in between discards it. Returns the local name, or null
       * when not connected, stale, or when registerMBean yields null.
       */
      ObjectName createAndRegisterLocalProxy(ObjectName remoteObjectName) {
         MBeanServerConnection remoteServer = this.remoteMBeanServer;

         if (remoteServer == null)
            return null;

         DynamicMBeanProxy proxy = DynamicMBeanProxy.newDynamicMBeanProxy(remoteServer, remoteObjectName);
         String localObjectNameString = MethodServerMProxy.getLocalObjectNameString(remoteObjectName, displayName);

         synchronized (this) {
            if (this.remoteMBeanServer != remoteServer)
               return null;

            ObjectName localObjectName = MBeanRegistry.registerMBean(proxy, localObjectNameString);

            if (localObjectName != null)
               proxyMBeanNames.add(localObjectName);
            else if (MethodServerMProxy.logger.isDebugEnabled())
               MethodServerMProxy.logger.debug("Could not register proxy MBean: " + localObjectNameString);

            return localObjectName;
         }
      }

      /**
       * Recomputes the proxy's local name from the remote name. A name with nothing registered is
       * silently skipped, and other failures are logged.
       */
      synchronized void unregisterAndRemoveLocalProxy(ObjectName objectName) {
         ObjectName localObjectName = null;

         try {
            localObjectName = new ObjectName(MethodServerMProxy.getLocalObjectNameString(objectName, displayName));
            MBeanRegistry.getMBeanServer().unregisterMBean(localObjectName);
            proxyMBeanNames.remove(localObjectName);
         } catch (InstanceNotFoundException infe) {
            // nothing registered under that name
         } catch (Exception e) {
            MethodServerMProxy.logger.error("Could not unregister " + ((localObjectName != null) ? localObjectName : objectName), e);
         }
      }

      /**
       * JMX Connectivity Information
       */
      public boolean isJmxConnectionFailed() {
         return jmxConnectionFailed;
      }

      void setJmxConnectionFailed(boolean connectionFailed) {
         // Each call with true sends a connection-failed notification, while false only clears the
         // flag.
         jmxConnectionFailed = connectionFailed;

         if (connectionFailed)
            sendConnectionFailedNotif();
      }

      /*
       * Send Notifications
       */
      void sendMethodServerAddedNotif() {
         sendNotification(METHOD_SERVER_ADDED_NOTIF, "2");
      }

      void sendMethodServerRemovedNotif() {
         sendNotification(METHOD_SERVER_REMOVED_NOTIF, "3");
      }

      private void sendConnectionFailedNotif() {
         sendNotification(METHOD_SERVER_JMX_CONN_FAILED_NOTIF, "4");
      }

      /**
       * Formats the resource pattern with display name, remote URL and start date. It then stamps
       * the notification with this MBean's name as source and a sequence number, attaches the user
       * data, and posts it on the proxy's shared emitter.
       */
      private void sendNotification(String type, String messageKey) {
         String messagePattern = MethodServerMProxy.RESOURCE.getString(messageKey);
         String userMessage = MBeanUtilities.formatMessage(messagePattern, displayName, remoteJmxUrl, startDate);
         Notification notification = new Notification(type, getObjectName(), MBeanUtilities.getNotificationSequenceNumber(), userMessage);
         Object userData = getUserDataForNotification();

         notification.setUserData(userData);
         MethodServerMProxy.notificationEmitter.sendNotification(notification);
      }

      /**
       * This item order must match the values in getUserDataForNotification, including its
       * Object[] fallback that the restart listener reads by index.
       */
      private static final String[] METHOD_SERVER_NOTIF_USER_DATA_ITEM_NAMES = new String[] {"displayName", "name", "jvmId", "remoteJmxUrl", "startDate", "jmxConnectionFailed"};

      private static final CompositeType METHOD_SERVER_NOTIF_USER_DATA_TYPE;

      static {
         try {
            // Any failure while building the type fails class initialization with
            // ExceptionInInitializerError.
            METHOD_SERVER_NOTIF_USER_DATA_TYPE = new CompositeType(MethodServerMProxy.CLASSNAME + ".notif.userData", RESOURCE.getString("5"), METHOD_SERVER_NOTIF_USER_DATA_ITEM_NAMES,
                  new String[] {RESOURCE.getString("6"), RESOURCE.getString("7"), RESOURCE.getString("8"), RESOURCE.getString("9"), RESOURCE.getString("10"), RESOURCE.getString("11")},
                  new OpenType<?>[] {SimpleType.STRING, SimpleType.STRING, SimpleType.INTEGER, SimpleType.STRING, SimpleType.DATE, SimpleType.BOOLEAN});
         } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
         }
      }

      private Object getUserDataForNotification() {
         // If the CompositeData cannot be built, the raw array is returned with items in the same
         // order.
         Object[] userDataItems = new Object[] {displayName, name, jvmId, remoteJmxUrl, startDate, jmxConnectionFailed};

         try {
            return new CompositeDataSupport(METHOD_SERVER_NOTIF_USER_DATA_TYPE, METHOD_SERVER_NOTIF_USER_DATA_ITEM_NAMES, userDataItems);
         } catch (Exception e) {
            return userDataItems;
         }
      }

      /*
       * Operations to proxy to this MethodServer or the whole Cluster
       */
      public void stopMethodServer() throws RemoteException {
         // Logs at WARN, then asks the remote server to stop through its ManagedServer view;
         // RemoteExceptions other than the unmarshal case reach the caller.
         if (MethodServerMProxy.logger.isEnabledFor(Level.WARN))
            MethodServerMProxy.logger.warn("Stopping method server " + displayName);

         try {
            ((ManagedServer) server).stop();
         } catch (UnmarshalException ue) {
            // an unmarshal failure on stop is ignored
         }
      }

      public void restartMethodServer() throws Exception {
         // A ConnectException while stopping is logged and the start still runs. Any other
         // exception from the stop propagates, and nothing is started.
         try {
            stopMethodServer();
         } catch (ConnectException ce) {
            MethodServerMProxy.logger.warn("Could not connect to method server to stop it; will attempt to start new one anyway", ce);
         }

         MethodServerMProxy.internalStartServer(name);
      }

      /**
       * Synchronized, so level changes to this server run one at a time and wait for any connect
       * or disconnect holding the monitor.
       */
      public synchronized void setLevel(final String loggerName, final String newLevel) throws Exception {
         invokeOperationInMethodServer(loggerMBeanName, "setLevel", new Object[] {loggerName, newLevel}, new String[] {STRING_CLASS_NAME, STRING_CLASS_NAME});
      }

      public void setProperty(String propertyName, String newValue) throws Exception {
         invokeOperationInMethodServer(propertiesMBeanName, "setProperty", new Object[] {propertyName, newValue}, new String[] {STRING_CLASS_NAME, STRING_CLASS_NAME});
      }

      public void dumpMethodServerMBeansToFile(String baseFileName) throws Exception {
         // For example, a null base name with name "MethodServer" and jvmId 4321 writes
         // "ms_mbeans-MethodServer-4321.html"; the literal "String" is treated like null.
         String basename = (baseFileName != null && !"String".equals(baseFileName)) ? baseFileName : "ms_mbeans";
         String filename = basename + '-' + name + '-' + jvmId + ".html";

         invokeOperationInMethodServer(dumperMBeanName, "dumpAllMBeansToFile", new Object[] {filename, null, true}, new String[] {STRING_CLASS_NAME, STRING_CLASS_NAME, "boolean"});
      }

      public void emailMethodServerMBeans(String addressesOrEmailList, String subject, boolean attachFile) throws Exception {
         invokeOperationInMethodServer(dumperMBeanName, "emailAllMBeans", new Object[] {addressesOrEmailList, subject, attachFile},
               new String[] {STRING_CLASS_NAME, STRING_CLASS_NAME, "boolean"});
      }

      public void emailActiveMethodContexts(String addressesOrEmailList, String subject, boolean attachFile) throws Exception {
         // The MethodContextMonitor name is built anew on each call.
         invokeOperationInMethodServer(MBeanRegistry.createObjectName(MethodContextMonitor.OBJECT_NAME_POSTFIX), "emailActiveContexts", new Object[] {addressesOrEmailList, subject, attachFile},
               new String[] {STRING_CLASS_NAME, STRING_CLASS_NAME, "boolean"});
      }

      public void sendMethodServerMBeansToSuppport(long maxFileSizeBytes, String callNumber) throws Exception {
         invokeOperationInMethodServer(dumperMBeanName, "sendAllMBeansToSupport", new Object[] {maxFileSizeBytes, callNumber, "ms_mbeans"}, new String[] {"long", STRING_CLASS_NAME, STRING_CLASS_NAME});
      }

      public Object invokeOperationInMethodServer(ObjectName mbeanName, final String operation, final Object[] params, final String[] sig) throws Exception {
         return invokeOperationInMethodServer(mbeanName, operation, params, sig, false);
      }

      public Object invokeInfoOperationInMethodServer(ObjectName mbeanName, final String operation, final Object[] params, final String[] sig) throws Exception {
         return invokeOperationInMethodServer(mbeanName, operation, params, sig, true);
      }

      /**
       * Every per-server operation goes through here. useInvokeInfoOperation routes the call
       * through the target's Dumper instead of calling the MBean directly.
       */
      Object invokeOperationInMethodServer(final ObjectName mbeanName, final String operation, final Object[] params, final String[] sig, final boolean useInvokeInfoOperation)
            throws Exception {

         LoggingJmxConnectionVisitor<Object> visitor = new LoggingJmxConnectionVisitor<Object>() {
            public final Object visit(MBeanServerConnection connection) throws Exception {
               return invokeJmxOperation(connection, mbeanName, operation, params, sig, useInvokeInfoOperation);
            }

            public final void logException(Logger logger, String methodServerName, Throwable t) {
               logger.error("Could not invoke " + operation + " on " + mbeanName + " in method server " + methodServerName, t);
            }
         };

         return doJmxAgainstMethodServerConn(visitor);
      }

      public AttributeList getAttributesFromMethodServer(final ObjectName mbeanName, final String[] attrs) throws Exception {
         LoggingJmxConnectionVisitor<AttributeList> visitor = new LoggingJmxConnectionVisitor<AttributeList>() {
            public final AttributeList visit(MBeanServerConnection connection) throws Exception {
               return connection.getAttributes(mbeanName, attrs);
            }

            public final void logException(Logger logger, String methodServerName, Throwable t) {
               logger.error("Could not get attributes from " + mbeanName + " in method server " + methodServerName, t);
            }
         };

         return doJmxAgainstMethodServerConn(visitor);
      }

      public AttributeList setAttributesInMethodServer(final ObjectName mbeanName, final AttributeList attrs) throws Exception {
         LoggingJmxConnectionVisitor<AttributeList> visitor = new LoggingJmxConnectionVisitor<AttributeList>() {
            public final AttributeList visit(MBeanServerConnection connection) throws Exception {
               return connection.setAttributes(mbeanName, attrs);
            }

            public final void logException(Logger logger, String methodServerName, Throwable t) {
               logger.error("Could not set attributes on " + mbeanName + " in method server " + methodServerName, t);
            }
         };

         return doJmxAgainstMethodServerConn(visitor);
      }

      /**
       * Uses the persistent proxy connection when there is one. Otherwise it uses the in-process
       * MBean server when the method server is this JVM, or else a temporary connector that is
       * closed asynchronously afterwards. Every Error and Exception is logged with the server's
       * display name and rethrown unchanged.
       */
      private <T> T doJmxAgainstMethodServerConn(final LoggingJmxConnectionVisitor<T> visitor) throws Exception {
         JMXConnector connector = null;
         // Read once, so a removal during the call does not switch connections part-way.
         MBeanServerConnection mbeanServerConnection = remoteMBeanServer;
         String pidDisplayName = getDisplayName();

         try {
            // if a persistent connection does not exist, make a temporary one...
            if (mbeanServerConnection == null) {
               // if the method server is this JVM, use the local mbean server...
               if (this.jvmId == JvmIdUtils.getJvmId()) {
                  mbeanServerConnection = MBeanRegistry.getMBeanServer();
               } else {
                  JMXServiceURL jmxServiceUrl = MBeanUtilities.getLocalJMXServiceURL(localJmxUrl, jvmId, MethodServerMProxy.logger);
                  connector = JMXConnectorFactory.connect(jmxServiceUrl);
                  mbeanServerConnection = connector.getMBeanServerConnection();
               }
            }

            return visitor.visit(mbeanServerConnection);
         } catch (Error e) {
            visitor.logException(MethodServerMProxy.logger, pidDisplayName, e);
            throw e;
         } catch (Exception e) {
            visitor.logException(MethodServerMProxy.logger, pidDisplayName, e);
            throw e;
         } finally {
            // if we opened a connector, make sure it is closed...
            if (connector != null) {
               closeAsynchronously(connector, "Could not close JMX connection to method server " + pidDisplayName);
            }
         }
      }

      final MethodServer server;
      final String name;
      final int jvmId;
      final String remoteJmxUrl;
      final String localJmxUrl;
      final String displayName;
      final Date startDate;

      /**
       * Local names of the proxies registered for this server. The set is synchronized because the
       * delegate listener, addMBeanServer and removeMBeanServer change it from different threads,
       * and iteration must hold its monitor.
       */
      final Set<ObjectName> proxyMBeanNames = Collections.synchronizedSet(new HashSet<ObjectName>());

      /**
       * Read and written only through the synchronized accessors above.
       */
      private JMXConnector jmxConnector;
      private volatile boolean jmxConnectionFailed;
      /**
       * Null when the server is not proxied. It is volatile so isMBeansProxied and
       * getRemoteMBeanServer can read it without the lock.
       */
      private volatile MBeanServerConnection remoteMBeanServer;
   }
}
