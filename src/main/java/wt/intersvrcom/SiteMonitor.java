/*
 * Runs as a JMX MBean that periodically checks every configured site URL over HTTP, keeps per-URL
 * uptime and response statistics, and emits notifications when a check's outcome matches the
 * stored one. A periodic task calls performPingsAndUpdate, which takes a timestamp lock held in a
 * shared cache, pings each URL (inline for one URL, otherwise on a pool that grows while pings
 * lag) and writes the status map and last ping time back to that cache. Readers such as
 * getSiteStatus and getSiteStatusInfo fetch the status map from the same cache, waiting briefly
 * while the lock is held, and turn it into open MBean data. Timeouts, ping interval and reset time
 * live in one cached SiteMonitorCacheData record. A second group of operations opens signed JMX
 * connections to remote sites' proxies and reads attributes, writes attributes or invokes
 * operations on one site or on every non-local site in parallel.
 */
package wt.intersvrcom;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeList;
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
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularType;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.fv.FvHelper;
import wt.fv.Vault;
import wt.fv.master.MasterHelper;
import wt.httpgw.GatewayAuthenticator;
import wt.httpgw.HTTPUtils;
import wt.httpgw.WTContextBeanHandler;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.NamedThreadFactory;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.JmxVisitorUtilities;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.method.MethodServerWaiter;
import wt.method.RemoteMethodServer;
import wt.services.ManagerServiceFactory;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * Holds one instance in the static field instance, created by newSiteMonitor. Shared state lives
 * in the static SiteMonitorCache under three keys (settings, status map, lock). Per-instance state
 * is limited to the ping task, the pinger executor, the visitor pool and the notification
 * broadcaster.
 */
public final class SiteMonitor extends SelfAwareMBean
        implements SiteMonitorMBean, NotificationEmitter
{
    /**
     * Used where milliseconds become fractional seconds, so the division is done in floating point
     * (3000 becomes 3.0, not 3).
     */
    private static final double MILLIS_PER_SECOND = 1000.0;
    /**
     * Long twin of MILLIS_PER_SECOND, used where a long constant is needed, such as
     * INITIAL_ASSUMED_METRIC_DURATION_MILLIS, and as the divisor in seconds values of the status
     * data.
     */
    private static final long MILLIS_PER_SECOND_AS_LONG = 1000L;
    private static final ResourceBundle RESOURCE =
            ResourceBundle.getBundle(intersvrcomResource.class.getName());
    /**
     * Key/value pairs handed out by getObjectNameSuffix, so the registered object name carries
     * these two extra properties.
     */
    public static final String [][] OBJECT_NAME_POSTFIX = {
            {"wt.subsystem", "Monitors"},
            {"wt.monitorType", "VaultSites"} };

	/**
	 * Lazily builds the single instance, creates the shared cache and seeds the settings record.
	 * If any step fails, instance is set back to null before throwing, so a later call starts over
	 * instead of returning a half-built monitor.
	 */
	public static SiteMonitor newSiteMonitor() throws WTException {
		if (instance == null) {
			try {
				instance = new SiteMonitor();
			}
			catch (NotCompliantMBeanException e) {
				// The checked MBean-compliance failure from the constructor is rethrown unchecked,
				// because this method declares only WTException.
				throw new IllegalArgumentException(e);
			}
			
			try
			{
                // The cache is created only after the instance exists. A RemoteException here
                // clears instance again, so both stay in step.
                _siteMonitorCache = new SiteMonitorCache();
            }
            catch(RemoteException e)
			{
                instance = null;
			    throw new WTException(e);
            }
            
			try {
				WTProperties props = WTProperties.getLocalProperties();
				// Number of one-second waits isLockedWait makes while another pinger holds the
				// lock. The default of 10 gives readers at most about ten seconds of waiting.
				instance.pingWaitCount = props.getProperty("wt.intersvrcom.pingWaitCount", 10);
				
				// When this property is false, performPingsAndUpdate does nothing at all: no pings
				// and no change to the task schedule.
				instance.shouldPerformPingsForMS = props.getProperty("wt.intersvrcom.sitePing", true);
				
				// The settings record is seeded only when the cache lacks one. Any record already
				// there keeps its interval and timeouts, and the property value is ignored.
				SiteMonitorCacheData smcdata = (SiteMonitorCacheData)_siteMonitorCache.get(SITEMONITOR_DATA_CACHEKEY);
				if(smcdata == null)
				{
				    smcdata = new SiteMonitorCacheData();
				
				    // Seconds between ping rounds. It defaults to 300 and is later compared in
				    // isReadyForPings as 1000 times this value in milliseconds.
				    smcdata.pingInterval = props.getProperty("wt.intersvrcom.pingInterval", 300);
				    _siteMonitorCache.put(SITEMONITOR_DATA_CACHEKEY, smcdata);
				}
			}
			catch (Throwable t) {
				// Any failure while reading properties or touching the cache ends here. It is
				// logged, the instance is discarded, and an Error is thrown to the caller rather
				// than a WTException.
				SiteMonitor.logger.error(new StringBuilder("newSiteConsole : ")
				                           .append("Error initializing ")
				                           .append(t).toString());
				instance = null;
				throw new ExceptionInInitializerError(t);
			}
		}
        
		return instance;
	}
    
    
    /**
     * Replaces the generic open type that the parent derives for the SiteStatusInfo attribute with
     * overallSiteCompDataType, so JMX clients see the real field layout of the CompositeData
     * returned by getSiteStatusInfo.
     */
    @Override
    protected MBeanInfo createMBeanInfo(final MBeanInfo ref_mbi) {
        final Map <String, OpenType> fieldToOpenTypeMap =
                                            Collections.singletonMap(
                                                       "SiteStatusInfo",
                                                       overallSiteCompDataType);
        return MBeanUtilities.fixOpenMBeanAttrInfo(super.createMBeanInfo(ref_mbi),
                                                   fieldToOpenTypeMap);
    }
    
    
    /**
     * Returns the shared static array itself, not a copy.
     */
    public String[][] getObjectNameSuffix() {
        return OBJECT_NAME_POSTFIX;
    }
        
    // ---------------------------------------------------------
    // Notification Emitter support - at the standard interface
    // level, only notifications for sites that do not respond
    // and later become responsive again are sent.
    // ---------------------------------------------------------

    @Override
    public void addNotificationListener(final NotificationListener ref_listener,
                                        final NotificationFilter ref_filter,
                                        final Object ref_handback)
                                            throws IllegalArgumentException
    {
        // Every listener operation is forwarded to the one NotificationBroadcasterSupport that
        // sendNotification also uses, so registered listeners receive every notification this
        // monitor sends.
        this.notificationEmitter.addNotificationListener(ref_listener, ref_filter, ref_handback);
    }

    @Override
    public MBeanNotificationInfo [] getNotificationInfo()
    {
        // Declares both notification types that sendNotification can produce. The description text
        // is read from the resource bundle.
        return new MBeanNotificationInfo[] {
                   new MBeanNotificationInfo(
                           new String[] { NO_RESPONSE_FROM_SITE_NOTIF_TYPE, SITE_RESPONDING_AGAIN_NOTIF_TYPE },
                           Notification.class.getName(),
                           RESOURCE.getString("13")) };
    }

    @Override
    public void removeNotificationListener(final NotificationListener ref_listener)
          throws ListenerNotFoundException
    {
        this.notificationEmitter.removeNotificationListener(ref_listener);
    }

    @Override
    public void removeNotificationListener(final NotificationListener ref_listener,
                                           final NotificationFilter ref_filter,
                                           final Object ref_handback)
              throws ListenerNotFoundException
    {
        this.notificationEmitter.removeNotificationListener(ref_listener, ref_filter, ref_handback);
    }
    
    /**
     * Returns the cached settings record, creating and caching a default one if it is missing. If
     * reading the properties fails, the new record is still returned but is not cached, and its
     * pingInterval stays 0. With a 0 interval, isReadyForPings treats any positive time since the
     * last ping as due.
     */
    private static SiteMonitorCacheData getValidationData()
    {
        SiteMonitorCacheData smcdata = (SiteMonitorCacheData)_siteMonitorCache.get(SITEMONITOR_DATA_CACHEKEY);
        if(smcdata == null)
        {
            try
            {
                smcdata = new SiteMonitorCacheData();
                                
                smcdata.pingInterval = WTProperties.getLocalProperties().getProperty("wt.intersvrcom.pingInterval", 300);
                _siteMonitorCache.put(SITEMONITOR_DATA_CACHEKEY, smcdata);
            }
            catch(java.io.IOException e)
            {
                logger.debug("SiteMonitor : could not read properties ", e);
            }
        }
        return smcdata;
    }
    
    /**
     * {@inheritDoc}
    **/
    public double getConnectTimeoutSeconds() {
        // Converts the stored milliseconds to seconds. For example, 3000 gives 3.0, and a stored
        // -1 gives -0.001.
        return getValidationData().connectTimeoutMillis / MILLIS_PER_SECOND;
    }

    /**
     * {@inheritDoc}
    **/
    public void setConnectTimeoutSeconds(final double d_newConnectTimeoutSeconds) {
        // Negative input is stored as -1. Otherwise the value is rounded to whole milliseconds:
        // 2.5 seconds becomes 2500, and 0.0004 seconds rounds to 0.
        int i_newConnectTimeoutMillis =
            (d_newConnectTimeoutSeconds >= 0)
            ? (int)Math.round(MILLIS_PER_SECOND * d_newConnectTimeoutSeconds)
            : -1;
        // Keeps a tiny positive timeout from collapsing to 0. For example, 0.0004 seconds is
        // stored as 1 ms, while an input of exactly 0 still stores 0.
        if (i_newConnectTimeoutMillis == 0 && d_newConnectTimeoutSeconds > 0) {
            i_newConnectTimeoutMillis = 1;
        }
        
        SiteMonitorCacheData smcdata = getValidationData();
        smcdata.connectTimeoutMillis = i_newConnectTimeoutMillis;
        // The mutated record is put back under the same key, so the cache holds the new value for
        // later readers.
        _siteMonitorCache.put(SITEMONITOR_DATA_CACHEKEY, smcdata);
    }

    /**
     * {@inheritDoc}
    **/
    public double getReadTimeoutSeconds() {
        // Same conversion as getConnectTimeoutSeconds, applied to the read timeout (12000 by
        // default, so 12.0).
        return getValidationData().readTimeoutMillis / MILLIS_PER_SECOND;
    }

    /**
     * {@inheritDoc}
    **/
    public void setReadTimeoutSeconds(final double d_newReadTimeoutSeconds) {
        // Same rounding rules as setConnectTimeoutSeconds: negative becomes -1, and a positive
        // value that rounds to 0 becomes 1 ms.
        int i_newReadTimeoutMillis =
            (d_newReadTimeoutSeconds >= 0)
            ? (int)Math.round(MILLIS_PER_SECOND * d_newReadTimeoutSeconds)
            : -1;
        if (i_newReadTimeoutMillis == 0 && d_newReadTimeoutSeconds > 0) {
            i_newReadTimeoutMillis = 1;
        }
        
        SiteMonitorCacheData smcdata = getValidationData();
        smcdata.readTimeoutMillis = i_newReadTimeoutMillis;
        _siteMonitorCache.put(SITEMONITOR_DATA_CACHEKEY, smcdata);
    }

    /**
     * {@inheritDoc}
    **/
    public int getPingIntervalSeconds() {
        // Read from the shared cache, so it reflects a value set through any monitor that shares
        // that cache.
        return getValidationData().pingInterval;
    }

    /**
     * {@inheritDoc}
    **/
    public void setPingIntervalSeconds(final int i_newPingIntervalSeconds) {
        // The interval is stored in the shared record first. performPingsAndUpdate re-reads that
        // record after each round, so the cached value also governs later scheduling.
        SiteMonitorCacheData smcdata = getValidationData();
        smcdata.pingInterval = i_newPingIntervalSeconds;
        _siteMonitorCache.put(SITEMONITOR_DATA_CACHEKEY, smcdata);
        
        // Applies the new interval to this instance's timer at once, instead of waiting for the
        // next round to reschedule it.
        this.pingAllSitesTask.setTaskIntervalSeconds(i_newPingIntervalSeconds);
    }

    /**
     * {@inheritDoc}
    **/
    public String getLoggerName() {
        return logger.getName();
    }

    /**
     * {@inheritDoc}
    **/
    public String getLoggerLevel() {
        return Log4jUtilities.getLevelAsString(logger);
    }

    /**
     * {@inheritDoc}
    **/
    public void setLoggerLevel(final String s_loggerLevel) {
        Log4jUtilities.setLoggerLevel(logger, s_loggerLevel);
    }

    /**
     * {@inheritDoc}
    **/
    public String getSiteStatus(final String s_url)
        throws Exception
    {
        // Returns the last status string recorded for the exact URL given (stored without a
        // trailing slash). It returns null when the status map is not yet in the cache or the URL
        // has no entry.
        final Map <String, SiteStatusData> urlToSiteStatusMap =
                                                            getUrlToSiteStatusMap();
        final SiteStatusData siteStatusData;
        if (urlToSiteStatusMap == null) {
            siteStatusData = null;
        }
        else {
            // The status map is a HashMap shared with pinger threads, so every read and write of
            // it happens while holding its monitor.
            synchronized (urlToSiteStatusMap) {
                siteStatusData = urlToSiteStatusMap.get(s_url);
            }
        }
        return siteStatusData != null ? siteStatusData.lastStatus : null;
    }
    
    /**
     * {@inheritDoc}
    **/
    public CompositeData getSiteStatusInfo()
                                             throws Exception
    {
        // Builds a snapshot of every initialised site entry: all site names, the names of sites
        // whose last status is not "OK", and a table with one row per URL. It returns null if no
        // status map is cached yet.
        final Map <String, SiteStatusData> urlToSiteStatusMap =
                                                            getUrlToSiteStatusMap();
        if (urlToSiteStatusMap == null) {
            return null;
        }
        final Collection<SiteStatusData> siteStatusDatas;
        // The values are copied under the map lock and then processed outside it. This keeps the
        // map lock short while each entry is locked separately below.
        synchronized (urlToSiteStatusMap) {
            siteStatusDatas =
                new ArrayList<SiteStatusData>(urlToSiteStatusMap.values());
        }
        final int i_nSites = siteStatusDatas.size();
        final HashSet <String> overallSiteNames =
                MBeanUtilities.newHashSet(i_nSites, 0.75f);
        final HashSet <String> unreachableSitesNames =
                MBeanUtilities.newHashSet(i_nSites, 0.75f);
        final TabularData siteStatusTableData =
                                MBeanUtilities.newTabularDataSupport(
                                                    siteStatusTableDataType,
                                                    i_nSites,
                                                    0.75f);
        CompositeData siteStatusCompData;
        for (final SiteStatusData siteStatusData : siteStatusDatas) {
            // Each entry is locked while it is read, because pingUpdateStatsAndNotify updates its
            // fields under the same monitor.
            synchronized (siteStatusData) {
                // An entry with no lastStatus has not finished a ping yet, so it gives no row and
                // no names.
                if (!siteStatusData.isInited()) {
                    continue;
                }
                siteStatusCompData = siteStatusData.toCompositeData();
                // toCompositeData returns null when the site lookup fails or the open data cannot
                // be built. Such a site is left out of the table but still counted in the name
                // sets below.
                if (siteStatusCompData != null) {
                    siteStatusTableData.put(siteStatusCompData);
                }
                // The name sets are unions. A name attached to two URLs appears once, and it
                // counts as unreachable if any of its URLs is not "OK".
                overallSiteNames.addAll(siteStatusData.siteNames);
                if (!siteStatusData.siteIsOkay()) {
                    unreachableSitesNames.addAll(siteStatusData.siteNames);
                }
            }
        }
        final String [] overallSiteNameArray =
                                overallSiteNames.toArray(
                                        new String [overallSiteNames.size()]);
        final String [] unreachableSitesNameArray =
                                unreachableSitesNames.toArray(
                                        new String [unreachableSitesNames.size()]);
        // The value order must match overallSiteCompDataFieldNames: all names, unreachable names,
        // then the table.
        return new CompositeDataSupport(overallSiteCompDataType,
                                        overallSiteCompDataFieldNames,
                                        new Object[] {
                                            overallSiteNameArray,
                                            unreachableSitesNameArray,
                                            siteStatusTableData });
    }
    
    @Override
    protected void onStart() {
        // Starts the periodic ping task after the parent start logic. It then records this object
        // as the instance returned by getInstance.
        super.onStart();
        this.pingAllSitesTask.start();
        instance = this;
    }

    @Override
    protected void onStop() {
        // The task is stopped first so that no new round begins. Then the pooled pinger executor,
        // if one is parked in the field, is shut down under the same lock that pingAllSites uses
        // to hand it back.
        this.pingAllSitesTask.stop();
        super.onStop();
        synchronized (this) {
            if (this.executor != null) {
                this.executor.shutdown();
                this.executor = null;
            }
        }
    }
    
    /**
     * Returns null until newSiteMonitor or onStart has set the instance.
     */
    public static SiteMonitor getInstance()
    {
        return instance;
    }
    
    public Timestamp getLastResetTime()
    {
        // The time of the last resetStatistics call, or the creation time of the cached settings
        // record if no reset has happened yet.
        return getValidationData().lastResetTime;
    }
    
    /**
     * Zeroes the counters of every tracked URL and stamps a new reset time. It runs only if it can
     * take the cache lock, and it returns silently if the status map is absent or the lock is
     * held.
     */
    public void resetStatistics()
    {
        final Map <String, SiteStatusData> urlToSiteStatusMap =
            getUrlToSiteStatusMap();
    
        if(urlToSiteStatusMap != null)
        {
            // A fresh lock held by a ping round or another reset makes this call a no-op instead
            // of a wait.
            if(isLocked()) return;
        
            Long lock_timestamp = new Long(System.currentTimeMillis());
        
            // The lock is taken by writing the current time and reading it back. If another
            // writer's timestamp replaced this one in between, the values differ and this call
            // backs off without touching the statistics.
            _siteMonitorCache.put(SITEMONITOR_LOCK_CACHEKEY, lock_timestamp);
            if (!lock_timestamp.equals((Long)_siteMonitorCache.get(SITEMONITOR_LOCK_CACHEKEY)))
            {
                return;
            }

            // Clear all statistics: 
            try
            {
                Timestamp resetTime = new Timestamp(System.currentTimeMillis());
            
                final Collection<SiteStatusData> siteStatusDatas;
                synchronized (urlToSiteStatusMap) {
                    siteStatusDatas =
                        new ArrayList<SiteStatusData>(urlToSiteStatusMap.values());
                }
        
                for (final SiteStatusData siteStatusData : siteStatusDatas) {
                    // Each entry's reset is a synchronized method, so it cannot interleave with a
                    // stats update from a pinger on the same entry.
                    siteStatusData.resetStatistics();
                }
                
                SiteMonitorCacheData smcdata = getValidationData();
                synchronized(smcdata)
                {
                    smcdata.lastResetTime = resetTime;
                    _siteMonitorCache.put(SITEMONITOR_DATA_CACHEKEY, smcdata);
                }
                
                synchronized(urlToSiteStatusMap)
                {
                    // Puts the map back under the status key, so the cache holds the zeroed
                    // counters.
                    _siteMonitorCache.put(SITEMONITOR_STATUS_CACHEKEY, urlToSiteStatusMap);
                }
            }
            finally 
            {
                // Released in finally, so an exception during the reset still frees the lock and
                // does not leave it held for the five-minute stale period.
                _siteMonitorCache.remove(SITEMONITOR_LOCK_CACHEKEY);
            }
        }
    }


    // =========================================================
    // Other private stuff
    // =========================================================

    private static final ThreadFactory PINGER_THREAD_FACTORY =
                                    new NamedThreadFactory(
                                            SiteMonitor.class.getName() + ".pinger",
                                            true);

    /**
     * Upper bound on pinger threads when a round falls behind; see the scaling steps in
     * pingAllSites.
     */
    private static final int MAX_PING_THREADS = 4;
    /**
     * Path segment used when the wt.servlet.forwardTag property cannot be read or is not set; it
     * prefixes the dynamic test page path in ping.
     */
    private static final String DEFAULT_FORWARD_TAG = "/forward";
    
    /**
     * Fetches the status map from the cache. If it is missing, this method waits out any lock once
     * and tries again. A null result is logged and returned to the caller, which treats it as no
     * data.
     */
    private Map<String, SiteStatusData> getUrlToSiteStatusMap()
    {
        Map<String, SiteStatusData> urlToSiteStatusMap = 
            (Map<String, SiteStatusData>)_siteMonitorCache.get(SITEMONITOR_STATUS_CACHEKEY);
        if(urlToSiteStatusMap == null)
        {
            // A ping round may be writing the map when the first read happens. Waiting here gives
            // that round up to pingWaitCount seconds to finish before the second read.
            isLockedWait();
            
            urlToSiteStatusMap = (Map<String, SiteStatusData>)_siteMonitorCache.get(SITEMONITOR_STATUS_CACHEKEY);
            if(urlToSiteStatusMap == null)
            {
                logger.error(new StringBuilder("getUrlToSiteStatusMap : ")
                                   .append("could not get site status. OK if less ")
                                   .append("2 ping intervals from startup - startup delay").toString());
            }
        }
        return urlToSiteStatusMap;
    }
    
    /**
     * Polls the lock once per second, at most pingWaitCount times, and stops early once it is
     * free. It returns whether the lock is still held at the end; for example, a count of 10
     * bounds the wait at about ten seconds.
     */
    private boolean isLockedWait()
    {
        for (int i = 0; i < pingWaitCount; i++) {
            if (!isLocked()) {
                break;
            }
            try
            {
                Thread.sleep(1000L); // wait for 1000ms * pingWaitCount max...
            }
            catch (Exception e)
            {
                // An interrupted sleep is only logged, and the loop goes on polling.
                logger.warn(new StringBuilder("SiteMonitor:waitForLock ").append(e).toString());
            }
        }
        return isLocked();
    }
    
    /**
     * A lock counts as held only while its timestamp is younger than lockStaleTime. For example, a
     * lock written at time T is ignored from T + 300000 ms onward, so a holder that died cannot
     * block pings forever.
     */
    private static boolean isLocked()
    {
        boolean lockret = false;
		Long lock_timestamp = (Long)_siteMonitorCache.get(SITEMONITOR_LOCK_CACHEKEY);
		if ((lock_timestamp != null) && ((System.currentTimeMillis() - lock_timestamp) < lockStaleTime)) {
			lockret = true;
		}
		return lockret;
    }
    
    /**
     * Due when more than pingInterval seconds have passed since the last recorded round. For
     * example, with 300 the gap must exceed 300000 ms. Because lastPingTimeMillis lives in the
     * shared cache, a round run by any monitor sharing that cache delays this one.
     */
    private boolean isReadyForPings()
        throws Exception
    {
        boolean readyForPings = false;
        SiteMonitorCacheData smcdata = getValidationData();
        
        synchronized(smcdata)
        {
		    // The record is locked because pingAllSites updates lastPingTimeMillis under the same
		    // monitor.
		    if ((System.currentTimeMillis() - smcdata.lastPingTimeMillis) > (1000 * smcdata.pingInterval))
		    {
                readyForPings = true;
            }
        }
        return readyForPings;        
    }

    /**
     * One timer tick. If pinging is enabled, a round is due and the lock is free, this method
     * takes the lock, pings all sites and releases the lock. It then reschedules the timer from
     * the cached interval.
     */
    private void performPingsAndUpdate()
        throws Exception
    {
	    if (this.shouldPerformPingsForMS)
	    {   
            // Checks readiness before the lock so an idle tick never writes to the cache. Both
            // checks are repeated on every tick.
            if (this.isReadyForPings() && !isLocked())
            {
                Long lock_timestamp = new Long(System.currentTimeMillis());
                _siteMonitorCache.put(SITEMONITOR_LOCK_CACHEKEY, lock_timestamp);
                // Same write-then-read-back lock as resetStatistics. Only the caller whose
                // timestamp survives goes on to ping.
                if (lock_timestamp.equals((Long)_siteMonitorCache.get(SITEMONITOR_LOCK_CACHEKEY)))
                {
     		        try
                    {
                        pingAllSites();
                    }
                    finally
                    {
                        // Removed in finally, so a failing round does not hold the lock until it
                        // goes stale.
                        _siteMonitorCache.remove(SITEMONITOR_LOCK_CACHEKEY);
                    }
                }
            }

            // Runs whether or not a round happened, so an interval changed in the cache by another
            // monitor is picked up on the next tick of this one.
            SiteMonitorCacheData smcdata = getValidationData();
            int i_newPingIntervalSeconds = smcdata.pingInterval;
            
            // ----------------------------------------------------
			// set next ping interval and execution delay..
			// ----------------------------------------------------
            
            this.pingAllSitesTask.setFirstExecutionDelaySeconds(0);
            this.pingAllSitesTask.setTaskIntervalSeconds(i_newPingIntervalSeconds);
	    }
    }

    /**
     * Code base for all site pings
    **/
    private void pingAllSites()
        throws Exception
    {
        // The current site list is grouped by URL. It is fetched fresh each round, so sites added
        // or removed since the last round are picked up.
        final Map <String, Set<String>> s_to_Set_sitesMap = getURLStringToSiteNamesMap();
        final int i_nSites = s_to_Set_sitesMap.size();
        
        // Starts a new empty map when the cache holds none yet, as on the first round after
        // startup.
        Map <String, SiteStatusData> urlToSiteStatusMap = 
                        (Map<String, SiteStatusData>)_siteMonitorCache.get(SITEMONITOR_STATUS_CACHEKEY);
        if(urlToSiteStatusMap == null)
        {
            urlToSiteStatusMap = new HashMap<String, SiteStatusData>();
        }
        
        final Set<String> urlSet = s_to_Set_sitesMap.keySet();
        synchronized (urlToSiteStatusMap) {
            // Drops entries for URLs that no longer belong to any site, so removed sites vanish
            // from the status table.
            urlToSiteStatusMap.keySet().retainAll(urlSet);
        }
        // With two or more URLs the pings run on an executor and the caller waits on a latch. With
        // zero or one URL they run inline on this thread.
        if (i_nSites > 1) {
            // Serialises pooled rounds within this instance, so only one round uses the executor
            // at a time.
            synchronized (this.pingAllSitesLock) {
                ThreadPoolExecutor tpExecutor;
                // The parked executor is taken out of the field, or a new single-thread one is
                // made if none is parked. While a round holds it, onStop cannot shut it down
                // underneath the pings.
                synchronized (this) {
                    tpExecutor = this.executor;
                    if (tpExecutor == null) {
                        tpExecutor =
                            new ThreadPoolExecutor(
                                        1,
                                        1,
                                        0L,
                                        TimeUnit.SECONDS,
                                        new LinkedBlockingQueue<Runnable>(),
                                        PINGER_THREAD_FACTORY);
                    }
                    else {
                        this.executor = null;
                    }
                }
                try {
                    // One count per URL. Each Pinger counts down in a finally block, so the latch
                    // reaches zero even when a ping throws.
                    final CountDownLatch countDownLatch = new CountDownLatch(i_nSites);
                    Pinger pinger;
                    for (final Map.Entry <String, Set<String>> entry :
                                                s_to_Set_sitesMap.entrySet()) {
                        final String s_siteURL = entry.getKey();
                        pinger =
                            new Pinger(s_siteURL,
                                       entry.getValue(),
                                       countDownLatch,
                                       urlToSiteStatusMap);
                        // The tasks are queued behind one worker thread at first. Extra threads
                        // are added below only if pings lag.
                        tpExecutor.submit(pinger, null);
                    }
                    // Thread scaling. After 750 ms with more than one ping left, the pool grows to
                    // 2. After another 750 ms with more than two left, it grows to the remaining
                    // count capped at MAX_PING_THREADS. For example, 10 URLs with 7 left gives 4
                    // threads, and 3 left gives 3 threads.
                    if (!countDownLatch.await(750L, TimeUnit.MILLISECONDS)) {
                        if (countDownLatch.getCount() > 1) {
                            // The maximum is raised before the core size because
                            // ThreadPoolExecutor rejects a core size above the maximum.
                            tpExecutor.setMaximumPoolSize(2);
                            tpExecutor.setCorePoolSize(2);
                            if (!countDownLatch.await(750L, TimeUnit.MILLISECONDS)) {
                                final long l_remaining =
                                                    countDownLatch.getCount();
                                if (l_remaining > 2) {
                                    final int i_nThreads =
                                        l_remaining < MAX_PING_THREADS
                                        ? (int)l_remaining
                                        : MAX_PING_THREADS;
                                    tpExecutor.setMaximumPoolSize(i_nThreads);
                                    tpExecutor.setCorePoolSize(i_nThreads);
                                }
                                // Once scaling is done, the round waits without a limit for every
                                // ping. The connect and read timeouts bound each HTTP request.
                                countDownLatch.await();
                            }
                        }
                        else {
                            // With only one ping left after the first 750 ms, extra threads would
                            // not help, so the round simply waits.
                            countDownLatch.await();
                        }
                    }
                }
                finally {
                    // Shrinks back to one thread. The core size is lowered before the maximum, the
                    // reverse of growing, again to keep the core size at or below the maximum.
                    tpExecutor.setCorePoolSize(1);
                    tpExecutor.setMaximumPoolSize(1);
                    synchronized (this) {
                        // The executor is parked again only when no other executor has been parked
                        // and the MBean is still started. Otherwise it is shut down, so a stopped
                        // monitor does not keep a pooled thread.
                        if (this.executor == null && this.isStarted()) {
                            this.executor = tpExecutor;
                        }
                        else {
                            tpExecutor.shutdown();
                        }
                    }
                }
            }
        }
        else {
            // The inline path, used for zero or one URL. Exceptions from pingUpdateStatsAndNotify
            // are not caught here and propagate to performPingsAndUpdate.
            String s_siteURL;
            Set<String> sitesSet;
            for (final Map.Entry <String, Set<String>> entry :
                                        s_to_Set_sitesMap.entrySet()) {
                s_siteURL = entry.getKey();
                sitesSet = entry.getValue();
                pingUpdateStatsAndNotify(s_siteURL, sitesSet, urlToSiteStatusMap);
            }
        }
        // Puts the map back under the status key, so the cache holds this round's results.
        synchronized(urlToSiteStatusMap)
        {
            _siteMonitorCache.put(SITEMONITOR_STATUS_CACHEKEY, urlToSiteStatusMap);
        }

        SiteMonitorCacheData smcdata = getValidationData();
        synchronized(smcdata)
        {
		    // Stamped after the round, not at its start. The next round is therefore due
		    // pingInterval seconds after this one finished.
		    smcdata.lastPingTimeMillis = System.currentTimeMillis();
            _siteMonitorCache.put(SITEMONITOR_DATA_CACHEKEY, smcdata);
        }
    }


    /**
     * One queued ping for a URL. It shares the round's latch and status map, and an exception from
     * one site is logged without stopping the others.
     */
    final class Pinger implements Runnable {
        private final String siteURLString;
        private final Set<String> siteNames;
        private final CountDownLatch countDownLatch;
        private final Map <String, SiteStatusData> urlToSiteStatusMap;
        Pinger(final String s_siteURLString,
               final Set<String> siteNames,
               final CountDownLatch countDownLatch,
               final Map <String, SiteStatusData> ref_urlToSiteStatusMap) {
            this.siteURLString = s_siteURLString;
            this.siteNames = siteNames;
            this.countDownLatch = countDownLatch;
            this.urlToSiteStatusMap = ref_urlToSiteStatusMap;
        }
        @Override
        public void run() {
            try {
                pingUpdateStatsAndNotify(this.siteURLString,
                                         this.siteNames,
                                         this.urlToSiteStatusMap);
            }
            catch (final Exception e) {
                issueLogger.error(new StringBuilder("Exception occured ")
                                      .append("while pinging site")
                                      .toString(),
                                  e);
            }
            finally {
                // Counted down in finally, so the waiting round is never left blocked by a failed
                // ping.
                countDownLatch.countDown();
            }
        }
    }

    /**
     * Pings one URL and folds the result into that URL's entry in the status map, creating the
     * entry on first sight. It then sends a notification if the comparison below calls for one. An
     * out-of-order timestamp is logged, and that reading is discarded.
     */
    private void pingUpdateStatsAndNotify(final String s_siteURLString,
                                          final Set<String> siteNames,
                                          final Map <String, SiteStatusData>
                                                        urlToSiteStatusMap)
                                            throws Exception {
        // Get the results of one site ping:
        final SitePingData sitePingData =
                                    ping(s_siteURLString, siteNames);
        final boolean b_siteIsOkay = sitePingData.siteIsOkay();
        // Update the site's data into the tracking map:
        SiteStatusData siteStatusData;
        final boolean b_initial;
        // Lookup and insert happen under one lock on the map. Two pingers therefore cannot both
        // create an entry, although each works on a different URL in a normal round.
        synchronized (urlToSiteStatusMap) {
            siteStatusData = urlToSiteStatusMap.get(s_siteURLString);
            b_initial = siteStatusData == null;
            if (b_initial) {
                siteStatusData = new SiteStatusData(s_siteURLString);
                urlToSiteStatusMap.put(s_siteURLString, siteStatusData);
            }
        }
        final boolean b_notify;
        final CompositeData notifUserData;
        synchronized (siteStatusData) {
            final boolean b_wasOkay;
            if (b_initial) {
                b_wasOkay = false;
                // A new entry has no earlier ping to measure from. It is credited with
                // INITIAL_ASSUMED_METRIC_DURATION_MILLIS (1000 ms) of up or down time, so the
                // first percentage is 100 or 0 rather than 0 divided by 0.
                if (b_siteIsOkay) {
                    siteStatusData.upTimeMillis =
                                         SiteStatusData
                                              .INITIAL_ASSUMED_METRIC_DURATION_MILLIS;
                }
                else {
                    siteStatusData.downTimeMillis =
                                         SiteStatusData
                                              .INITIAL_ASSUMED_METRIC_DURATION_MILLIS;
                }
            }
            else {
                b_wasOkay = !siteStatusData.siteIsOkay();
                // Elapsed time since this entry's previous ping start. Both values are start times
                // taken from System.currentTimeMillis.
                final long l_millisBetweenPings =
                    sitePingData.lastPingTimeMillis
                    - siteStatusData.lastPingTimeMillis;
                // A negative gap can appear if the wall clock stepped back. The reading is logged
                // and the method returns with the entry unchanged, so nPings does not grow and no
                // notification is sent.
                if (l_millisBetweenPings < 0) {
                    issueLogger.warn("pingUpdateStatsAndNotify: "
                                       + "millisBetweenPings found to be "
                                       + "negative.");
                    issueLogger.warn("pingUpdateStatsAndNotify: "
                                     + "pingData.lastPingTimeMillis :"
                                     + sitePingData.lastPingTimeMillis
                                     + " and siteStatusData.lastPingTimeMillis "
                                     + ":"
                                     + siteStatusData.lastPingTimeMillis);
                    issueLogger.warn(
                            "pingUpdateStatsAndNotify: "
                                + "This ping reading will be ignored.");
                    return;
                }
                if (b_siteIsOkay == b_wasOkay) {
                    // When the two flags match, the gap is split between up and down time, with
                    // the odd millisecond going to up time. For example, 301 ms adds 151 to
                    // upTimeMillis and 150 to downTimeMillis.
                    final long l_prevOkTimeFraction = l_millisBetweenPings / 2;
                    siteStatusData.upTimeMillis +=
                                        l_millisBetweenPings - l_prevOkTimeFraction;
                    siteStatusData.downTimeMillis += l_prevOkTimeFraction;
                }
                else if (b_siteIsOkay) {
                    // When the flags differ, the whole gap goes to the side of the current result:
                    // up time if this ping is "OK", otherwise down time.
                    siteStatusData.upTimeMillis += l_millisBetweenPings;
                }
                else {
                    siteStatusData.downTimeMillis += l_millisBetweenPings;
                }
            }
            if (b_siteIsOkay) {
                // Only successful pings add to the response sum and count. The average in
                // toCompositeData therefore ignores the elapsed time recorded for failures.
                siteStatusData.sumOfSuccessfulPingMillis +=
                                               sitePingData.lastResponseTimeMillis;
                ++siteStatusData.nSuccessfulPings;
            }
            // The latest ping's names, status, response time and start time replace the stored
            // ones on every accepted reading.
            siteStatusData.siteNames = sitePingData.siteNames;
            siteStatusData.lastStatus = sitePingData.lastStatus;
            siteStatusData.lastResponseTimeMillis =
                                           sitePingData.lastResponseTimeMillis;
            siteStatusData.lastPingTimeMillis = sitePingData.lastPingTimeMillis;
            ++siteStatusData.nPings;
            b_notify = b_wasOkay == b_siteIsOkay;
            if (b_notify) {
                // The user data is built while the entry is still locked, so it matches the fields
                // just written. The notification itself is sent after the lock is released.
                notifUserData = siteStatusData.toCompositeData();
            }
            else {
                notifUserData = null;
            }
        }

        if (b_notify) {
            sendNotification(s_siteURLString, notifUserData, b_siteIsOkay);
        }
    }
    
    /**
     * Chooses the notification type and message key from b_siteIsOkay. The message is formatted
     * with the URL, and the site's composite data is attached as user data.
     */
    private void sendNotification(final String s_siteURLString,
                                  final CompositeData userData,
                                  final boolean b_siteIsOkay) {
        final Notification notification =
                        new Notification(b_siteIsOkay
                                             ? SITE_RESPONDING_AGAIN_NOTIF_TYPE
                                             : NO_RESPONSE_FROM_SITE_NOTIF_TYPE,
                                         this.getObjectName(),
                                         MBeanUtilities
                                              .getNotificationSequenceNumber(),
                                         MBeanUtilities.
                                                formatMessage(
                                                RESOURCE.getString(
                                                    b_siteIsOkay
                                                    ? "30"
                                                    : "14"),
                                                new Object [] { s_siteURLString }));
        notification.setUserData(userData);
        this.notificationEmitter.sendNotification(notification);
    }
    
    /**
     * Classifies one URL. An offline or read-only site record is reported without network traffic.
     * Otherwise the HTTP ping endpoint is tried, and if it fails, fallback pages are tried to tell
     * which tier is down. The result is a SitePingData stamped with the start time.
     */
    public SitePingData ping(final String s_siteURLString,
                             final Set<String> siteNames)
                                        throws WTException
    {
        // Stays "OK" unless a check below replaces it, and only "OK" counts as a healthy site in
        // siteIsOkay.
        String s_status = "OK";

        final long l_startTimeMillis = System.currentTimeMillis();
        long l_responseTimeMillis = 0L;
        long l_unused_numReads = 0;
        
        // The timeouts are copied once, so every request in this ping uses the same values even if
        // a setter runs meanwhile.
        SiteMonitorCacheData smcdata = getValidationData();

        // Check the network response time and presence:
        final int connectTimeoutMillis = smcdata.connectTimeoutMillis;
        final int readTimeoutMillis = smcdata.readTimeoutMillis;
        try {
            final Site site = InterSvrComHelper.service.getSite(s_siteURLString);
            // A status code of 2 gives "OFFLINE", and a read-only flag gives "READ-ONLY". In both
            // cases no HTTP request is made and the response time stays 0.
            if (2 == site.getStatus()) {
                s_status = "OFFLINE";
            } else if (site.isReadOnly())  {
                s_status = "READ-ONLY";
            } else {
                // A negative result from HTTPUtils.pingMillis is taken as failure. A non-negative
                // one is the response time used at the end of this method.
                long l_responseTimeMillis_urlping =
                    HTTPUtils.pingMillis(
                             getURL(   s_siteURLString
                                     + "/wt.httpgw.HTTPServer/ping"),
                             connectTimeoutMillis,
                             readTimeoutMillis);
                if (l_responseTimeMillis_urlping < 0) {
                    // On failure the response time is the wall time spent so far, so it includes
                    // the timeout that was waited out.
                    l_responseTimeMillis =
                        System.currentTimeMillis() - l_startTimeMillis;
                    
                    String forwardTag;
                    try {
                        WTProperties lProps = WTProperties.getLocalProperties();
                        // The forward tag comes from the local properties, falling back to
                        // DEFAULT_FORWARD_TAG when the property is absent or cannot be read.
                        forwardTag = lProps.getProperty("wt.servlet.forwardTag", DEFAULT_FORWARD_TAG);
                    }
                    catch (java.io.IOException e)
                    {
                        forwardTag = DEFAULT_FORWARD_TAG;
                    }
                        
                    l_responseTimeMillis_urlping =
                        HTTPUtils.pingMillis(
                                 getURL(   s_siteURLString
                                         + forwardTag
                                          + "/wtcore/test/dynAnon.jsp"),
                                 connectTimeoutMillis,
                                 readTimeoutMillis);
                    
                    // If the dynamic test page answers while the ping endpoint did not, the web
                    // tier is up but the back end is not, and the status reports that.
                    if (l_responseTimeMillis_urlping >= 0L) {
                        s_status = "METHOD SERVER NOT RESPONDING";
                    } else {
                        //check for servlets:
                        int i_unused = s_siteURLString.lastIndexOf('/');
                        if (i_unused > 0 &&
                            s_siteURLString.substring(0, i_unused)
                                           .endsWith("/servlet")) {
                            // remove the servlet bit:
                            i_unused -= 8;
    
                            l_responseTimeMillis_urlping =
                                HTTPUtils.pingMillis(
                                getURL(s_siteURLString.substring(0, i_unused)
                                         + "/wtcore/test/staticAnon.html"),
                                connectTimeoutMillis,
                                readTimeoutMillis);
                            //try pinging server for servlets
                            if (l_responseTimeMillis_urlping >= 0L) {
                                s_status = "SERVLET ENGINE NOT RESPONDING";
                            }
                        }
    
                        // Reached when the dynamic page also failed. If no servlet check ran, or
                        // the static page failed too, the site is reported as not responding at
                        // all.
                        if (l_responseTimeMillis_urlping < 0L) {
                            s_status = "SITE NOT RESPONDING";
                        }
                    }
                } else {
                    l_responseTimeMillis = l_responseTimeMillis_urlping;
                }
            }
            // The site names passed in are stored as given, not copied, so the result shares the
            // set built by getURLStringToSiteNamesMap.
            final SitePingData sitePingData = new SitePingData(s_siteURLString);
            sitePingData.siteNames = siteNames;
            sitePingData.lastPingTimeMillis = l_startTimeMillis;
            sitePingData.lastStatus = s_status;
            sitePingData.lastResponseTimeMillis = l_responseTimeMillis;
            // Offline and read-only sites are not logged. Any other result is logged at info when
            // "OK" and at error otherwise, using the toString format of SitePingData.
            if (2 != site.getStatus() && !site.isReadOnly()) {
                if (sitePingData.siteIsOkay()) {
                    logger.info(sitePingData);
                }
                else {
                    logger.error(sitePingData);
                }
            }
            return sitePingData;
        }
        catch (final WTException e) {
            throw e;
        }
    }

    // =======================================================
    // Assorted MBean operations for proxy related activities.
    // =======================================================

    /**
     * {@inheritDoc}
    **/
    public AttributeList getAttributesFromRemoteSite(
                                 final String s_serverURL,
                                 final boolean b_targetServerManager,
                                 final ObjectName objectName,
                                 final String [] attributeNames)
                                               throws Exception {
        // The URL loses one trailing slash before use, because getConnection builds the proxy
        // address from the text before the last '/'.
        return visitRemoteSite(removeTrailingSlash(s_serverURL),
                               b_targetServerManager,
                               new JmxVisitorUtilities.GetAttributesVisitor(objectName,
                                                        attributeNames));
    }

    /**
     * {@inheritDoc}
    **/
    @SuppressWarnings("unchecked")
    public Map <String, Object> getAttributesFromRemoteSites(
                                    final boolean b_targetServerManager,
                                    final ObjectName objectName,
                                    final String [] attributeNames)
                                                  throws Exception {
        // The per-site results come back keyed by site URL from
        // JmxVisitorUtilities.getTaskResults; the cast only restates the declared map type.
        return (Map <String, Object>)
                   visitRemoteSites(b_targetServerManager,
                                    new JmxVisitorUtilities.GetAttributesVisitor(objectName,
                                                             attributeNames));
    }
    
    /**
     * {@inheritDoc}
    **/
    public AttributeList setAttributesInRemoteSite(
                                final String s_serverURL,
                                final boolean b_targetServerManager,
                                final ObjectName objectName,
                                final AttributeList attributes)
                                              throws Exception {
        return visitRemoteSite(removeTrailingSlash(s_serverURL),
                               b_targetServerManager,
                               new JmxVisitorUtilities.SetAttributesVisitor(objectName,
                                                        attributes));
    }

    /**
     * {@inheritDoc}
    **/
    @SuppressWarnings("unchecked")
    public Map <String, Object> setAttributesInRemoteSites(
                                    final boolean b_targetServerManager,
                                    final ObjectName objectName,
                                    final AttributeList attributes)
                                                  throws Exception {
        return (Map <String, Object>)
                  visitRemoteSites(b_targetServerManager,
                                   new JmxVisitorUtilities.SetAttributesVisitor(objectName,
                                                            attributes));
    }

    /**
     * {@inheritDoc}
    **/
    public Object invokeInRemoteSite(final String s_serverURL,
                                     final boolean b_targetServerManager,
                                     final ObjectName objectName,
                                     final String opInvocationName,
                                     final Object [] opInvocationArgs,
                                     final String [] opInvocationSignatures)
                                            throws Exception {
        return visitRemoteSite(removeTrailingSlash(s_serverURL),
                               b_targetServerManager,
                               new JmxVisitorUtilities.InvokeVisitor(objectName,
                                                 opInvocationName,
                                                 opInvocationArgs,
                                                 opInvocationSignatures));
    }

    /**
     * {@inheritDoc}
    **/
    @SuppressWarnings("unchecked")
    public Map <String, Object> invokeInRemoteSites(
                                    final boolean b_targetServerManager,
                                    final ObjectName objectName,
                                    final String opInvocationName,
                                    final Object [] opInvocationArgs,
                                    final String [] opInvocationSignatures)
                                                  throws Exception {
        return (Map <String, Object>)
                   visitRemoteSites(b_targetServerManager,
                                    new JmxVisitorUtilities.InvokeVisitor(objectName,
                                                      opInvocationName,
                                                      opInvocationArgs,
                                                      opInvocationSignatures));
    }

    /**
     * {@inheritDoc}
    **/
    public Object invokeInfoOpInRemoteSite(
                        final String s_serverURL,
                        final boolean b_targetServerManager,
                        final ObjectName objectName,
                        final String opInfoName,
                        final Object [] opInfoArgs,
                        final String [] opInfoSignatures)
                              throws Exception {
        return visitRemoteSite(removeTrailingSlash(s_serverURL),
                               b_targetServerManager,
                               new JmxVisitorUtilities.InvokeInfoOpVisitor(objectName,
                                                       opInfoName,
                                                       opInfoArgs,
                                                       opInfoSignatures));
    }

    /**
     * {@inheritDoc}
    **/
    @SuppressWarnings("unchecked")
    public Map <String, Object> invokeInfoOpInRemoteSites(
                                    final boolean b_targetServerManager,
                                    final ObjectName objectName,
                                    final String opInfoName,
                                    final Object [] opInfoArgs,
                                    final String [] opInfoSignatures)
                                                  throws Exception {
        return (Map <String, Object>)
                   visitRemoteSites(b_targetServerManager,
                                    new JmxVisitorUtilities.InvokeInfoOpVisitor(objectName,
                                                            opInfoName,
                                                            opInfoArgs,
                                                            opInfoSignatures));
    }

    /**
     * Collects the URLs of every site except the local master. URLs are null-filtered and stored
     * without a trailing slash, and a set removes duplicates. The site lookup runs as
     * administrator through WTContextBeanHandler.
     */
    private static Set <String> getRemoteSiteURLStrings()
                                               throws Exception {
        return WTContextBeanHandler.runOperationAsAdmin(
                                       null,
                                       new Callable <Set <String>>() {
                                              public final Set <String> call()
                                                                               throws WTException {
                                                  final Enumeration <Site> sites =
                                                      ((StandardInterSvrComService)
                                                        ManagerServiceFactory.getDefault()
                                                            .getManager(
                                                                StandardInterSvrComService.class))
                                                                .getAllSitesServer();
                                                  final Set <String> siteURLStrings =
                                                      new HashSet <String>();
                                                  Site site;
                                                  String s_siteURLString;
                                                  while(sites.hasMoreElements()) {
                                                      site = (Site)sites.nextElement();
                                                      if(!site.isLocalMaster()) {
                                                          // filter out the local site..
                                                          // then filter out any sites w/o a url..
                                                          s_siteURLString = site.getUrl();
                                                          if (s_siteURLString != null) {
                                                              // and add the url without
                                                              // its trailing slash....
                                                              siteURLStrings.add(
                                                                  removeTrailingSlash(
                                                                      s_siteURLString));
                                                          }
                                                      }
                                                  }
                                                  return siteURLStrings;
                                              }                                               
                                          });
    }

    /**
     * Opens one connection, applies the visitor to it, and always closes the connection afterward.
     * A failure from the visitor is thrown to the caller after the close.
     */
    private static <T> T visitRemoteSite(
                             final String s_siteURLString,
                             final boolean b_targetServerManager,
                             final JmxVisitorUtilities.JmxConnectionVisitor <T> visitor)
                                        throws Exception {
        final JMXConnector jmxConnector =
            getConnection(s_siteURLString, b_targetServerManager);
        try {
            return visitor.visit(jmxConnector.getMBeanServerConnection());
        } finally {
            closeConnection(jmxConnector, s_siteURLString);
        }
    }

    private static JMXConnector getConnection(
                                    final String s_siteURLString,
                                    final boolean b_targetServerManager)
                                                      throws Exception {
        // Determine the URL of the remote site's JMX proxy to which to connect:
        String s_jmxURLString =
                   s_siteURLString.substring(
                                      0,
                                      s_siteURLString.lastIndexOf('/') + 1);
        s_jmxURLString = s_jmxURLString + "InterSiteJmxProxy";
        
        // Determine the JMX URL of the remote server that is to be proxied:
        String remoteServerJmxURLString =
                   (   "service:jmx:"
                     + (b_targetServerManager
                            ? "ptcdsm"
                            : "ptcinprocess")
                     +"://localhost");
        
        // Determine the URL to the proxy:
        s_jmxURLString = s_jmxURLString
                       + "?"
                       + "mk"
                       + "="
                       + "InterSiteJmxProxy"
                       + "&"
                       + "jmxurl"
                       + "="
                       + URLEncoder.encode(remoteServerJmxURLString,
                                           "UTF-8");

        // Sign the overall URL:
        final String origHttpUrlString = s_jmxURLString;
        // Signing runs as administrator, and the whole URL including the query is signed, so the
        // query must be complete before this call.
        s_jmxURLString = WTContextBeanHandler.runOperationAsAdmin(
                                                  null,
                                                  new Callable <String>() {
                            public final String call() 
                                   throws WTException {
                return URLAuthenticator.sign(origHttpUrlString, true);
            }
        });

        // The signed HTTP URL is prefixed with a JMX service scheme, which makes
        // JMXConnectorFactory choose the matching connector provider.
        s_jmxURLString = "service:jmx:ptc" + s_jmxURLString;
        // The environment entry turns off notification fetching on this connector, since these
        // connections only serve one visit.
        final JMXConnector jmxConn =
                JMXConnectorFactory.connect(
                        new JMXServiceURL(s_jmxURLString),
                        Collections.singletonMap(
                                "com.ptc.jmx.client.fetchNotifications",
                                Boolean.valueOf(false)));
        return jmxConn;
    }

    /**
     * Close failures are logged and swallowed, so they do not hide the result or exception of the
     * visit that came before.
     */
    private static void closeConnection(
                                    final JMXConnector jmxConnector,
                                    final String s_siteURLString) {
        try {
            jmxConnector.close();
        } catch (Exception e) {
            issueLogger.error("Could not close JMX connection for "
                              + s_siteURLString,
                              e);
        }
    }

    /**
     * Builds one callable per remote URL and runs them on siteVisitorPool. Sites are contacted in
     * parallel, and each one's result or error is collected under its URL.
     */
    private Map <String, Object> visitRemoteSites(
                                     final boolean b_targetServerManager,
                                     final JmxVisitorUtilities.JmxConnectionVisitor <?> visitor)
                                               throws Exception {
        // Get all site url's (minus local site):
        final Set <String> siteURLStrings = getRemoteSiteURLStrings();
        
        final Collection <RemoteSiteCallable> callableList =
                new ArrayList <RemoteSiteCallable>(siteURLStrings.size());
        for (final String s_siteURLString : siteURLStrings) {
            callableList.add(new RemoteSiteCallable(s_siteURLString,
                                                    b_targetServerManager,
                                                    visitor));
        }
        return JmxVisitorUtilities.getTaskResults(callableList,
                                                  this.siteVisitorPool);
    }

    /**
     * Visits one site for visitRemoteSites. Any failure other than a VirtualMachineError is
     * returned as the result for that URL, so one unreachable site does not fail the whole batch.
     */
    private static final class RemoteSiteCallable
          implements JmxVisitorUtilities.NamedResultCallable <Object> {
        private final String siteUrlString;
        private final boolean targetServerManager;
        private final JmxVisitorUtilities.JmxConnectionVisitor <?> visitor;
        RemoteSiteCallable(final String s_siteUrlString,
                           final boolean b_targetServerManager,
                           final JmxVisitorUtilities.JmxConnectionVisitor visitor) {
            this.siteUrlString = s_siteUrlString;
            this.targetServerManager = b_targetServerManager;
            this.visitor = visitor;
        }
        @Override
        public JmxVisitorUtilities.NamedResult <Object> call() {
            try {
                final JMXConnector jmxConnector =
                    getConnection(this.siteUrlString,
                                  this.targetServerManager);
                try {
                    return new JmxVisitorUtilities.NamedResult <Object>(this.siteUrlString,
                                                    this.visitor.visit(
                                                        jmxConnector.getMBeanServerConnection()));
                } finally {
                    closeConnection(jmxConnector, this.siteUrlString);
                }
            } catch (final Throwable e) {
                // Errors such as OutOfMemoryError are thrown on rather than being reported as an
                // ordinary per-site result.
                if (e instanceof VirtualMachineError) {
                    throw (VirtualMachineError)e;
                }
                return new JmxVisitorUtilities.NamedResult <Object>(this.siteUrlString, e);
            }
        }
    }

    // ====================================================
    // Other private stuff
    // ====================================================

    private static final ThreadFactory VISITOR_THREAD_FACTORY =
                                        new NamedThreadFactory(
                                            SiteMonitor.class.getName() + ".siteVisitor",
                                            true);

    /**
     * Twenty threads for parallel site visits, fed by an unbounded queue. The constructor allows
     * core threads to time out, so after 15 idle seconds the pool holds no threads.
     */
    private final ThreadPoolExecutor siteVisitorPool =
        new ThreadPoolExecutor(
                20,
                20,
                15L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                VISITOR_THREAD_FACTORY);

    private Map <String, Set <String>> getURLStringToSiteNamesMap()
                                                         throws IOException,
                                                                WTException {
        final WTContextBeanHandler handler =
            new WTContextBeanHandler(null);
    
        try {
            // We use this Access Control Bypass only when it is a server side call
            final boolean b_accessEnforced = RemoteMethodServer.ServerFlag;
            boolean b_accessEnforcementException = false;
            Exception accessEnforcementException = null;
    
            // On the server, access control is switched off for the lookup. Elsewhere, the
            // handler's context is authenticated as the administrator name instead.
            if (b_accessEnforced) { 
                b_accessEnforcementException = 
                AccessByPassHelper.startAccessControlBypass();
            } else {
                final GatewayAuthenticator authlocal = new GatewayAuthenticator();
                authlocal.setRemoteUser(getAdminstratorName());
                handler.getWTContextBean().setAuthentication(authlocal);
            }
    
            try {
    
                // Determine all sites:
                final Map <String, Set <String>> siteURLs =
    				new HashMap <String, Set <String>>();
    
                Set <String> siteNames;
    
                // Get all sites:
                Enumeration <?> sites = null;
                WTException e = null;
    
                try {
    
                    sites = ((StandardInterSvrComService)
                              ManagerServiceFactory.getDefault()
                                      .getManager(StandardInterSvrComService.class))
                                                          .getAllSitesServer();
                }
                catch (final WTException wte) {
                    issueLogger.warn("InterSvrComHelper.service.getAllSites()"
                                           + " threw an exception",
                                     wte);
                    e = wte;
                }
                // Take the list apart adding the data to the Map:
                if (sites != null) {
                    Site site;
                    String url;
                    while (sites.hasMoreElements()) {
                        site = (Site) sites.nextElement();
                        url = site.getUrl();
                        if (url != null) {
                            url = removeTrailingSlash(url);
                            siteNames = siteURLs.get(url);
                            if (siteNames == null) {
                                siteNames = MBeanUtilities.newHashSet(2, 0.75f);
                                siteURLs.put(url, siteNames);
                            }
                            siteNames.add(site.getName());
                        }
                    }
                }
                else {
                    // When the site lookup threw, the WTException saved above is rethrown after
                    // the warning was logged.
                    throw e;
                }
                return siteURLs;
            }
            finally {
                // Access control is turned back on only if it was on before the bypass. A caller
                // that already ran without it is left as it was.
                if (b_accessEnforced && b_accessEnforcementException) {
                    AccessByPassHelper.enableAccessControl();
                }
            }
        }
    
        finally {
            // The handler is destroyed in finally, so its context is released whether the lookup
            // succeeds or fails.
            handler.destroy();
        }
    
    }

    /**
     * Falls back to "Administrator" when the property is absent or the properties file cannot be
     * read.
     */
    private String getAdminstratorName()
    {
        try
        {
            return WTProperties.getLocalProperties().getProperty("wt.admin.defaultAdministratorName", "Administrator");
            
        }
        catch (final java.io.IOException ie) { }
        return "Administrator";
    }
    
    //
    // Turns access control off for server side calls and back on again afterwards.
    // 
    private static final class AccessByPassHelper
    {
        /**
         * Returns the flag as it was before the change, so the caller knows whether to turn access
         * control back on. A failure to turn it off is printed and otherwise ignored.
         */
        static boolean startAccessControlBypass()
        {
            final boolean accessEnforced = SessionServerHelper.manager.isAccessEnforced();
            try 
            {
                SessionServerHelper.manager.setAccessEnforced(false);
            } 
            catch (Exception e) 
            {
                e.printStackTrace(System.out);
            }
            return accessEnforced;
        }
        
        /**
         * Always sets enforcement on; callers decide whether that is appropriate.
         */
        static void enableAccessControl()
        {
            SessionServerHelper.manager.setAccessEnforced(true);
        }
    }
    
    /*
     * Ensures that there is no trailing slash at the end of the URL string.
    */   
    private static String removeTrailingSlash(String s_siteURLString) {
        if(s_siteURLString == null) {
            return null;
        }
        
        if (s_siteURLString != null) {
            int i_length = s_siteURLString.length() - 1;
            char lastchar = s_siteURLString.charAt(i_length);
            if (lastchar == '/') {
                s_siteURLString = s_siteURLString.substring(0, i_length);
            }
        }
        return s_siteURLString;
    }

    /**
     * Returns a URL object for a String, or null if it's not a valid URL.
    **/
    private static URL getURL(final String s_urlString) {
        // A malformed or null string yields null instead of an exception, so callers receive
        // either a URL or null.
        if (s_urlString == null) {
            return null;
        }
        URL url;
        try {
            url = new URL(s_urlString);
        }
        catch (final MalformedURLException e) {
            url = null;
        }
        return url;
    }

    // =======================================================
    // SitePingData class.
    // =======================================================

    public static class SitePingData implements Serializable {
        /**
         * One ping outcome. siteNames is shared with the caller's set, and lastStatus stays null
         * until a ping has been recorded.
         */
        final String siteURLString;
        Set<String> siteNames;
        long lastPingTimeMillis;
        String lastStatus;
        long lastResponseTimeMillis;
        SitePingData(final String s_siteURLString) {
            this.siteURLString = s_siteURLString;
        }
        /**
         * Only the exact string "OK" counts as healthy. "READ-ONLY", "OFFLINE" and every failure
         * status count as not okay.
         */
        public boolean siteIsOkay() {
            return "OK".equals(this.lastStatus);
        }
        /**
         * Used by getSiteStatusInfo to skip entries that exist in the map but have no recorded
         * ping yet.
         */
        public boolean isInited() {
            return this.lastStatus != null;
        }
        /**
         * Renders names joined by commas, then URL, status, response time in seconds (1500 ms
         * gives 1.5) and the ping start time with its time zone.
         */
        public String toString() {
            final StringBuilder builder = new StringBuilder("Names=[");
            boolean b_first = true;
            for (final String s_siteName : this.siteNames) {
                if (b_first) {
                    b_first = false;
                }
                else {
                    builder.append(',');
                }
                builder.append(s_siteName);
            }
            builder.append("]")
                   .append(", URL=")
                   .append(this.siteURLString)
                   .append(", Status=")
                   .append(this.lastStatus)
                   .append(", ResponseSeconds=")
                   .append((double)this.lastResponseTimeMillis
                                / (double)MILLIS_PER_SECOND_AS_LONG)
                   .append(", TimeOfPing=")
                   .append(MBeanUtilities.renderAsTimestampPlusTimeZone(
                               new Timestamp(
                                       this.lastPingTimeMillis)));
            return builder.toString();
        }
    }

    // =======================================================
    // Assorted internals.
    // =======================================================

    private static final class SiteStatusData extends SitePingData {
        /**
         * One second of assumed up or down time credited on a URL's first ping, as set in
         * pingUpdateStatsAndNotify.
         */
        static final long INITIAL_ASSUMED_METRIC_DURATION_MILLIS =
                                                   MILLIS_PER_SECOND_AS_LONG;
        /**
         * Running totals since creation or the last reset. They are updated only while holding
         * this object's monitor.
         */
        long upTimeMillis;
        long downTimeMillis;
        long sumOfSuccessfulPingMillis;
        long nSuccessfulPings;
        long nPings;
        SiteStatusData(final String s_siteURLString) {
            super(s_siteURLString);
        }
        /**
         * Returns the composite data for this site's status. The vaults
         * affected by the site are looked up with access control
         * temporarily disabled.
         *
         * @return The composite data for this site's status, or null if it
         *         could not be composed.
        **/
        private synchronized CompositeData toCompositeData() {
            // Builds one table row. While it does, it looks up the vaults tied to this site, with
            // access control temporarily off. If that lookup fails with a WTException, no row is
            // built and null is returned.
            CompositeData result;
            try {
                // Provide an administrative context in which to gather data
                // from this server:
                WTContextBeanHandler handler = new WTContextBeanHandler(null);
                String sAffectedVaults = "";
                // The value returned by the call is taken as the previous enforcement flag and
                // restored in finally. An enforcement that was already off stays off.
                final boolean oldAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    final Site site = InterSvrComHelper.service.getSite(siteURLString);

                    Vector<Vault> localVaults = FvHelper.service.getLocalVaults(site);
                    localVaults.addAll(MasterHelper.service.getRemoteVaults(site));
                    for(Vault vault : localVaults) {
                        // Joins the vault names with commas and no leading separator. For example,
                        // vaults V1 and V2 give "V1,V2".
                        sAffectedVaults = sAffectedVaults.length() == 0 ? sAffectedVaults + vault.getName() : sAffectedVaults + "," + vault.getName();
                    }
                }
                catch (WTException e1) {
                    logger.error("SiteMonitor:toCompositeData::Error occurred while composing site status composite data", e1);
                    return null;
                }
                catch (Exception e2) {
                    // Any other exception is logged, and the row is still built from whatever
                    // vault names were gathered before it.
                    logger.error("SiteMonitor:toCompositeData::Error occurred while composing site status composite data", e2);
                }
                finally {
                    SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
                    handler.destroy();
                }

                // Percentage uptime is 100 × up ÷ (up + down); for example, 9000 up and 1000 down
                // gives 90.0. Average response is the success sum ÷ success count ÷ 1000. With
                // zero successful pings, or right after a reset, these double divisions produce
                // NaN or infinity rather than an exception.
                if (this.siteIsOkay())
                    result = new CompositeDataSupport(
                                siteStatusDataType,
                                siteStatusFieldNames,
                                new Object [] {
                                    this.siteURLString,
                                    this.siteNames
                                        .toArray(new String [this.siteNames.size()]),
                                    new Date(this.lastPingTimeMillis),
                                    this.lastStatus,
                                    (double)this.lastResponseTimeMillis / (double)MILLIS_PER_SECOND_AS_LONG,
                                    100.0d * (double)this.upTimeMillis
                                        / (double)(this.downTimeMillis + this.upTimeMillis),
                                    (double)this.sumOfSuccessfulPingMillis / (double)this.nSuccessfulPings / (double)MILLIS_PER_SECOND_AS_LONG,
                                    this.nPings,
                                    "" }); // no affected vaults for OK sites..
                else {
                    // Sites that are not "OK" get a localized message built from the affected
                    // vault list and the current status. "OK" sites leave that field empty.
                    WTMessage wm = new WTMessage("wt.intersvrcom.intersvrcomResource",
                                                 intersvrcomResource.VAULTS_AFFECTED_BY_STATUS,
                                                 new Object [] {sAffectedVaults, this.lastStatus});

                    result = new CompositeDataSupport(
                                siteStatusDataType,
                                siteStatusFieldNames,
                                new Object [] {
                                    this.siteURLString,
                                    this.siteNames
                                        .toArray(new String [this.siteNames.size()]),
                                    new Date(this.lastPingTimeMillis),
                                    this.lastStatus,
                                    (double)this.lastResponseTimeMillis / (double)MILLIS_PER_SECOND_AS_LONG,
                                    100.0d * (double)this.upTimeMillis
                                        / (double)(this.downTimeMillis + this.upTimeMillis),
                                    (double)this.sumOfSuccessfulPingMillis / (double)this.nSuccessfulPings / (double)MILLIS_PER_SECOND_AS_LONG,
                                    this.nPings,
                                    wm.getLocalizedMessage() });
                }

            }
            catch(final OpenDataException e) {
                // If the values do not fit siteStatusDataType, the method returns null instead of
                // throwing.
                result = null;
            }
            return result;
        }
        
        /**
         * Zeroes only the counters. Names, last status and lastPingTimeMillis are kept, so the
         * next ping measures its gap from the last one.
         */
        private synchronized void resetStatistics() {
            this.upTimeMillis = 0;
            this.downTimeMillis = 0;
            this.sumOfSuccessfulPingMillis = 0;
            this.nSuccessfulPings = 0;
            this.nPings = 0;
            
        }
    }

    /**
     * The field order must match the descriptions below, the open types in the static block, and
     * the value arrays in toCompositeData.
     */
    private static String [] siteStatusFieldNames = new String [] {
                                                        "url",
                                                        "names",
                                                        "lastPing",
                                                        "lastStatus",
                                                        "lastResponseSeconds",
                                                        "percentageUptime",
                                                        "averageResponseSeconds",
                                                        "numberOfPings",
                                                        "vaultsAffected" };

    /**
     * Descriptions in the same order as siteStatusFieldNames, read from the resource bundle.
     */
    private static String [] siteStatusFieldDescrs = new String [] {
                                                        RESOURCE.getString("17"),
                                                        RESOURCE.getString("18"),
                                                        RESOURCE.getString("19"),
                                                        RESOURCE.getString("20"),
                                                        RESOURCE.getString("21"),
                                                        RESOURCE.getString("22"),
                                                        RESOURCE.getString("23"),
                                                        RESOURCE.getString("28"),
                                                        RESOURCE.getString("48") };
    
    /**
     * The types below are filled in by the static block and shared by every table row and
     * snapshot.
     */
    private static CompositeType siteStatusDataType;
    
    private static TabularType siteStatusTableDataType;

    private static String [] overallSiteCompDataFieldNames;
    
    private static String [] overallSiteCompDataFieldDescrs;
    
    private static CompositeType overallSiteCompDataType;

    
    static {
        // Static initializers run in source order, so the name and description arrays declared
        // above already exist when these types are built. Any OpenDataException fails class
        // loading.
        try {
            siteStatusDataType =
                new CompositeType(
                        SiteMonitorMBean.class.getName()
                        + ".siteStatusDataType",
                        RESOURCE.getString("16"),
                        siteStatusFieldNames,
                        siteStatusFieldDescrs,
                        new OpenType [] {
                            SimpleType.STRING,
                            new ArrayType <String> (1, SimpleType.STRING),
                            SimpleType.DATE,
                            SimpleType.STRING,
                            SimpleType.DOUBLE,
                            SimpleType.DOUBLE,
                            SimpleType.DOUBLE,
                            SimpleType.LONG,
                            SimpleType.STRING });
        } catch (final OpenDataException shouldNotHappen) {
            throw new ExceptionInInitializerError(shouldNotHappen);
        }
        try {
            // Rows are indexed by "url". Adding two rows with the same URL would be rejected by
            // TabularDataSupport, which the URL-keyed status map already prevents.
            siteStatusTableDataType =
                new TabularType(
                        SiteMonitorMBean.class.getName()
                            + ".siteStatusTableDataType",
                        RESOURCE.getString("15"),
                        siteStatusDataType,
                        new String [] {"url"});
        } catch (final OpenDataException shouldNotHappen) {
            throw new ExceptionInInitializerError(shouldNotHappen);
        }
        overallSiteCompDataFieldNames = new String [] {
            "siteNames",
            "unreachableSiteNames",
            "siteStatusData" };
        overallSiteCompDataFieldDescrs = new String [] {
            RESOURCE.getString("24"),
            RESOURCE.getString("25"),
            RESOURCE.getString("26")
        };
        try {
            overallSiteCompDataType =
                new CompositeType(
                        SiteMonitorMBean.class.getName()
                        + ".overallSiteCompDataType",
                        RESOURCE.getString("27"),
                        overallSiteCompDataFieldNames,
                        overallSiteCompDataFieldDescrs,
                        new OpenType [] {
                            new ArrayType <String> (1, SimpleType.STRING),
                            new ArrayType <String> (1, SimpleType.STRING),
                            siteStatusTableDataType });
        } catch (final OpenDataException shouldNotHappen) {
            throw new ExceptionInInitializerError(shouldNotHappen);
        }
    }

    /**
     * General messages and per-ping results use this logger. issueLogger, with its ".issues"
     * suffix, carries problems such as failed pings, bad timestamps and close failures, so their
     * levels can be set apart.
     */
    private static final Logger logger =
                                    LogR.getLogger(SiteMonitor.class.getName());

    private static final Logger issueLogger =
                                    LogR.getLogger(SiteMonitor.class.getName() + ".issues");
	/**
	 * Scheduled task to ping all sites.
	**/
	private final PeriodicTaskSupport pingAllSitesTask =
	        new PeriodicTaskSupport(SiteMonitor.class.getName() + ".timer",
	                                true,
	                                300,
	                                0,
	                                true) {
	            // Supplies the runnable that the periodic task executes.
	            protected Runnable createTask() {
	                return new PingAllSitesTask();
	            }
	        };
    
    /**
     * A lock older than this, 300000 ms or five minutes, is treated as abandoned by isLocked.
     */
    private static final long lockStaleTime = 300000L; // 5 mins 
    
    /**
     * Keys within the shared cache: the settings record, the URL-to-status map, and the timestamp
     * lock that pinging and resetting take.
     */
    private final static String SITEMONITOR_DATA_CACHEKEY = "SiteMonitorDataCacheKey";
    private final static String SITEMONITOR_STATUS_CACHEKEY = "SiteMonitorStatusCacheKey";
    private final static String SITEMONITOR_LOCK_CACHEKEY = "SiteMonitorLockCacheKey";

    /**
     * Static and set once by newSiteMonitor. Every cache access in this class goes through it, so
     * none of them may run before that call.
     */
    private static SiteMonitorCache _siteMonitorCache = null;
    
    /**
     * Copied from wt.intersvrcom.sitePing in newSiteMonitor, and read by performPingsAndUpdate on
     * each tick.
     */
    private boolean shouldPerformPingsForMS;
    

    
    /**
     * Stays 0, which means isLockedWait does not wait at all, unless newSiteMonitor has set it
     * from properties.
     */
    private int pingWaitCount;
    
    private final NotificationBroadcasterSupport notificationEmitter =
            new NotificationBroadcasterSupport();
    
    /**
     * Held for the whole pooled phase of pingAllSites, so two rounds on this instance never share
     * the executor.
     */
    private final Object pingAllSitesLock = new Object();

    /**
     * Parked pinger executor between rounds. It is accessed only while holding this object's
     * monitor, and it is cleared when taken or shut down.
     */
    private ThreadPoolExecutor executor;
    
    /**
     * Volatile so that a value written by onStart or newSiteMonitor is visible to getInstance
     * callers on other threads.
     */
    private static volatile SiteMonitor instance;

    
	/**
	 * Constructor.
    **/
	private SiteMonitor()
	    throws NotCompliantMBeanException, WTException {
	    super(SiteMonitorMBean.class);
        // Lets the twenty visitor threads exit when idle, so an unused pool holds no threads.
        this.siteVisitorPool.allowCoreThreadTimeOut(true);
	}

	/**
	 * Task for periodically pinging all sites.
    **/
	private final class PingAllSitesTask implements Runnable {
	    @Override
	    public void run() {
	        try {
                // Blocks until the method server is ready, so early ticks after startup do not
                // ping or query sites too soon.
                MethodServerWaiter.waitUntilReady();
	            performPingsAndUpdate();
	        } catch (final Exception e) {
	            // Failures are logged at warn level and not rethrown, so one bad round does not
	            // end the periodic task.
	            issueLogger.warn("Exception prevented periodic ping", e);
	        }
	    }
	}
    
    /**
     * Serializable settings and schedule record stored in the cache. Defaults are 3000 ms to
     * connect and 12000 ms to read, and pingInterval stays 0 until getValidationData or
     * newSiteMonitor sets it.
     */
    private static final class SiteMonitorCacheData implements Serializable
    {
        long lastPingTimeMillis;
        int pingInterval;
        int connectTimeoutMillis = (int)(3.0d * MILLIS_PER_SECOND);
		int readTimeoutMillis = (int)(12.0d * MILLIS_PER_SECOND);
        Timestamp lastResetTime = new Timestamp(System.currentTimeMillis());
    }

    /**
     * Cache subclass used only to hold this monitor's three entries.
     */
    public static final class SiteMonitorCache extends CacheManager {
        
        public SiteMonitorCache() throws RemoteException
        {
            super();
        }
    }
}
