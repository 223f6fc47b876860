package wt.cache;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

import org.apache.log4j.Logger;

import wt.httpgw.WTContextBeanHandler;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.NonPeriodicTaskSupport;
import wt.log4j.Log4jUtilities;
import wt.log4j.LogR;
import wt.manager.RemoteServerManager;

public class ICacheManagerClassic extends ICacheManager implements ICacheManagerClassicMBean, NotificationEmitter {

	public static final ResourceBundle RESOURCE = ResourceBundle
			.getBundle(icacheResource.class.getName());

	/**
	 * Broadcaster plumbing.
	 */
	private final NotificationBroadcasterSupport notificationEmitter;

	/**
	 * Cache instance.
	 */
	private final ICache iCache;

	/**
	 * Name of this instance.
	 */
	private final String name;

	/**
	 * Abbreviated name (derived from {@link #name}).
	 */
	private final String cname;

	/**
	 * Logger.
	 */
	private final Logger logger;

	private final AgeOutChecker ageOutChecker;

	/**
	 * The interval in milliseconds at which to check the cache.
	 */
	private int thrashingCheckInterval = 60 * 60 * 1000; // 1 hour

	/**
	 * Last time that cache thrashing was checked. To prevent cache thrashing from being checked too
	 * frequently.
	 */
	private long lastThrashingCheck = -1L;

	/**
	 * Number of milliseconds between now and the creation of the oldest item in the cache that
	 * warrant an alert
	 */
	private int thrashingTimeThreshold = 30 * 1000;

	/**
	 * Number of hits per entry in the cache that warrents an alert.
	 */
	private int thrashingHitRatioThreshold = 10;

	private boolean checkThrashing = !RemoteServerManager.ServerFlag;

	/** Whether to check if the cache is oversized */
	private boolean checkOversized = true;

	private int oversizedHitRatioThreshold = 10;

	/** Time in milliseconds that a cache entry should be before warrenting an alert */
	private int oversizedTimeThreshold = 3600 * 1000; // 1 hour

	private int numEntriesAgedOut = 0;
	static private String base = null;

	/**
	 * Allow some extra milliseconds for the JVM to process and execute any pending timer tasks when
	 * computing the re-run delay, otherwise there's a good chance that age-out checks won't run
	 * sufficiently often due to the small margins of timing when checking for aged-out entries. At
	 * any given check there may be entries that need to be aged out, but when scheduling the next
	 * check, expired timer tasks haven't yet been processed. So let the re-run delay include a
	 * small amount of additional time so that when the next check executes, those timer tasks will
	 * have been processed.
	 */
	private static final long EXTRA_DELAY_MILLIS = 90;

	/**
	 * Constructor.
	 * 
	 * @param iCache
	 *            Cache instance
	 * @param name
	 *            Full name of instance (generally os the form "module.configtable")
	 */
	public ICacheManagerClassic(final ICache iCache, final String name)
			throws NotCompliantMBeanException {
		super(ICacheManagerClassicMBean.class);
		if (iCache == null) {
			throw new IllegalArgumentException("ICache reference null");
		}
		this.iCache = iCache;
		this.notificationEmitter = new NotificationBroadcasterSupport();
		this.name = name;
		// Keeps the text after the last dot, so "module.configtable" gives "configtable". A name
		// with no dot is kept whole, because lastIndexOf returns -1.
		this.cname = name.substring(name.lastIndexOf('.') + 1);
		this.ageOutChecker = new AgeOutChecker();
		// The logger must exist before readCacheConfig, which logs through it, including when
		// reading the file fails.
		this.logger = LogR.getLogger("iCache." + name);
		this.iCache.setLogger(logger);
		register();
		readCacheConfig();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The age-out checker only runs between onStart and onStop. It does not start at all while
		// the threshold is 0.
		ageOutChecker.start();
	}

	@Override
	public void onStop() {
		// The checker is stopped before the base class stops, so no age-out task is still
		// scheduled once the manager reports it has stopped.
		ageOutChecker.stop();
		super.onStop();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLoggerName() {
		return logger != null ? logger.getName() : null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLoggerLevel() {
		return Log4jUtilities.getLevelAsString(logger);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setLoggerLevel(final String levelName) {
		Log4jUtilities.setLoggerLevel(logger, levelName);
	}

	@Override
	public double /* Seconds */getAveOverflowAgeThresholdSec() {
		return getThrashingTimeThreshold();
	}

	@Override
	public void setAveOverflowAgeThresholdSec(final double/* Seconds */val) throws Exception {
		// The fraction is dropped, so 2.9 seconds becomes 2 seconds.
		setThrashingTimeThreshold((int) val);
	}

	@Override
	public int getMinMinutesBetweenNotifications() {
		// Reported in minutes, taken from the millisecond interval.
		return getThrashingCheckInterval();
	}

	@Override
	public void setMinMinutesBetweenNotifications(final int intervalInMinutes) {
		setThrashingCheckInterval(intervalInMinutes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getCacheSizeProperty() {
		return "wt.cache.size." + cname;
	}

	/**
	 * how often the overflow condition is checked (in minutes)
	 */
	@Override
	public int getThrashingCheckInterval() {
		// The value is stored in milliseconds and divided down with integer division. The default
		// of 3600000 ms reads back as 60.
		return thrashingCheckInterval / 60000;
	}

	/**
	 * how often the overflow condition is checked (in minutes)
	 * 
	 * @param checkInterval
	 *            how often the overflow condition is being checked (in minutes)
	 */
	@Override
	public void setThrashingCheckInterval(final int checkInterval) {
		// Zero or a negative number is refused, so the throttle between thrashing checks is always
		// at least one minute.
		if (checkInterval <= 0) {
			throw new IllegalArgumentException("check interval must be positive");
		}
		// Minutes are stored as an int in milliseconds, so only intervals up to 35791 minutes fit.
		thrashingCheckInterval = checkInterval * 60000;
	}

	/**
	 * The number of seconds that a cache entry should be older than before we determine that the
	 * cache, as a whole, is too big.
	 */
	@Override
	public int getOversizedTimeThreshold() {
		return oversizedTimeThreshold / 1000;
	}

	/**
	 * The number of seconds that a cache entry should be older than before we determine that the
	 * cache, as a whole, is too big.
	 * 
	 * @param timeThreshold
	 *            The number of seconds that a cache entry should be older than before we determine
	 *            that the cache, as a whole, is too big.
	 */
	@Override
	public void setOversizedTimeThreshold(final int timeThreshold) {
		if (timeThreshold < 0) {
			throw new IllegalArgumentException("time threshold must be non-negative");
		}
		// Seconds are stored as an int in milliseconds, so values up to 2147483 seconds fit.
		oversizedTimeThreshold = timeThreshold * 1000;
	}

	/**
	 * The number of seconds between the creation date of the oldest element in the cache, below
	 * which we consider the ratio between the total number of hits and the oldest item being hit to
	 * be meaningful.
	 * 
	 * @return The number of seconds between the creation date of the oldest element in the cache,
	 *         below which we consider the ratio between the total number of hits and the oldest
	 *         item being hit to be meaningful.
	 */
	@Override
	public int getThrashingTimeThreshold() {
		return thrashingTimeThreshold / 1000;
	}

	/**
	 * The number of seconds between the creation date of the oldest element in the cache, below
	 * which we consider the ratio between the total number of hits and the oldest item being hit to
	 * be meaningful.
	 * 
	 * @param timeThreshold
	 *            The number of seconds between the creation date of the oldest element in the
	 *            cache, below which we consider the ratio between the total number of hits and the
	 *            oldest item being hit to be meaningful.
	 */
	@Override
	public void setThrashingTimeThreshold(final int timeThreshold) {
		if (timeThreshold < 0) {
			throw new IllegalArgumentException("time threshold must be non-negative");
		}
		// Stored in milliseconds, because evaluateOverflow compares it with a difference of
		// millisecond timestamps.
		thrashingTimeThreshold = timeThreshold * 1000;
	}

	/**
	 * The average number of hits per cache entry that needs to have been satisfied by the oldest
	 * element in the cache, above which we determine that the cache could be smaller.
	 */
	@Override
	public int getOversizedHitRatioThreshold() {
		return oversizedHitRatioThreshold;
	}

	/**
	 * The average number of hits per cache entry that needs to have been satisfied by the oldest
	 * element in the cache, above which we determine that the cache could be smaller.
	 * 
	 * @param oversizedHitRatioThreshold
	 *            The average number of hits per cache entry that needs to have been satisfied by
	 *            the oldest element in the cache, above which we determine that the cache could be
	 *            smaller.
	 */
	@Override
	public void setOversizedHitRatioThreshold(final int oversizedHitRatioThreshold) {
		if (oversizedHitRatioThreshold < 0) {
			throw new IllegalArgumentException("hit ratio threshold must be non-negative");
		}
		this.oversizedHitRatioThreshold = oversizedHitRatioThreshold;
	}

	/**
	 * Return the number of hits on the oldest element in the cache, averaged over all the elements
	 * in the cache, above which we consider the oldest element to be one of a number of often-used
	 * elements and that an alert will be generated because the cache is considered too small.
	 * 
	 * @return The number of hits on the oldest element in the cache, averaged over all the elements
	 *         in the cache, above which we consider the oldest element to be one of a number of
	 *         often-used elements and that an alert will be generated because the cache is
	 *         considered too small.
	 */
	@Override
	public int getThrashingHitRatioThreshold() {
		return thrashingHitRatioThreshold;
	}

	/**
	 * Set the number of hits on the oldest element in the cache, averaged over all the elements in
	 * the cache, above which we consider the oldest element to be one of a number of often-used
	 * elements and that an alert will be generated because the cache is considered too small.
	 * 
	 * @param thrashingHitRatioThreshold
	 *            The number of hits on the oldest element in the cache, averaged over all the
	 *            elements in the cache, above which we consider the oldest element to be one of a
	 *            number of often-used elements and that an alert will be generated because the
	 *            cache is considered too small.
	 */
	@Override
	public void setThrashingHitRatioThreshold(final int thrashingHitRatioThreshold) {
		if (thrashingHitRatioThreshold < 0) {
			throw new IllegalArgumentException("hit ratio threshold must be non-negative");
		}
		this.thrashingHitRatioThreshold = thrashingHitRatioThreshold;
	}

	/**
	 * Return whether or not the cache, as a whole, should be checked to see if it is much larger
	 * than necessary to hold the number of element usually in it, in which case a notification
	 * should be sent.
	 * 
	 * @return Whether or not the cache, as a whole, should be checked to see if it is much larger
	 *         than necessary to hold the number of element usually in it, in which case a
	 *         notification should be sent.
	 */
	@Override
	public boolean isCheckOversized() {
		return checkOversized;
	}

	/**
	 * Set whether or not the cache, as a whole, should be checked to see if it is much larger than
	 * necessary to hold the number of element usually in it, in which case a notification should be
	 * sent.
	 * 
	 * @param checkOversized
	 *            Whether or not the cache, as a whole, should be checked to see if it is much
	 *            larger than necessary to hold the number of element usually in it, in which case a
	 *            notification should be sent.
	 */
	@Override
	public void setCheckOversized(final boolean checkOversized) {
		this.checkOversized = checkOversized;
	}

	/**
	 * Return true if this cache manager is to monitor the cache, to see if there are enough
	 * elements that can exist in the cache to prevent "thrashing" within the cache. This is, if the
	 * oldest element in the cache gets hit as often as most other elements in the cache, then
	 * either the cache is not large enough for its task or the cache is too small.
	 * 
	 * @return <code>true</code> if this cache manager is to monitor the cache, to see if there are
	 *         enough elements that can exist in the cache to prevent "thrashing" within the cache
	 */
	@Override
	public boolean isCheckThrashing() {
		return checkThrashing;
	}

	/**
	 * Set if this cache manager is to monitor the cache, to see if there are enough elements that
	 * can exist in the cache to prevent "thrashing" within the cache. This is, if the oldest
	 * element in the cache gets hit as often as most other elements in the cache, then either the
	 * cache is not large enough for its task or the cache is too small.
	 * 
	 * @param checkThrashing
	 *            <code>true</code> if this cache manager is to monitor the cache, to see if there
	 *            are enough elements that can exist in the cache to prevent "thrashing" within the
	 *            cache
	 */
	@Override
	public void setCheckThrashing(final boolean checkThrashing) {
		this.checkThrashing = checkThrashing;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getPercentCacheTooOldLimit() {
		return iCache.getPercentCacheTooOldLimit();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPercentCacheTooOldLimit(final float percentCacheTooOldLimit) {
		if (percentCacheTooOldLimit > 1.0 || percentCacheTooOldLimit < 0F) {
			throw new IllegalArgumentException("value must be between 0,0 and 1.0");
		}
		iCache.setPercentCacheTooOldLimit(percentCacheTooOldLimit);
	}

	/**
	 * @return subsystem and monitors names
	 */
	public String[][] getObjectNameSuffix() {
		return new String[][] { { "wt.subsystem", "Monitors" }, { "wt.monitorType", "Caches" },
				{ "name", name } };
	}

	/**
	 * Get the name of the cache managed by this object. This is the cache's purpose name for
	 * cacheManager and the cacheRegion for jmx version to be used for identifying the cache in JMX
	 * mbean
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	protected ICache getICache() {
		return iCache;
	}

	/**
	 * Clear the cache, removing all entries. This should be done judiciously.
	 */
	@Override
	public void clear() {
		iCache.clear();
	}

	@Override
	public int getAgeOutThreshold() {
		return ageOutChecker.getAgeOutThresholdSeconds();
	}

	@Override
	public void setAgeOutThreshold(final int seconds) {
		ageOutChecker.setAgeOutThresholdSeconds(seconds);
	}

	@Override
	public boolean isCheckAgeOut() {
		// Age-out counts as on exactly when the threshold is positive. There is no separate flag.
		return getAgeOutThreshold() > 0;
	}

	@Override
	public void setCheckAgeOut(final boolean checkAgeOut) {
		// Turning it on when it is already on keeps the threshold the user chose instead of
		// resetting it to one hour.
		if (checkAgeOut == isCheckAgeOut()) {
			return;
		}
		// Turning it on uses 3600 seconds. Turning it off sets 0, which stops the checker task.
		setAgeOutThreshold(checkAgeOut ? (int) TimeUnit.HOURS.toSeconds(1) : 0);
	}

	@Override
	public int getNumEntriesAgedOut() {
		return numEntriesAgedOut;
	}

	@Override
	public void saveCacheConfig() {

		// Only attributes that are both readable and writable are saved, keyed by attribute name.
		// The linked map keeps the MBean's attribute order, so on reading, setAttributes applies
		// them in that same order.
		final Map map = convertAttrsToMap(getReadWriteAttributes());
		XMLEncoder encoder = null;
		try {
			final File f = getFile();
			encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(f)));
			encoder.writeObject(map);
		} catch (final Exception e) {
			logger.error("Error saving cache config", e);
		} finally {
			if (encoder != null) {
				encoder.close();
			}
		}
	}

	private AttributeList getReadWriteAttributes() {
		List<String> attrs = null;
		final MBeanAttributeInfo[] mbeanAttrs = getMBeanInfo().getAttributes();
		attrs = new ArrayList<String>(mbeanAttrs.length);
		for (final MBeanAttributeInfo info : mbeanAttrs) {
			if (info.isReadable() && info.isWritable()) {
				attrs.add(info.getName());
			}
		}
		final String[] names = attrs.toArray(new String[attrs.size()]);
		// Gives null when there are no read-write attributes. That null flows through
		// convertAttrsToMap, so the encoder then writes a null object.
		return names == null || names.length == 0 ? null : getAttributes(names);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> convertAttrsToMap(final AttributeList attrs) {
		if (attrs == null) {
			return null;
		}
		final Map<String, Object> map = MBeanUtilities.newLinkedHashMap(attrs.size(), 0.75f);
		for (final Attribute attr : (Iterable<Attribute>) (Iterable<?>) attrs) {
			map.put(attr.getName(), attr.getValue());
		}
		return map;
	}

	/**
	 * Reads the cache config file, if present, and applies its settings
	 */
	private void readCacheConfig() {
		XMLDecoder decoder = null;
		try {
			final File f = getFile();
			final boolean cfgFileAvailable = configFileAvailable(f);

			if (logger.isDebugEnabled()) {
				logger.debug(">> ICacheManager.readCacheConfig available " + cfgFileAvailable);
			}
			if (cfgFileAvailable) {
				decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(f)));
				final Object firstObj = decoder.readObject();
				// A file that starts with an Integer is in the older positional format: ten values
				// in this fixed order. If a value is missing or has the wrong type, the resulting
				// exception is logged, and the settings already applied stay in effect.
				if (firstObj instanceof Integer) {
					setThrashingCheckInterval(((Integer) firstObj).intValue());
					setThrashingTimeThreshold(((Integer) decoder.readObject()).intValue());
					setThrashingHitRatioThreshold(((Integer) decoder.readObject()).intValue());
					setCheckThrashing(((Boolean) decoder.readObject()).booleanValue());
					setOversizedTimeThreshold(((Integer) decoder.readObject()).intValue());
					setOversizedHitRatioThreshold(((Integer) decoder.readObject()).intValue());
					setPercentCacheTooOldLimit(((Float) decoder.readObject()).floatValue());
					setCheckOversized(((Boolean) decoder.readObject()).booleanValue());
					setCheckAgeOut(((Boolean) decoder.readObject()).booleanValue());
					// This comes after setCheckAgeOut, so the stored threshold overrides the
					// one-hour default that enabling may have set.
					setAgeOutThreshold(((Integer) decoder.readObject()).intValue());
				} else {
					// Anything else is taken to be the attribute map written by saveCacheConfig. A
					// null map becomes a null attribute list.
					@SuppressWarnings("unchecked")
					final Map<String, Object> attrsAsMap = (Map<String, Object>) firstObj;
					final AttributeList attrs = convertMapToAttrs(attrsAsMap);
					setAttributes(attrs);
				}
			}
		} catch (final Exception e) {
			logger.error("Error reading cache config", e);
		} finally {
			if (decoder != null) {
				decoder.close();
			}
		}
	}

	private static AttributeList convertMapToAttrs(final Map<String, Object> map) {
		if (map == null) {
			return null;
		}
		final AttributeList attrs = new AttributeList(map.size());
		for (final Map.Entry<String, Object> entry : map.entrySet()) {
			attrs.add(new Attribute(entry.getKey(), entry.getValue()));
		}
		return attrs;
	}

	private boolean configFileAvailable(final File f) {

		// A missing file, a directory or an unreadable file all mean "no config", so the defaults
		// stay in place.
		if (!f.exists() || !f.isFile() || !f.canRead()) {
			return false;
		}
		return true;
	}

	private File getFile() throws Exception {
		// "module.configtable" becomes "module/configtable" plus "JmxCacheConf.xml", or plus
		// "SMJmxCacheConf.xml" inside the server manager. That way the two processes keep separate
		// settings.
		final String fileName = name.replace('.', '/')
				+ (RemoteServerManager.ServerFlag ? "SMJmxCacheConf.xml" : "JmxCacheConf.xml");
		final String baseURL = getBaseUrl();
		final String fullName = baseURL + fileName;
		final File f = new File(fullName);
		if (logger.isDebugEnabled()) {
			logger.debug(" >> ICacheManager.getFile file (" + fullName + ")");
		}
		return f;
	}

	private String getBaseUrl() {
		// The base directory is computed once and kept in a static field, so it is shared by every
		// instance in this class loader.
		if (base == null) {
			final Class<?> cls = this.getClass();
			final ClassLoader cl = cls.getClassLoader();
			final URL url = cl.getResource("wt.properties");
			final String tmpBase = url.toString();
			// Strip the "file:" prefix and the file name
			final String baseURL = tmpBase.substring(5, tmpBase.lastIndexOf('/') + 1);
			if (logger.isDebugEnabled()) {
				logger.debug("==>> baseURL " + baseURL);
			}
			base = baseURL;
		}
		return base;
	}

	/**
	 * Gets the managed cache name.
	 * 
	 * @see #name
	 */
	public String getCacheName() {
		return cname;
	}

	/**
	 * Sends a notification.
	 * 
	 * @param type
	 *            Notification type.
	 * @param msg
	 *            Notification message.
	 * @param userData
	 *            Notification user data.
	 */
	public void sendNotification(final String type, final String msg, final Object userData) {
		try {
			// Every failure, including building the object name, is logged and not thrown, so a
			// caller's cache operation never fails because of a notification.
			final Notification notif = new Notification(type, getObjectName(),
					MBeanUtilities.getNotificationSequenceNumber(), msg);
			notif.setUserData(userData);
			notificationEmitter.sendNotification(notif);
		} catch (final Exception e) {
			logger.error("Error sending notification", e);
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// NotificationEmitter Interface
	// //////////////////////////////////////////////////////////////////////////

	/**
	 * @see NotificationBroadcasterSupport#getNotificationInfo()
	 */
	@Override
	public MBeanNotificationInfo[] getNotificationInfo() throws IllegalArgumentException {
		return new MBeanNotificationInfo[] {
				new MBeanNotificationInfo(
						new String[] { OVERFLOW_ENTRY_YOUNGER_THAN_THRESHOLD },
						Notification.class.getName(), RESOURCE.getString("10")),
				new MBeanNotificationInfo(
						new String[] { PERCENT_CACHE_OLDER_THAN_THRESHOLD },
						Notification.class.getName(), RESOURCE.getString("11")) };
	}

	/**
	 * @see NotificationBroadcasterSupport#addNotificationListener(NotificationListener,
	 *      NotificationFilter, Object)
	 */
	@Override
	public void addNotificationListener(final NotificationListener notifListener,
			final NotificationFilter notifFilter, final Object handback)
			throws IllegalArgumentException {
		notificationEmitter.addNotificationListener(notifListener, notifFilter, handback);
	}

	/**
	 * @see NotificationBroadcasterSupport#removeNotificationListener(NotificationListener)
	 */
	@Override
	public void removeNotificationListener(final NotificationListener notifListener)
			throws ListenerNotFoundException {
		notificationEmitter.removeNotificationListener(notifListener);
	}

	/**
	 * @see NotificationBroadcasterSupport#removeNotificationListener(NotificationListener,
	 *      NotificationFilter, Object)
	 */
	@Override
	public void removeNotificationListener(final NotificationListener notifListener,
			final NotificationFilter notifFilter, final Object handback)
			throws ListenerNotFoundException {
		notificationEmitter.removeNotificationListener(notifListener, notifFilter, handback);
	}

	/**
	 * Check to see whether or not the cache should be declared as "overflowing".
	 */
	public void evaluateOverflow(final long newestTime, final long newestTimeHitCnt,
			final long oldestTime, final long oldestTimeHitCnt) {
		// The first call always checks, because lastThrashingCheck starts at -1. After that, a
		// check runs at most once per thrashingCheckInterval.
		if (checkThrashing
				&& (System.currentTimeMillis() >= lastThrashingCheck + thrashingCheckInterval || lastThrashingCheck == -1)) {
			// An alert needs both conditions: the newest and oldest entries are at most
			// thrashingTimeThreshold ms apart, and the hits between them number no more than
			// thrashingHitRatioThreshold per entry. For example, with 100 entries and a ratio of
			// 10, that means at most 1000 hits.
			if (newestTime - oldestTime <= thrashingTimeThreshold
					&& newestTimeHitCnt - oldestTimeHitCnt <= (thrashingHitRatioThreshold * iCache
							.size())) {
				// The oldest entry in the cache is being hit overly often, as
				// compared to the number of cache hits, indicating that the
				// cache is not big enough.
				sendNotification(
						OVERFLOW_ENTRY_YOUNGER_THAN_THRESHOLD,
						MBeanUtilities.formatMessage(RESOURCE.getString("6"), new Object[] { cname }),
						MBeanUtilities.formatMessage(RESOURCE.getString("8"),
								new Object[] { new Float((newestTime - oldestTime) / 1000f) }));
			}
			// The timestamp is updated whether or not a notification was sent, so the interval
			// throttles checks, not just alerts.
			this.lastThrashingCheck = System.currentTimeMillis();
		}
	}

	public boolean doOversizedCheck() {
		long rightNow;
		boolean cacheIsTooBig;
		int oldIndex;
		long oldTime;
		long oldTimeHitCnt;
		long totalHits;
		// ////////////// Check to see if the cache is too big...
		cacheIsTooBig = false;
		// An empty cache is never reported as too big, and its arrays are not indexed.
		if (iCache.size() > 0) {
			rightNow = System.currentTimeMillis();
			oldIndex = iCache.oversizedLookAtIndex;
			oldTime = iCache.times[oldIndex];
			oldTimeHitCnt = iCache.getHitCnt(iCache.oversizedLookAtIndex);
			totalHits = iCache.getHits();
			// Both conditions must hold: the entry at oversizedLookAtIndex is at least
			// oversizedTimeThreshold ms old, and the cache has taken at least
			// oversizedHitRatioThreshold hits per entry since it.
			if ((rightNow - oldTime) >= oversizedTimeThreshold
					&& (totalHits - oldTimeHitCnt) >= (oversizedHitRatioThreshold * iCache.size())) {
				// The oldest entry in the cache has not been hit very often - in
				// comparison to the total number of hits, so we declare the cache
				// "too large" and emit an alert.
				cacheIsTooBig = true;
			}
		}
		return cacheIsTooBig;
	}

	@Override
	public void runOversizedCheck() {
		if (doOversizedCheck()) {
			sendNotification(
					PERCENT_CACHE_OLDER_THAN_THRESHOLD,
					MBeanUtilities.formatMessage(RESOURCE.getString("7"), new Object[] { cname }),
					MBeanUtilities
							.formatMessage(RESOURCE.getString("9"), new Object[] {
									new Float(iCache.getPercentCacheTooOldLimit() * 100),
									new Float(oversizedTimeThreshold / 1000f) }));
		}
	}

	private final class AgeOutChecker extends NonPeriodicTaskSupport {

		/**
		 * The age-out threshold in seconds.
		 */
		private volatile int ageOutThresholdSeconds;

		/**
		 * Creates the age-out check <code>{@link Task}</code>.
		 */
		protected Runnable createTask() {
			return new Task();
		}

		/**
		 * @return <code>ageOutThreshold &gt; 0</code>.
		 */
		protected boolean shouldStartTask() {
			return ageOutThresholdSeconds > 0;
		}

		int getAgeOutThresholdSeconds() {
			return ageOutThresholdSeconds;
		}

		synchronized void setAgeOutThresholdSeconds(final int seconds) {
			// Setting the same value does nothing, so a running task is not stopped and restarted.
			if (seconds == ageOutThresholdSeconds) {
				return;
			}
			// The task is stopped before the value changes, so a task already in run sees
			// isCurrentRunnable false and does not schedule itself again with the old value.
			stopTask();
			ageOutThresholdSeconds = seconds;
			startTask();
		}

		/**
		 * Runs a single age-out check and schedules the next one for when the oldest remaining
		 * entry is expected to reach the age-out threshold, but no sooner than 1.5 seconds and no
		 * sooner than a fifth of the threshold.
		 * <p>
		 * <em>Nothing is checked or scheduled while the age-out threshold is not positive</em>.
		 */
		private final class Task implements Runnable {

			@Override
			public void run() {
				final long threshMillis = TimeUnit.SECONDS.toMillis(ageOutThresholdSeconds);
				// A threshold of 0 or less ends the run without scheduling another one. Setting a
				// positive threshold later starts a new task.
				if (threshMillis <= 0) {
					// threshold not set
					return;
				}
				Throwable exc = null;
				final WTContextBeanHandler ctx = new WTContextBeanHandler();
				// Instead of using a MutableLong here, use a long[]
				final long oldestTimeMillis[] = new long[] { 0 };
				try {
					long start;
					int cacheSize;
					if (logger.isInfoEnabled()) {
						start = System.currentTimeMillis();
						cacheSize = iCache.size();
					} else {
						start = 0;
						cacheSize = 0;
					}
					logger.debug("running age-out check");
					final long now = System.currentTimeMillis();
					oldestTimeMillis[0] = now;
					int numRemoved = iCache.runAgeOut(threshMillis, oldestTimeMillis);
					if (logger.isDebugEnabled()) {
						logger.debug("finished running age-out check, aged-out " + numRemoved
								+ " entries");
						logger.debug("age of oldest remaining entry: " + (now - oldestTimeMillis[0])
								+ " ms");
					}
					// This running total is never reset. It counts entries aged out over the whole
					// life of this manager.
					numEntriesAgedOut += numRemoved;
					if (logger.isInfoEnabled()) {
						final long ageOutCheckDuration = System.currentTimeMillis() - start;
						logger.info("age-out check took " + ageOutCheckDuration + " ms for "
								+ cacheSize + " entries");
					}
				} catch (final Throwable t) {
					exc = t;
					// The exception is rethrown after being recorded, so the finally block can
					// pass it to destroy the context. A failed run does not schedule another one.
					throw t;
				} finally {
					ctx.destroy(exc);
				}
				// scheduling next run must be the last statement, no cleanups after
				synchronized (AgeOutChecker.this) {
					// If this task was replaced or stopped while it was running, it must not
					// schedule itself again.
					if (!isCurrentRunnable(this)) {
						return;
					}
					// The threshold is read again because it may have changed during the check.
					final long threshMillis2 = TimeUnit.SECONDS.toMillis(ageOutThresholdSeconds);
					// Allow some extra milliseconds for pending timer tasks to be processed
					// before the next check
					final long rerunDelayMillis = Math.max(100 * 15, Math.max(threshMillis2
							- (System.currentTimeMillis() - oldestTimeMillis[0]) + EXTRA_DELAY_MILLIS,
							threshMillis2 / 5));
					if (logger.isDebugEnabled()) {
						logger.debug("Scheduling next age out check with a delay of "
								+ rerunDelayMillis + " ms");
					}
					scheduleNextRun(this, rerunDelayMillis, TimeUnit.MILLISECONDS);
				}
			}
		}
	}
}
