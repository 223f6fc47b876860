/*
 * Exposes this JVM's server manager as a JMX MBean whose attributes read through to
 * ServerManagerImpl, ServerManagerRegistry and CacheManager, and which also offers a cache reset
 * operation and notifications. Started instances are kept in a shared static list by onStart and
 * onStop. Static fan-out methods send added, removed and mastership notifications from every
 * started instance. A mastership change listener registered at class load drives the mastership
 * notifications. getAllServerManagerInfos turns registry connection info into open-type rows
 * described by SM_INFO_TYPE. resetAllCaches runs locally on the cache master and otherwise
 * forwards over JMX to the master's server manager.
 */
package wt.manager.jmx;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.remote.JMXConnector;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;
import wt.log4j.LogR;
import wt.manager.CacheMasterNegotiator;
import wt.manager.ServerManagerImpl;
import wt.method.jmx.JmxConnectInfo;
import wt.util.jmx.JmxConnectUtil;

public final class ServerManager extends SelfAwareMBean
        implements ServerManagerMBean, NotificationEmitter {

	/**
	 * Key and value pairs returned by getObjectNameSuffix; they add the wt.type key to this
	 * MBean's object name.
	 */
	public static final String[][] OBJECT_NAME_POSTFIX = { 
	        { "wt.type", "ServerManager" },
	};

	private static final ResourceBundle RESOURCE = ResourceBundle.
	        getBundle(jmxResource.class.getName());
	private static final String CLASSNAME = ServerManager.class.getName();
	
	private static final Logger logger = LogR.getLogger(CLASSNAME);

	/**
	 * The four notification types an instance can emit, advertised to clients through
	 * notificationInfo.
	 */
	private static final String[] NOTIF_TYPES = {
	    ServerManager.SERVER_MANAGER_ADDED_NOTIF, 
	    ServerManager.SERVER_MANAGER_REMOVED_NOTIF,
	    ServerManager.SERVER_MANAGER_BECAME_MASTER_NOTIF,
	    ServerManager.SERVER_MANAGER_BECAME_SLAVE_NOTIF, 
	};
	private static final MBeanNotificationInfo[] notificationInfo = 
	    { new MBeanNotificationInfo(NOTIF_TYPES, Notification.class.getName(), 
	            RESOURCE.getString("12")) };
	
	/**
	 * Item names of SM_INFO_TYPE. Their order must match the descriptions and open types below and
	 * the value array built in getServerManagerInfo.
	 */
	private static final String [] SM_INFO_TYPE_ITEMS = {
	        "name", "startDate", "cacheMaster", "jmxServiceURL" };
	
	/**
	 * Built once at class load. A failure is logged and rethrown as ExceptionInInitializerError,
	 * so the class fails to initialize instead of running with a null type.
	 */
	private static final CompositeType SM_INFO_TYPE; static {
	    try {
	        SM_INFO_TYPE = new CompositeType(CLASSNAME + ".serverManagerInfo", 
	                RESOURCE.getString("52"),
	                SM_INFO_TYPE_ITEMS, new String[] {
                    RESOURCE.getString("53"), 
                    RESOURCE.getString("61"), 
                    RESOURCE.getString("54"), 
                    RESOURCE.getString("55") }, new OpenType[] {
                    SimpleType.STRING, SimpleType.DATE, SimpleType.BOOLEAN, 
                    SimpleType.STRING });
	    }
	    catch (OpenDataException e) {
	        logger.error("Failed to create SM_INFO_TYPE", e);
	        throw new ExceptionInInitializerError(e);
	    }
	}
	
	/**
	 * One-dimensional array of SM_INFO_TYPE. It must stay below SM_INFO_TYPE because static
	 * initializers run in textual order and this one reads that field.
	 */
	private static final ArrayType<CompositeData[]> SM_INFO_ARRAY_TYPE; static {
	    try {
	        SM_INFO_ARRAY_TYPE = new ArrayType<>(1, SM_INFO_TYPE);
	    }
	    catch (OpenDataException e) {
	        logger.error("Failed to create SM_INFO_ARRAY_TYPE", e);
	        throw new ExceptionInInitializerError(e);
	    }
	}
	
    /**
     * Factory that turns the checked NotCompliantMBeanException into an unchecked
     * IllegalArgumentException for callers.
     */
    public static ServerManager newServerManager() {
        try {
            return new ServerManager();
        }
        catch (NotCompliantMBeanException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public ServerManager() throws NotCompliantMBeanException {
        super(ServerManagerMBean.class);
        ServerManagerRegistry.initRegistry();
    }
    
    @Override
    protected MBeanInfo createMBeanInfo(MBeanInfo mi) {
        // Maps the AllServerManagerInfos attribute to SM_INFO_ARRAY_TYPE and hands that map, with
        // the inherited MBeanInfo, to MBeanUtilities.fixOpenMBeanAttrInfo.
        Map nameToOpenTypeMap = 
                Collections.singletonMap(
                "AllServerManagerInfos", SM_INFO_ARRAY_TYPE);
        return MBeanUtilities.fixOpenMBeanAttrInfo(
                super.createMBeanInfo(mi), nameToOpenTypeMap);
    }   

    public String[][] getObjectNameSuffix() {
        return OBJECT_NAME_POSTFIX;
    }
    
    public Date getStartDate() {
        return ServerManagerImpl.getStartDate();
    }
    
    public int getRegisterServerCalls() {
        return ServerManagerImpl.getRegisterServerCalls();
    }
    
    public int getGetServerCalls() {
        return ServerManagerImpl.getGetServerCalls();
    }

    public int getReportDeadServerCalls() {
        return ServerManagerImpl.getReportDeadServerCalls();
    }
    
    public int getGetInfoCalls() {
        return ServerManagerImpl.getGetInfoCalls();
    }
    
    public int getServerLaunchCount() {
        return ServerManagerImpl.getServerLaunchCount();
    }
    
    public int getSlaveServerManagers() {
        return ServerManagerRegistry.getRegisteredSlaveCount();
    }
    
    public String[] getSlaveServerManagerNames() {
        return ServerManagerRegistry.getRegisteredSlaveNames();
    }
    
    public String getMasterServerManagerName() {
        JmxConnectInfo masterInfo = 
                ServerManagerRegistry.getMasterServerManagerInfo(); 
        // Null when the registry holds no master info.
        return masterInfo != null ? masterInfo.getJvmName() : null;
    }

    public boolean isCacheMaster() {
        return CacheManager.isMaster();
    }

    public String getName() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }

    public String getJmxServiceURL() {
        // The connect info is cast to JmxConnectInfo before its remote URL is read.
        return ((JmxConnectInfo) ServerManagerImpl.getJmxConnectInfo()).getRemoteJmxUrl();
    }

    public int getSlavePingIntervalSeconds() {
        return ServerManagerRegistry.pinger.getTaskIntervalSeconds();
    }

    /**
     * Changes the registry's single static pinger, so the new interval applies to every instance.
     */
    public void setSlavePingIntervalSeconds(int pingIntervalSeconds) {
        ServerManagerRegistry.pinger.setTaskIntervalSeconds(pingIntervalSeconds);
    }
    
    public CompositeData[] getAllServerManagerInfos() throws OpenDataException {
        // The master name is read once, so every row is compared against the same value.
        String masterServerManagerName = getMasterServerManagerName();
        JmxConnectInfo[] masterSlaveServerInfos = 
                ServerManagerRegistry.getAllServerManagerInfos();
        // Both a null and an empty registry result give null rather than an empty array.
        if (masterSlaveServerInfos == null) {
            return null;
        }
        int len = masterSlaveServerInfos.length;
        if (len == 0) {
            return null;
        }
        CompositeData[] managerInfos = new CompositeData[
                masterSlaveServerInfos.length];
        for (int i = 0; i < len; i++) {
            // For example, with master "1234@hostA" and entries "1234@hostA" and "5678@hostB", the
            // rows get cacheMaster true and false.
            managerInfos[i] = getServerManagerInfo(
                    masterSlaveServerInfos[i], masterServerManagerName);
        }
        return managerInfos;
    }
    
    /**
     * Values follow the SM_INFO_TYPE_ITEMS order. The start time in milliseconds becomes a Date.
     * cacheMaster is true only when the master name is non-null and equals this entry's JVM name,
     * so a null master name marks every row false.
     */
    private static CompositeData getServerManagerInfo(
            JmxConnectInfo info, String masterServerManagerName) 
    		throws OpenDataException {
        String jvmName = info.getJvmName();
        return new CompositeDataSupport(SM_INFO_TYPE, SM_INFO_TYPE_ITEMS,
                new Object[] { 
                	jvmName, new Date(info.getStartTime()),
                	masterServerManagerName != null && 
                	masterServerManagerName.equals(jvmName), 
                	info.getRemoteJmxUrl() });
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Added only after the superclass start completes, so notifications go out only from
        // started instances.
        smInstances.add(this);
    }
    
    @Override
    protected void onStop() {
        // Removed before the superclass stop runs, so no notification is sent from an instance
        // that is stopping.
        smInstances.remove(this);
        super.onStop();
    }

    public void addNotificationListener(
            NotificationListener listener, 
            NotificationFilter filter, 
            Object handback) throws IllegalArgumentException {
        // Listener bookkeeping is delegated to this instance's own NotificationBroadcasterSupport.
        notificationEmitter.addNotificationListener(listener, filter, handback);
    }

    public void removeNotificationListener(NotificationListener listener) 
            throws ListenerNotFoundException {
        notificationEmitter.removeNotificationListener(listener);
    }

    public void removeNotificationListener(NotificationListener listener, 
            NotificationFilter filter, Object handback)
            throws ListenerNotFoundException {
        notificationEmitter.
                removeNotificationListener(listener, filter, handback);
    }
    
	public MBeanNotificationInfo[] getNotificationInfo() {
        return notificationInfo;
    }

    /**
     * On the cache master, every cache instance is reset in place. Elsewhere, a local connector to
     * the master's server manager is opened and this same operation is invoked there under this
     * MBean's object name. Any connection or invocation failure propagates to the caller.
     */
    public void resetAllCaches() 
            throws Exception {
        if (isCacheMaster()) {
            CacheManager.resetAllInstances();
        }
        if (!isCacheMaster()) {        
            JmxConnectInfo slaveServerManagerInfo =
                    ServerManagerRegistry.getMasterServerManagerInfo();
            // Forward the reset to the cache master's server manager
            try (JMXConnector con =
                 JmxConnectUtil.getLocalConnector(slaveServerManagerInfo)) {
                MBeanServerConnection conn = con.getMBeanServerConnection();
                conn.invoke(getObjectName(), "resetAllCaches", new Object[] {}, 
                        new String[] {});
            }
        }
    }
    
    private void sendServerManagerNotification(
            JmxConnectInfo info, boolean removed) {
        // The type is chosen by the removed flag. The message is the localized text with the JVM
        // name filled in. The sequence number comes from the shared MBeanUtilities counter.
        Notification notification = new Notification(
                removed ? SERVER_MANAGER_REMOVED_NOTIF : 
                    SERVER_MANAGER_ADDED_NOTIF, getObjectName(), 
                MBeanUtilities.getNotificationSequenceNumber(), 
                MBeanUtilities.formatMessage(
                    RESOURCE.getString(removed ? "14" : "13"), 
                    new Object[] { info.getJvmName() }));
        // Attaches the same row shape that getAllServerManagerInfos returns.
        notification.setUserData(getUserDataForNotification(info));
        notificationEmitter.sendNotification(notification);
    }
    
    private static Object getUserDataForNotification(JmxConnectInfo info) {
        try {
            // A null master name makes the cacheMaster item false in this row.
            return getServerManagerInfo(info, null);
        }
        catch (Exception e) {
            // If the composite row cannot be built, the bare JVM name string is sent instead, so
            // the notification still goes out.
            return info.getJvmName();
        }
    }
    
    private void sendMastershipChangedNotification() {
        // The type reflects mastership as read at send time; the triggering event itself is not
        // inspected.
        boolean master = isCacheMaster();
        Notification notification = new Notification(
                master ? SERVER_MANAGER_BECAME_MASTER_NOTIF : 
                    SERVER_MANAGER_BECAME_SLAVE_NOTIF, getObjectName(), 
                MBeanUtilities.getNotificationSequenceNumber(), 
                RESOURCE.getString(master ? "62" : "63"));
        notificationEmitter.sendNotification(notification);
    }
    
    static void registerSlaveServerManager(JmxConnectInfo info) {
        // Iterating the copy-on-write list walks a snapshot, so instances starting or stopping
        // during the loop don't disturb it. With no started instance, nothing is sent.
        for (ServerManager sm : smInstances){
            sm.sendServerManagerNotification(info, false);
        }
    }
    
    static void unregisterSlaveServerManager(JmxConnectInfo info) {
        // Sends one removed notification from each started instance.
        for (ServerManager sm : smInstances){
            sm.sendServerManagerNotification(info, true);
        }
    }
    
    private static void sendMastershipChangedNotificationStatic() {
        for (ServerManager sm : smInstances){
            sm.sendMastershipChangedNotification();
        }
    }
    
    /**
     * Each instance has its own broadcaster, so listeners added to one instance receive only that
     * instance's notifications.
     */
    private final NotificationBroadcasterSupport notificationEmitter = 
            new NotificationBroadcasterSupport();

    static {
        // Registered once, when the class loads. Every mastership change then reaches all
        // instances started at that moment.
        CacheMasterNegotiator.addMastershipChangeListener(new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                sendMastershipChangedNotificationStatic();
            }
        });
    }
    
    // Started instances; added in onStart and removed in onStop
    private final static Collection<ServerManager> smInstances = 
            new CopyOnWriteArrayList<ServerManager>();
    
}
