/*
 * Decides whether a method call should be redirected because this server's old-generation heap
 * usage, as measured after collection, has reached the memory monitor MBean's threshold. The
 * constructor subscribes to MBean server registration events for the monitor's name, so the
 * strategy re-attaches when the monitor is registered and drops its cached reference when it is
 * unregistered. Monitor notifications then refresh the low-memory state, or force a GC so that
 * collection-threshold notifications arrive sooner. shouldRedirect re-reads the state, may force a
 * GC when usage has not changed for a while, and finally applies the per-request redirect limit.
 * The volatile fields hold state shared between notification threads and request threads.
 */
package wt.method;

import java.io.IOException;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.MemoryMonitor;
import wt.jmx.core.mbeans.MemoryMonitorMBean;
import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 * Acts as a listener for notifications from the memory monitor MBean, which are registered in
 * listenToMemoryMonitor.
 */
public final class MemoryUsageRedirectStrategy
implements MethodServerImpl.RedirectStrategy, NotificationListener {
    private static final Logger logger = LogR.getLogger(MemoryUsageRedirectStrategy.class.getName());
    /**
     * Used both to filter registration events and as the target for attaching listeners and
     * reading attributes.
     */
    static final ObjectName memMonitorMBeanName = MBeanRegistry.createObjectName(MemoryMonitor.OBJECT_NAME_POSTFIX);

    /**
     * Read once during class initialisation from the local WTProperties; defaults are 1 redirect
     * and a 30 second GC delay.
     */
    private static final int MAX_REDIRECTS, EXPLICIT_GC_DELAY_SECONDS;
    private static final boolean EXPLICIT_GC_ON_USAGE_THRESHOLDS;
    static {
        try {
            final WTProperties p = WTProperties.getLocalProperties();
            MAX_REDIRECTS = p.getProperty("wt.method.loadbalance.maxRedirects", 1);
            EXPLICIT_GC_DELAY_SECONDS = p.getProperty("wt.method.MemoryUsageRedirectStrategy.explicitGcDelay", 30);
            // An absent property gives null, which is not "false", so explicit GC stays enabled
            // unless the value is exactly "false".
            EXPLICIT_GC_ON_USAGE_THRESHOLDS = !"false".equals(
                    p.getProperty("wt.method.MemoryUsageRedirectStrategy.explicitGcOnUsageThresholds"));
        } catch (final IOException initerr) {
            logger.error("Could not read WTProperties!", initerr);
            // Failing to read the properties fails class initialisation, so the strategy cannot be
            // constructed at all.
            throw new ExceptionInInitializerError(initerr);
        }
    }

    /**
     * A MAX_REDIRECTS of zero or less removes the redirect cap, and a delay of zero or less turns
     * off the stagnation GC in shouldRedirect.
     */
    private static final boolean MAX_REDIRECTS_GT_0 = MAX_REDIRECTS > 0, EXPLICIT_GC_DELAY_GT_0 = EXPLICIT_GC_DELAY_SECONDS > 0;

    /**
     * For example, the default of 30 seconds becomes 30000 ms.
     */
    private static final long EXPLICIT_GC_DELAY_MILLIS = 1000L * EXPLICIT_GC_DELAY_SECONDS;

    /**
     * The delegate listener is added before the isRegistered check, so a monitor registered
     * between the two steps is not missed. If both paths fire, listenToMemoryMonitor removes its
     * earlier subscription first, so no duplicate subscription results.
     */
    public MemoryUsageRedirectStrategy() throws InstanceNotFoundException {
        final MBeanServer mbeanSvr = MBeanRegistry.getMBeanServer();
        mbeanSvr.addNotificationListener(MBeanRegistry.MBEAN_SERVER_DELEGATE_OBJECTNAME,
                new NotificationListener() {
            public final void handleNotification(final Notification notif, final Object handback) {
                switch (notif.getType()) {
                case MBeanServerNotification.REGISTRATION_NOTIFICATION:
                    listenToMemoryMonitor();
                    break;

                case MBeanServerNotification.UNREGISTRATION_NOTIFICATION:
                    // Clearing the cache makes updateInLowMemoryState look the monitor up again,
                    // or read its attributes through the MBean server.
                    memoryMonitor = null;
                    break;
                }
            }
        }, new NotificationFilter() {
            private static final long serialVersionUID = 1L;
            public final boolean isNotificationEnabled(final Notification notif) {
                // Only registration or unregistration events for the memory monitor's own name
                // pass the filter.
                if (!(notif instanceof MBeanServerNotification)) return false;
                final MBeanServerNotification _notif = (MBeanServerNotification)notif;
                return memMonitorMBeanName.equals(_notif.getMBeanName());
            }
        }, null);

        if (mbeanSvr.isRegistered(memMonitorMBeanName)) listenToMemoryMonitor();
    }

    /**
     * Removing before adding keeps at most one subscription however often this runs, and the first
     * call's ListenerNotFoundException is ignored. The state is refreshed even when attaching
     * fails.
     */
    private void listenToMemoryMonitor() {
        final MBeanServer mbeanSvr = MBeanRegistry.getMBeanServer();
        try {
            try {
                mbeanSvr.removeNotificationListener(memMonitorMBeanName, this);
            } catch (final ListenerNotFoundException ignore) {}
            mbeanSvr.addNotificationListener(memMonitorMBeanName, this, null, null);
        } catch (final InstanceNotFoundException infe) {
            logger.error("MemoryMonitorMBean instance not found", infe);
        }
        updateInLowMemoryState();
    }

    /**
     * Monitor notifications arrive here on the MBean server's notification thread.
     */
    public void handleNotification(final Notification notif, final Object handback) {
        final String type = notif.getType();
        if ("java.management.memory.collection.threshold.exceeded".equals(type)) {
            // Zeroing lastCollUsage and stamping the time restarts the stagnation timer that
            // shouldRedirect uses to decide on an explicit GC.
            lastCollUsage = 0;
            lastCollUsageChange = System.currentTimeMillis();
            updateInLowMemoryState();
        } else if (EXPLICIT_GC_ON_USAGE_THRESHOLDS && !inLowMemoryState &&
                ("java.management.memory.threshold.exceeded".equals(type) ||
                 MemoryMonitorMBean.HEAP_PERC_USAGE_TE_INITIAL_NOTIF_TYPE.equals(type))) {
            // Fires only when the strategy is not yet in low-memory state, so a server that is
            // already redirecting does not force a GC on every usage notification.
            logger.info("Usage threshold exceeded; forcing explicit GC to trigger " +
                    "collection usage threshold notification as early as possible");
            System.gc();
        }
    }

    /**
     * The cheap volatile check comes first; the monitor is re-read only when the cached state says
     * memory is low, and redirecting needs both to be true.
     */
    public boolean shouldRedirect(final MethodServer svr, final MethodArgs args) {
        if (!inLowMemoryState || !updateInLowMemoryState()) return false;

        if (EXPLICIT_GC_DELAY_GT_0) {
            final long now = System.currentTimeMillis();

            // Because now is taken before entering the lock, a second caller sees the newer
            // lastCollUsageChange, gets a negative difference, and so does not force another GC.
            synchronized (lock) {
                // For example, with the 30 s default and the last usage change 45 s ago, a GC is
                // forced. The timer is then reset and the state re-checked, and a GC that brings
                // usage below the threshold cancels the redirect.
                if (now - lastCollUsageChange > EXPLICIT_GC_DELAY_MILLIS) {
                   if (logger.isInfoEnabled())
                       logger.info("OldGenPercentCollUsage appears to have remained unchanged for longer than " +
                               EXPLICIT_GC_DELAY_SECONDS + " seconds; attempting explicit GC now");
                    System.gc();
                    lastCollUsageChange = System.currentTimeMillis();

                    // recheck the memory state after the explicit GC
                    if (!updateInLowMemoryState()) return false;
                }
            }
        }

        final int redir = args.redirects;

        // Integer.MAX_VALUE in the request's redirect count marks a request that must never be
        // redirected.
        if (redir == Integer.MAX_VALUE) {
            logger.debug("Redirection of this request is not allowed; will not redirect");
            return false;
        }

        // With MAX_REDIRECTS of 1, a request with count 0 may be redirected and one with count 1
        // may not.
        if (MAX_REDIRECTS_GT_0 && redir >= MAX_REDIRECTS) {
            logger.debug("Request has already been redirected maximum number of times; will not redirect");
            return false;
        }

        return true;
    }

    /**
     * Prefers the cached monitor object and falls back to reading attributes through the MBean
     * server. On any lookup or read error it returns the previous state and leaves the usage
     * tracking unchanged.
     */
    private boolean updateInLowMemoryState() {
        MemoryMonitor monitor = memoryMonitor;
        if (monitor == null)
            memoryMonitor = monitor =
                (MemoryMonitor)SelfAwareMBean.getSelfAwareMBean(memMonitorMBeanName);

        final double threshold, usage;
        if (monitor != null) {
            threshold = monitor.getOldGenPercentCollUsageThreshold();
            usage = monitor.getOldGenPercentCollUsage();
        } else {
            final MBeanServer mbeanSvr = MBeanRegistry.getMBeanServer();
            try {
                threshold = ((Double)mbeanSvr.getAttribute(memMonitorMBeanName,
                        "OldGenPercentCollUsageThreshold")).doubleValue();
                usage = ((Double)mbeanSvr.getAttribute(memMonitorMBeanName,
                        "OldGenPercentCollUsage")).doubleValue();
            } catch (final InstanceNotFoundException infe) {
                logger.warn("MemoryMonitorMBean instance not found", infe);
                return inLowMemoryState;
            } catch (final Exception err) {
                logger.error("Error accessing MemoryMonitorMBean instance", err);
                return inLowMemoryState;
            }
        }

        // The timestamp moves only when the usage value actually differs, which is how stagnation
        // is measured.
        if (usage != lastCollUsage) {
            lastCollUsage = usage;
            lastCollUsageChange = System.currentTimeMillis();
        }

        final boolean wasInLowMemoryState = this.inLowMemoryState;
        final boolean inLowMemoryState;
        // A threshold of zero or less turns off low-memory detection; for example, threshold 90
        // with usage 92 means low memory.
        this.inLowMemoryState = inLowMemoryState = threshold > 0 && usage >= threshold;
        if (inLowMemoryState != wasInLowMemoryState) {
            // Log levels are compared against the effective level, and messages are logged only
            // when the state changes.
            final int levelInt = logger.getEffectiveLevel().toInt();
            if (inLowMemoryState) {
                if (Priority.WARN_INT >= levelInt) logger.warn("Entering low memory state");
            } else {
                if (Priority.INFO_INT >= levelInt) logger.info("Leaving low memory state");
            }
            if(Priority.DEBUG_INT >= levelInt) logger.debug("Threshold=" + threshold +
                    "%; Usage=" + usage + '%');
        }

        return inLowMemoryState;
    }

    /**
     * Guards only the explicit-GC block in shouldRedirect.
     */
    private final Object lock = new Object();
    /**
     * The volatile fields are visible across threads, but they are updated separately and not
     * atomically as a group.
     */
    private volatile MemoryMonitor memoryMonitor;
    private volatile boolean
        inLowMemoryState;
    private volatile double
        lastCollUsage;
    private volatile long
        lastCollUsageChange;
}
