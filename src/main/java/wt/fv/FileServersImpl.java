package wt.fv;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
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
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;

import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.fv.master.MasterHelper;
import wt.httpgw.GatewayAuthenticator;
import wt.httpgw.WTContextBeanHandler;
import wt.intersvrcom.Site;
import wt.intersvrcom.SiteMonitor;
import wt.intersvrcom.StandardInterSvrComService;
import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.PeriodicTaskSupport;
import wt.jmx.core.SelfAwareMBean;
import wt.jmx.core.mbeans.MBeanLoader;
import wt.jmx.core.mbeans.PropertiesMonitor;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.services.ManagerServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionServerHelper;
import wt.session.StandardSessionManager;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class FileServersImpl extends SelfAwareMBean implements
		FileServersMBean, NotificationEmitter,
		MasterReplicaDataBindingController.EventGenerator {

	private static Logger logger = LogR.getLogger(FileServersImpl.class
			.getName());

	protected static final String OBJECT_NAME_POSTFIX[][] = {
			{ "wt.subsystem", "Monitors" },
			{ "wt.monitorType", "File Servers" } };

	private static FileServersImpl instance = null;

	// map to hold mapping between site names and their corresponding
	// site status beans
	protected static volatile Map<String, AbstractSiteStatusImpl> objectNameToBeanMap = new HashMap<String, AbstractSiteStatusImpl>();

	// cache key to store default vault status verification frequency
	private static final String NOTIFY_VAULT_STATUS_FREQUENCY_KEY = "NotifyVaultStatusFrequencyKey";

	// cache key to store default frequency for verifying thresholds for all
	// sites
	private static final String NOTIFY_THRESHOLDS_FREQUENCY_KEY = "NotifyThresholdsFrequencyKey";

	// cache key to store default threshold for free disk space on mounts
	private static final String DISK_SPACE_THRESHOLD_DEFAULT_KEY = "DiskSpaceThreshold_Default_Key";

	// cache key to store site level thresholds (overriding default threshold).
	// This is a Map<String, Float> of site names to thresholds
	private static final String SITE_LEVEL_THRESHOLDS_KEY = "SiteLevelThresholdsKey";

	// cache key to store object containing information related to vault status
	// notification times(last time notification was sent per vault and mapping
	// between vault names and their status)
	private static final String CACHE_DATA_STATUS_KEY = "CacheDataKey";

	// cache key to store in memcahce to ensure only one host in the cluster
	// sends notification for vault status
	private static final String STATUS_DATA_LOCK_KEY = "NotifyStatusLockKey";

	// cache key to store in memcahce to ensure only one host in the cluster
	// sends notification for vault thresholds
	private static final String THRESHOLDS_DATA_LOCK_KEY = "NotifyThresholdsLockKey";

	private static final String THRESHOLDS_DATA_CACHE_KEY = "thresholdsCacheDataKey";

	private static volatile FileServersImplCache _fsiCache;

	private boolean bMasterDataInited = false;
	// map to hold mapping between names of sites and their respective status
	// beans, for easy access to these beans
	protected static HashMap<String, AbstractSiteStatusImpl> hmSiteNameToStatusMap = new HashMap<String, AbstractSiteStatusImpl>();

	private final NotificationBroadcasterSupport notificationEmitter = new NotificationBroadcasterSupport();
	private final MasterReplicaDataBindingController mbeanRegistrationListener = new MasterReplicaDataBindingController();

	protected static HashMap<String, Float> cacheSiteThresholdsUntilSave = new HashMap<String, Float>();

	private static final String NOTIF_TYPES[] = {
			FileServersImpl.FSM_VAULT_STATUS_NOTIF_TYPE,
			FileServersImpl.FSM_VAULT_THRESHOLD_REACHED_NOTIF_TYPE };

	private final MasterReplicaDataBindingController.EventGeneratorSupport eventGenerator = new MasterReplicaDataBindingController.EventGeneratorSupport();

	/**
	 * The check and the assignment are not synchronized, so concurrent first calls could create
	 * more than one instance. When construction fails, both the instance and the cache are reset
	 * so that a later call retries.
	 */
	public static FileServersImpl getInstance() throws WTException {

		if (instance == null) {
			try {
				instance = new FileServersImpl();
				logger.debug("New FileServersMBean instance created.");
				_fsiCache = new FileServersImplCache();
				logger.debug("FileServersImplCache created, started");

			} catch (RemoteException e) {
				logger.error(e.getLocalizedMessage(), e);
				instance = null;
				_fsiCache = null;
				throw new WTException(e);
			} catch (NotCompliantMBeanException e) {
				logger.error(e.getLocalizedMessage(), e);
				instance = null;
				_fsiCache = null;
				throw new WTException(e);
			} catch (WTException e) {
				logger.error(e.getLocalizedMessage(), e);
				instance = null;
				_fsiCache = null;
				throw e;
			}

			// Register the MBeans
			instance.register();
			logger.debug("Instance of FileServersImpl registered with MBeanServer");
		}

		return instance;
	}

	private FileServersImpl() throws NotCompliantMBeanException {
		super(FileServersMBean.class);
	}

	public static final class FileServersImplCache extends CacheManager {
		public FileServersImplCache() throws RemoteException, WTException {
			super();
		}
	}

	@Override
	public synchronized void preDeregister() throws Exception {
		super.preDeregister();

		// The timers are stopped before the child beans are destroyed so that no periodic run
		// touches beans that are being torn down.
		notifyVaultStatus.stop();
		updateSiteVaultsAndNotifyVaultThreshold.stop();
		// deregistering our child node mbeans and the beans themselves
		for (AbstractSiteStatusImpl ssi : objectNameToBeanMap.values()) {
			ssi.deregister();
			ssi.destroy();
			ssi = null;
		}
		// clearing cache
		_fsiCache.put(SITE_LEVEL_THRESHOLDS_KEY, new HashMap<String, Float>());
		objectNameToBeanMap.clear();

		// remove listener
		removeEventListener(listener);
		// Clearing the singleton lets the next getInstance call build and register a new bean.
		instance = null;

	}

	protected static final class EmailNotificationInfo {

		private Object valueObject = null;
		private String message;

		public Object getValueObject() {
			return valueObject;
		}

		public void setValueObject(Object valueObject) {
			this.valueObject = valueObject;
		}

		public String getEmailMessage() {
			return message;
		}

		public void setEmailMessage(String message) {
			this.message = message;
		}

	}

	private final PeriodicTaskSupport notifyVaultStatus = new PeriodicTaskSupport(
			getClass().getName() + ".notifyVaultStatusTimer", true, 30 * 60,
			240, true) {
		protected Runnable createTask() {
			return new NotifyVaultStatusTask();
		}
	};

	/**
	 * Runs the vault status check on each timer tick and logs any failure as a warning, so one
	 * failed run does not stop the timer.
	 */
	private final class NotifyVaultStatusTask implements Runnable { // periodic
																	// job used
																	// to alert
																	// if vault
																	// status
																	// changes.
		@Override
		public void run() {
			try {
				logger.debug("Running NotifyVaultStatusTask:");
				notifyVaultStatus();
			} catch (Exception e) {
				logger.warn(
						"Exception prevented periodic site vault status notification",
						e);
			}
		}
	}

	private final PeriodicTaskSupport updateSiteVaultsAndNotifyVaultThreshold = new PeriodicTaskSupport(
			getClass().getName() + ".updateAndNotifyThresholdTimer", true,
			24 * 60 * 60, 240, true) {
		protected Runnable createTask() {
			return new UpdateSiteVaultsAndNotifyVaultThresholdTask();
		}
	};

	/**
	 * Refreshes the site nodes with threshold checks on each tick and logs any failure.
	 */
	private final class UpdateSiteVaultsAndNotifyVaultThresholdTask implements
			Runnable { // periodic job that updates information about vaults and
						// notifies
						// if mount thresholds breached.

		@Override
		public void run() {
			try {
				logger.debug("Running UpdateSiteVaultsAndNotifyVaultThresholdTask:");
				addOrUpdateSiteNode(true);
			} catch (Exception e) {
				logger.warn(
						"Exception prevented periodic site vault status notification",
						e);
			}
		}

	}

	// data that will be stored in memcache - this data is used for periodic
	// jobs(for vault status notifications)
	private static final class VaultStatusCacheData implements Serializable {

		// mapping of vault names to times when their status was verified
		public Map<String, Long> vaultStatusLastNotificationTime = new HashMap<String, Long>();

		// mapping of vault names to last know status of the vault
		public Map<String, String> vaultNameToStatusMap = new HashMap<String, String>();

	}

	// data object for storing data in cache used for vault threshold
	// notifications
	private static final class VaultThresholdCacheData implements Serializable {

		// mapping of vaults and the time they were last notified
		public Map<String, Long> vaultThresholdNotificationTime = new HashMap<String, Long>();

	}

	@Override
	protected void onStart() {
		super.onStart();

		try {
			// In ultra-light mode no listeners are added and neither periodic task is started.
			if (!StandardInterSvrComService.ULTRA_LIGHT) {
				logger.debug("Registering notification listener for this MBean");
				addEventListener(listener);

				try {

					//
					// Add a listener to the PropertiesMonitorMBean.
					//
					// Create PropertiesMonitorMbean object name.for calling
					// addNotificationListener method on that object
					ObjectName poname = MBeanRegistry.createObjectName(PropertiesMonitor.OBJECT_NAME_POSTFIX);
					logger.debug("Attempting to register listener for PropertiesMonitorMbean");
					MBeanRegistry.getMBeanServer().addNotificationListener(
							poname, mbeanRegistrationListener, null, null);

					// get information about all sites to create site nodes
					addOrUpdateSiteNode(true); // pass true so that thresholds
												// are also checked

					notifyVaultStatus.setFirstExecutionDelaySeconds(0);
					// The first threshold run is delayed by the frequency value in hours, converted
					// here to seconds; the startup call just above has already checked thresholds
					// once.
					updateSiteVaultsAndNotifyVaultThreshold
							.setFirstExecutionDelaySeconds(getFreeSpaceThresholdFrequency_Hrs() * 60 * 60);
				} catch (InstanceNotFoundException e) {
					//
					// MBean not registered yet, listen to the
					// MBeanServerDelegate instead.
					logger.debug("Registering listener to MBeanServerDelegate");
					// If the properties monitor MBean is not yet registered, listening to the
					// server delegate lets the controller pick up its later registration.
					MBeanRegistry
							.getMBeanServer()
							.addNotificationListener(
									MBeanRegistry.MBEAN_SERVER_DELEGATE_OBJECTNAME,
									mbeanRegistrationListener, null, null);
				}

				try {

					//
					// Add a listener to the loader MBean.
					//
					// Create MBeanLoader object name for calling
					// addNotificationListener method on that object
					ObjectName mlo = MBeanRegistry
							.createObjectName(MBeanLoader.OBJECT_NAME_POSTFIX);
					MBeanRegistry.getMBeanServer().addNotificationListener(mlo,
							mbeanRegistrationListener, null, null);
				} catch (InstanceNotFoundException e) {
					// MBean not registered yet, listen to the
					// MBeanServerDelegate instead.
					logger.debug("Registering listener to MBeanServerDelegate");
					MBeanRegistry
							.getMBeanServer()
							.addNotificationListener(
									MBeanRegistry.MBEAN_SERVER_DELEGATE_OBJECTNAME,
									mbeanRegistrationListener, null, null);
				}

				notifyVaultStatus.start();
				updateSiteVaultsAndNotifyVaultThreshold.start();
			}
		} catch (InstanceNotFoundException e) {
			logger.error("An instance of not found!", e);
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// called by the periodic job(NotifyVaultStatusTask) and only sends
	// notifications for vaults whose status has been changed from read-only to
	// read-write or vice versa
	@SuppressWarnings("deprecation")
	public void notifyVaultStatus() throws Exception {

		logger.debug("FileServersImpl::Inside notifyVaultStatus");

		String FIELD_NAMES[] = { "Vault name", "Vault status", "Site name",
				"Site status", "Vault mount" };
		String FIELD_DESCRIPTIONS[] = {
				FileServersImpl.RESOURCE.getString("68"),
				FileServersImpl.RESOURCE.getString("69"),
				FileServersImpl.RESOURCE.getString("70"),
				FileServersImpl.RESOURCE.getString("71"),
				FileServersImpl.RESOURCE.getString("72") };

		final CompositeType vaultStatusCompositeType = new CompositeType(
				FileServersImpl.class.getName() + ".vaultStatusNotification",
				FileServersImpl.RESOURCE.getString("73"), FIELD_NAMES,
				FIELD_DESCRIPTIONS, new OpenType[] { SimpleType.STRING,
						SimpleType.STRING, SimpleType.STRING,
						SimpleType.STRING, SimpleType.STRING });

		Object messageBody = null;

		List<EmailNotificationInfo> emailQueue = new ArrayList<EmailNotificationInfo>();
		boolean pushed = false;
		MethodContext context = MethodContext.getContext(Thread
				.currentThread());
		StandardSessionManager mgr = MasterReplicaDataBindingController.getSessionManager();

		// A method context is created only when the thread has none, and only that created context
		// is unregistered in finally.
		if (context == null) {
			pushed = true;
			context = new MethodContext(null, null);
		}
		if (context.getSessionContext() == null) {
			context.setSessionContext(new SessionContext());
		}

		// run as Administrator without access enforcement
		mgr.setAdministrator();
		mgr.setAccessEnforced(false);

		try {

			Enumeration<Site> sites = getAllSites();
			logger.debug("Got all sites.");

			Vector<Vault> vaults = null;
			Vault vault = null;
			String siteStatus = "";
			String vaultStatus = "";
			Site site = null;
			Map<String, String> hmVaultnameToStatus = new HashMap<String, String>();
			logger.debug("Iterating through all sites");
			while (sites.hasMoreElements()) { // iterate through all the sites
				site = (Site) sites.nextElement();
				siteStatus = "";
				siteStatus = SiteMonitor.getInstance().getSiteStatus(
						site.getUrl());

				// only notify if site is online
				if (siteStatus.length() > 0) {
					logger.debug("Got site: " + site.getName());
					vaults = FvHelper.service.getLocalVaults(site);
					logger.debug("Got all local vaults for site: "
							+ site.getName());

					// getting list of all vaults on remote
					vaults.addAll(MasterHelper.service.getRemoteVaults(site));
					logger.debug("Got all remote vaults for site: "
							+ site.getName());

					// important to get updated data stored in cache when this
					// method is executed, which should happen when periodic
					// job is run
					VaultStatusCacheData cacheData = (VaultStatusCacheData) _fsiCache
							.get(FileServersImpl.CACHE_DATA_STATUS_KEY);

					logger.debug("Iterating through all vaults now...");
					for (Vault v : vaults) {
						logger.debug("Got vault:" + v.getName());
						vault = v;
						if (vault.isReadOnly()) { // vault is currently
													// read-only
							logger.debug("Vault " + vault.getName()
									+ " is Read-Only");
							vaultStatus = "Read-Only";
							hmVaultnameToStatus.put(vault.getName(),
									vaultStatus);

							// With no cached data, or no entry for this vault, the previous status
							// is taken as Read-Write. A vault that is read-only on the first run
							// is therefore notified once.
							String prevVaultStatus = (cacheData != null) ? cacheData.vaultNameToStatusMap
									.get(vault.getName()) : "Read-Write";
							prevVaultStatus = (prevVaultStatus != null) ? prevVaultStatus
									: "Read-Write";

							// if previous vault status was Read-Write and
							// current vault status is Read-Only, then
							// notification is queued else nothing.
							if (prevVaultStatus.equals("Read-Write")) {
								logger.debug("Vault status changed from Read-only to Read-write. Set notification email queue for this vault");
								setEmailNotifQueue(
										emailQueue,
										new CompositeDataSupport(
												vaultStatusCompositeType,
												FIELD_NAMES,
												new Object[] {
														vault.getName(),
														vaultStatus,
														site.getName(),
														siteStatus,
														FileServersImpl.RESOURCE
																.getString("74") }),
										new WTMessage(
												"wt.fv.fvResource",
												fvResource.VAULT_STATUS_MESSAGE,
												new Object[] {
														vault.getName(),
														vaultStatus })
												.getLocalizedMessage());
							}

						} else {
							logger.debug("Vault " + vault.getName()
									+ " is Read-write");
							vaultStatus = "Read-Write";

							hmVaultnameToStatus.put(vault.getName(),
									vaultStatus);

							// The same Read-Write default applies here, so a vault that is
							// read-write on the first run produces no notification.
							String prevVaultStatus = (cacheData != null) ? cacheData.vaultNameToStatusMap
									.get(vault.getName()) : "Read-Write";
									prevVaultStatus = (prevVaultStatus != null) ? prevVaultStatus
									: "Read-Write";

									// if previous vault status was Read-only and
									// current vault status is Read-Write, then
									// notification is queued else nothing.
									if (prevVaultStatus.equals("Read-Only")) {
										logger.debug("Vault status changed from Read-only to Read-write. Set notification email queue for this vault");
										String mountStatus = "";
										FileFolder root = StandardFvService
												.getActiveFolder(vault);
										if (root != null) {
											FvMount mount = null;
											if (site.isLocalMaster()) {
												mount = StandardFvService
														.getLocalMount(root);

											} else {
												Vector mounts = StandardFvService
														.getMountsToFolder(root);
												// On a non-master site the first mount found for the
												// folder is used.
												if (mounts.size() > 0) {
													mount = (FvMount) mounts
															.get(0);
												}
											}

											if (mount != null) {
												if (!mount.getStatus()
														.equals(FvMountStatus.VALID)) {
													mountStatus = FileServersImpl.RESOURCE
															.getString("79");
												} else {
													mountStatus = mount
															.getPath();
												}
											} else {
												mountStatus = FileServersImpl.RESOURCE
														.getString("78");
											}
										} else {
											mountStatus = FileServersImpl.RESOURCE
													.getString("74");
										}

										setEmailNotifQueue(emailQueue,
												new CompositeDataSupport(
														vaultStatusCompositeType,
														FIELD_NAMES,
														new Object[] {
																vault.getName(),
																vaultStatus,
																site.getName(),
																siteStatus,
																mountStatus }),
																new WTMessage(
																		"wt.fv.fvResource",
																		fvResource.VAULT_STATUS_MESSAGE,
																		new Object[] {
																				vault.getName(),
																				vaultStatus })
																				.getLocalizedMessage());
									}
						}

					}
				}
			}

			if (emailQueue.size() > 0) {
				logger.debug("emailQueue size is greater than zero, send notificaion emails.");
				sendVaultStatusEmailsFromQueue(emailQueue, hmVaultnameToStatus);
			}

		} catch (WTException ex) {
			// The failure is logged and then rethrown; the periodic task catches it and logs a
			// warning.
			messageBody = ex.getLocalizedMessage();
			logger.error(messageBody + "(Ok if installation)", ex);
			throw ex;
		} finally {
			if (pushed) {
				context.unregister();
			}
		}

	}

	private void setEmailNotifQueue(
			List<EmailNotificationInfo> emailNotifList, Object compData,
			String message) throws Exception {
		EmailNotificationInfo empInfo = new EmailNotificationInfo();
		empInfo.setEmailMessage(message);
		empInfo.setValueObject(compData);
		emailNotifList.add(empInfo);
	}

	// sends notifications for vault status changes, skipping vaults notified
	// within the verification frequency period
	private void sendVaultStatusEmailsFromQueue(
			List<EmailNotificationInfo> notifInfoList,
			Map<String, String> hmVaultnameToStatus) throws Exception {
		logger.debug("Inside sendVaultStatusEmailsFromQueue. Send email if no status data lock");

		// sending email only if another host is not in the process of sending
		// it, i.e. when there's no data lock in memcache
		if (_fsiCache.get(STATUS_DATA_LOCK_KEY) == null) {
			try {
				logger.debug("status data lock not found. Set lock so that no other clustered host acquires lock");
				// since 2 clustered hosts can both enter above 'if' check, let
				// one obtain lock, but after it gets removed the other cluster
				// will get to send email. Since we want to send email only
				// once, before sending an email, check here (after lock has
				// been acquired (for some time) and later removed) against the
				// last stored vault status information.
				_fsiCache.put(STATUS_DATA_LOCK_KEY,
						System.currentTimeMillis());

				Iterator<EmailNotificationInfo> emailIterator = notifInfoList
						.iterator();
				logger.debug("Iterator through vault status queue now...");
				while (emailIterator.hasNext()) { // send a notification for
													// each queued entry
					EmailNotificationInfo emailInfo = (EmailNotificationInfo) emailIterator
							.next();

					logger.debug("Got EmailNotificationInfo. Send email now");

					CompositeData valueObj = (CompositeData) emailInfo
							.getValueObject();

					String vaultName = (String) valueObj.get("Vault name");

					// checking against prev info again
					boolean sendNotification = true;

					// get objects from cache when the thread executing is about
					// to send an email
					VaultStatusCacheData cacheData = (VaultStatusCacheData) _fsiCache
							.get(FileServersImpl.CACHE_DATA_STATUS_KEY);
					if (cacheData != null) {

						// get frequency in which to check for vault status
						long freq = getVaultStatusVerificationFreq_Mins() * 60
								* 1000; // convert to milliseconds

						Long lastNotificationTime = cacheData.vaultStatusLastNotificationTime
								.get(vaultName);

						if (lastNotificationTime != null) {
							long timeWaitedSinceStatusLastChanged = System
									.currentTimeMillis() - lastNotificationTime;

							// dont send notification if its still too early to
							// notify.
							if (timeWaitedSinceStatusLastChanged < freq) {
								sendNotification = false;
							}

						}
					}

					// if freq period is over, then last notification was more
					// than frequency in minutes ago, then go ahead and send
					// email
					if (sendNotification) {

						Notification n = new Notification(
								FSM_VAULT_STATUS_NOTIF_TYPE, getObjectName(),
								MBeanUtilities.getNotificationSequenceNumber(),
								emailInfo.getEmailMessage());
						n.setUserData(valueObj);
						logger.debug("Sending " + FSM_VAULT_STATUS_NOTIF_TYPE
								+ " Notification");
						notificationEmitter.sendNotification(n);

						// also set in cache when an email has been sent
						logger.debug("Update VaultStatusCacheData with latest vault status info");
						if (cacheData == null) {
							cacheData = new VaultStatusCacheData();
						}
						// The status stored is the one observed in this run, not the one in the
						// queued message. Both come from the same loop pass, so they match.
						String vaultStatus = hmVaultnameToStatus.get(vaultName);

						cacheData.vaultNameToStatusMap.put(vaultName,
								vaultStatus);
						cacheData.vaultStatusLastNotificationTime.put(
								vaultName, System.currentTimeMillis());
						logger.debug("Putting cdata in cache");
						// The whole object is put back because the value read from the cache is
						// modified locally; without the put, the new times and statuses would not
						// reach the shared cache.
						_fsiCache.put(FileServersImpl.CACHE_DATA_STATUS_KEY,
								cacheData);
					}
				}
			} finally {
				logger.debug("Remove status data lock in cache");
				// remove data lock from memcache
				_fsiCache.remove(STATUS_DATA_LOCK_KEY);
			}
		}
	}

	public void generateAVCErrNotif(TabularData td, String message)
			throws WTException {
		try {
			Notification n = new Notification(
					FileServersMBean.FSM_AVC_ERR_NOTIF_TYPE, getObjectName(),
					MBeanUtilities.getNotificationSequenceNumber(), message);
			n.setUserData(td);
			logger.debug("Sending " + FSM_AVC_ERR_NOTIF_TYPE + " Notification");
			notificationEmitter.sendNotification(n);
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	// this method only needs to be called when mount thresolds have been
	// breached.
	private void setEmailQueueForThresholds(VaultStatusData vstd,
			List<EmailNotificationInfo> emailNotifList) throws Exception {
		EmailNotificationInfo empInfo = new EmailNotificationInfo();
		Object[] msgParam = { vstd.getVaultName() };
		WTMessage message = new WTMessage("wt.fv.fvResource", fvResource.VAULT_THRESHOLD_REACHED, msgParam);
		empInfo.setValueObject(vstd);
		empInfo.setEmailMessage(message.getLocalizedMessage());
		emailNotifList.add(empInfo);
	}

	// generates a refresh tree event so that the event handler updates all
	// site related mbeans
	private synchronized void addOrUpdateSiteNode(boolean bNotify) {
		try {
			logger.debug("Inside addOrUpdateSiteNode. Creating new Event of type refresh tree");
			MasterReplicaDataBindingController.Event<Boolean> b = new MasterReplicaDataBindingController.Event<Boolean>(this,
					FileServersMBean.FSM_REFRESH_TREE_EVENT_TYPE, new Boolean(
							bNotify));
			// bNotify passed so that the events handler knows whether to notify
			// (if threshold breached) or not
			logger.debug("Generating event "
					+ FileServersMBean.FSM_REFRESH_TREE_EVENT_TYPE);
			eventGenerator.generateEvent(b);

		} catch (Exception e) {
			logger.error("Exception occurred while adding or updating site node:",
					e);
		}
	}

	// method used to update all site related mbeans. It can be called while
	// populating data for all mbeans for first time, or subsequently for
	// refesheing data in all site mbeans
	protected synchronized void addOrUpdateSiteNode(boolean bNotify,
			boolean bSiteThshldFromMaster) {

		try {

			logger.debug("Inside addOrUpdateSiteNode:Notify?"
					+ bNotify
					+ "IsSiteThresholdEditableFromMaster?"
					+ bSiteThshldFromMaster);

			Enumeration<Site> sites = getAllSites();

			Site site = null;

			Set<String> sitenames = new HashSet<String>(); // used to control
															// deletion of site
															// nodes

			logger.debug("Iterating through all sites now...");

			ArrayList<EmailNotificationInfo> emailQueue = new ArrayList<EmailNotificationInfo>();
			while (sites.hasMoreElements()) {

				site = (Site) sites.nextElement();
				logger.debug("Got site: " + site.getName());

				Object messageBody = null;
				AbstractSiteStatusImpl ssi = null;
				if (objectNameToBeanMap == null) { // recreate the map if it is
													// missing
					objectNameToBeanMap = new HashMap<String, AbstractSiteStatusImpl>();

				}
				if (!objectNameToBeanMap.containsKey(site.getName())) {

					logger.debug("Site : "
							+ site.getName()
							+ "is not a child node currently. Create a new child node for site: "
							+ site.getName());
					// this site was a new site, create mbean and add to map
					// objectname to beans map

					// if site is local master, then it must be threshold
					// editable from parent node
					if (site.isLocalMaster()) {
						// The local master is always created with its threshold editable from the
						// parent node, whatever the caller passes.
						logger.debug("Site is local master. It should always have site threshold editable from master");
						ssi = AbstractSiteStatusImpl.getInstance(site, true);
					} else {
						logger.debug("Adding child node for site: "
								+ site.getName());
						ssi = AbstractSiteStatusImpl.getInstance(site,
								bSiteThshldFromMaster);
					}

					hmSiteNameToStatusMap.put(site.getName(), ssi);
					logger.debug("Registering child node for site: "
							+ site.getName());
					ssi.register(FileServersImpl.instance);

					objectNameToBeanMap.put(site.getName(), ssi);
				} else {

					logger.debug("Site: "
							+ site.getName()
							+ " is an existing node. Update this node with latest data");

					ssi = objectNameToBeanMap.get(site.getName());
					// Keeps the name-to-bean map pointing at this bean for existing sites as well
					// as new ones.
					hmSiteNameToStatusMap.put(site.getName(), ssi); // ensure
																	// that leaf
																	// nodes of
																	// this site
																	// also get
																	// a handle
																	// to ssi

					logger.debug("Updating ssi:" + ssi.getSiteName());
					ssi.updateSiteStatusImpl(site); // collect up to date
													// information
				}

				// we have added this site to add list, add it to sitenames
				// list so we know which nodes to delete
				sitenames.add(site.getName());

				if (bNotify) { // meaning that called by periodic job to verify
								// vault thresholds

					logger.debug("bNotify is true, notify if disk stats for vault found below threshold");

					// for the local master check the vault data collected on
					// this site, otherwise check the vault data from the remote
					// against threshold
					Map<String, VaultStatusData> snippetHmForVaultsToNotify = new HashMap<String, VaultStatusData>();
					// The local master is checked against statistics collected on this server;
					// other sites use the statistics reported from the remote.
					if (site.isLocalMaster()) {
						snippetHmForVaultsToNotify.putAll(ssi
								.hmVaultMountStatistics);
					} else {
						snippetHmForVaultsToNotify.putAll(ssi
								.hmVaultMountStatisticsOnRemote);
					}

					Iterator<?> keys = snippetHmForVaultsToNotify.keySet()
							.iterator();
					while (keys.hasNext()) {
						String vaultName = (String) keys.next();
						VaultStatusData vstd = snippetHmForVaultsToNotify
								.get(vaultName);
						if (vstd.isThresholdReached()) {
							setEmailQueueForThresholds(vstd, emailQueue);
						}
					}
				}

			}

			logger.debug("Sending vault threshold emails from queue");
			// Always called; an empty queue returns without taking the cluster lock.
			sendThresholdEmailsFromQueue(emailQueue);

			Iterator<String> objnames = objectNameToBeanMap.keySet().iterator();
			AbstractSiteStatusImpl ssi = null;

			// deleting nodes for sites that may no exist anymore
			logger.debug("Removing site nodes for sites that no longer exist");
			while (objnames.hasNext()) {
				String name = (String) objnames.next();
				if (!sitenames.contains(name)) { // in this case the site was
													// deleted from sites and we
													// need to delete that site
													// node

					ssi = (AbstractSiteStatusImpl) objectNameToBeanMap.get(name);
					logger.debug("Site:"
							+ ssi.getSiteName()
							+ " no longer exists and will be removed as a child node");
					ssi.deregister();
					ssi.destroy();
					// Removal goes through the iterator so that deleting during iteration does not
					// throw ConcurrentModificationException.
					objnames.remove();
				}
			}

			// remove cached thresholds of sites that no longer exist
			logger.debug("Remove site level thresholds for sites that no longer exist");
			HashMap<String, Float> m = (HashMap<String, Float>) _fsiCache
					.get(SITE_LEVEL_THRESHOLDS_KEY);
			if (m != null) {
				Iterator<String> sitenms = m.keySet().iterator();
				while (sitenms.hasNext()) {
					String sn = sitenms.next();
					if (!sitenames.contains(sn)) {
						// This map is changed in place and put back into the cache below, so the
						// removal reaches the shared cache.
						sitenms.remove();
					}
				}
				_fsiCache.put(SITE_LEVEL_THRESHOLDS_KEY, m);
			}

			logger.debug("Set bMasterDataInited to true");
			// Set only after a full pass without exceptions; getSiteStatusRollup returns an empty
			// string until then.
			bMasterDataInited = true;
		} catch (NotCompliantMBeanException ex) {
			logger.error(
					"Error occurred populating master data: "
							+ ex.getLocalizedMessage(), ex);
		} catch (WTException ex) {
			logger.error(
					"WTException occurred while populating master data: "
							+ ex.getLocalizedMessage(), ex);
		} catch (Exception ex) {
			logger.error(
					"Exception occurred while populating master data: "
							+ ex.getLocalizedMessage(), ex);
		}

	}

	private void sendThresholdEmailsFromQueue(
			List<EmailNotificationInfo> emailQueue) throws Exception {

		logger.debug("FileServersImpl::sendThresholdEmailsFromQueue: Queue size = "
				+ emailQueue.size());
		if (emailQueue.size() > 0) {

			// Same cluster lock pattern as the vault status notifications, using a separate key so
			// that status and threshold notifications do not block each other.
			if (_fsiCache.get(THRESHOLDS_DATA_LOCK_KEY) == null) { // continue
																	// sending
																	// email
																	// only if
																	// lock is
																	// not
																	// found in
																	// cache

				try {
					// lock data in memcache so that no other clustered host
					// sends email for threshold also
					logger.debug("thresholds data lock not found. Set lock so that no other clustered host acquires lock");
					_fsiCache.put(THRESHOLDS_DATA_LOCK_KEY,
							System.currentTimeMillis());

					Iterator<EmailNotificationInfo> iterator = emailQueue
							.iterator();
					logger.debug("Iterator through vault thresholds queue now...");
					while (iterator.hasNext()) { // send a notification for
													// each queued entry
						EmailNotificationInfo emailInfo = (EmailNotificationInfo) iterator
								.next();
						Object valueObj = emailInfo.getValueObject();
						// Only threshold entries are handled here; anything else in the queue is
						// skipped.
						if (valueObj instanceof VaultStatusData) {

							String VTR_FIELD_NAMES[] = {
									"Vault name",
									"Percent disk free space threshold",
									"Percent free disk space on mounts",
									"Actual free disk space on mounts",
									"Total disk space on mounts" };

							String VTR_FIELD_DESCRIPTIONS[] = {
									FileServersImpl.RESOURCE.getString("68"),
									FileServersImpl.RESOURCE.getString("86"),
									FileServersImpl.RESOURCE.getString("87"),
									FileServersImpl.RESOURCE.getString("88"),
									FileServersImpl.RESOURCE.getString("89") };

							VaultStatusData vstd = (VaultStatusData) valueObj;
							final CompositeType vaultThresholdReachedCompositeType = new CompositeType(
									FileServersImpl.class.getName()
											+ ".vaultThresholdReachedNotification",
									FileServersImpl.RESOURCE.getString("85"),
									VTR_FIELD_NAMES, VTR_FIELD_DESCRIPTIONS,
									new OpenType[] {
											SimpleType.STRING,
											SimpleType.FLOAT,
											new ArrayType<SimpleType<String>>(
													1, SimpleType.STRING),
											new ArrayType<SimpleType<String>>(
													1, SimpleType.STRING),
											new ArrayType<SimpleType<String>>(
													1, SimpleType.STRING) });

							// Mount values are semicolon-separated strings, split into one array
							// element per mount, e.g. "40;12" becomes ["40", "12"].
							CompositeDataSupport cds = new CompositeDataSupport(
									vaultThresholdReachedCompositeType,
									VTR_FIELD_NAMES, new Object[] {
											vstd.getVaultName(),
											Float.valueOf(vstd.getPercentageThreshold()),
											vstd.getPercentageFreeSpaceOnMount()
													.split(";"),
											vstd.getUsableSpaceOnMount().split(
													";"),
											vstd.getTotalSpaceOnMount()
													.split(";") });

							boolean shouldSendEmail = true;

							// checking if freq period for notification has not
							// pased for this vault, in which case it is too
							// early to send notification

							VaultThresholdCacheData cacheData = (VaultThresholdCacheData) _fsiCache
									.get(THRESHOLDS_DATA_CACHE_KEY);

							if (cacheData != null) {
								Long lastNotifTime = cacheData.vaultThresholdNotificationTime
										.get(vstd.getVaultName());

								if (lastNotifTime != null) {
									// get frequency in which to check for vault
									// status
									long freq = getFreeSpaceThresholdFrequency_Hrs()
											* 60L * 60 * 1000; // convert to
																// milliseconds

									long timeWaitedSinceStatusLastChanged = System
											.currentTimeMillis()
											- lastNotifTime;

									// With the default of 24 hours, freq is 24 * 60 * 60 * 1000 =
									// 86,400,000 ms; a vault notified less than a day ago is
									// skipped. The product is computed in long, so large periods
									// do not overflow.
									if (timeWaitedSinceStatusLastChanged < freq) {
										shouldSendEmail = false;
									}
								}
							}

							if (shouldSendEmail) {

								Notification n = new Notification(
										FSM_VAULT_THRESHOLD_REACHED_NOTIF_TYPE,
										getObjectName(),
										MBeanUtilities
												.getNotificationSequenceNumber(),
										emailInfo.getEmailMessage());
								n.setUserData(cds);
								logger.debug("Sending "
										+ FSM_VAULT_THRESHOLD_REACHED_NOTIF_TYPE
										+ " Notification");
								notificationEmitter.sendNotification(n);

								if (cacheData == null) {
									cacheData = new VaultThresholdCacheData();
								}

								// update threshold data in memcache
								cacheData.vaultThresholdNotificationTime.put(
										vstd.getVaultName(),
										System.currentTimeMillis());
								// Writes the modified map back for the same reason, so other hosts
								// see the new notification time.
								_fsiCache.put(THRESHOLDS_DATA_CACHE_KEY,
										cacheData);
							}
						}
					}

				} finally {
					logger.debug("Remove thresholds data lock in cache");
					// release lock from memcache
					_fsiCache.remove(THRESHOLDS_DATA_LOCK_KEY);
				}

			}
		}

	}

	public String[][] getObjectNameSuffix() {
		return OBJECT_NAME_POSTFIX;
	}

	// DiskSpaceThreshold_Default_Key stores the default site level threshold
	// value
	@Override
	public float getMinDiskFreeSpacePercentage_Threshold() {
		Float defaultValue = (Float) _fsiCache
				.get(DISK_SPACE_THRESHOLD_DEFAULT_KEY);

		// Without a cached value the default threshold is 15 percent free space.
		if (defaultValue == null) { // if not set, then return default value
			defaultValue = new Float(15);
		}
		return defaultValue.floatValue();

	}

	@Override
	public String getSiteStatusRollup() throws Exception {
		String statusMsg = "";

		// Ultra-light mode has no site monitoring, so an empty rollup is returned.
		if (StandardInterSvrComService.ULTRA_LIGHT)
			return statusMsg;

		if (isMasterDataInited()) {

			Set<String> siteswithissues = new HashSet<String>();

			// The nodes are refreshed without threshold notifications before statuses are read, so
			// the rollup reflects current data.
			addOrUpdateSiteNode(false);

			synchronized (this) {
			Iterator<String> namesIterator = objectNameToBeanMap.keySet()
					.iterator();

			while (namesIterator.hasNext()) {
				String nextObjName = namesIterator.next();
				AbstractSiteStatusImpl ssi = objectNameToBeanMap
						.get(nextObjName);
				String status = ssi.getSiteStatus();

				// A site is reported as having issues whenever its status is anything other than
				// "OK"; the OFFLINE test adds nothing, because "OFFLINE" already differs from
				// "OK".
				if (!status.equals("OK") || status.equals("OFFLINE")) {
					siteswithissues.add(nextObjName);
				}
			}

			}

			statusMsg = "";

			if (siteswithissues.size() > 0) {// if on any site there are vault
												// issues
				Iterator<String> sitesIterator = siteswithissues.iterator();
				statusMsg = "ISSUES ON SITE(S): ";

				while (sitesIterator.hasNext()) {

					statusMsg += sitesIterator.next() + ",";

				}
				// Trims the trailing comma left by the loop, e.g. "ISSUES ON SITE(S): A,B,"
				// becomes "ISSUES ON SITE(S): A,B". The set is non-empty here, so at least one
				// comma exists.
				statusMsg = statusMsg.substring(0, statusMsg.length() - 1); // remove
																			// last
																			// comma
			} else { // no issues on any site;
				statusMsg = "ALL SITES OK";
			}

		}

		return statusMsg;
	}

	@Override
	public void setMinDiskFreeSpacePercentage_Threshold(
			float defaultThreshold_Percentage) throws Exception {

		// Only 0 to 100 inclusive is accepted, because the value is a percentage of disk space.
		if ((defaultThreshold_Percentage > 100)
				|| (defaultThreshold_Percentage < 0)) {
			throw(new Exception(FileServersImpl.RESOURCE.getString("75")));
		}

		_fsiCache.put(DISK_SPACE_THRESHOLD_DEFAULT_KEY,
				defaultThreshold_Percentage); // set default threshold

		ArrayList<String> remoteSites = new ArrayList<String>();
		if (objectNameToBeanMap != null) {
			Iterator<String> sitenames = objectNameToBeanMap.keySet()
					.iterator();
			while (sitenames.hasNext()) {
				String currentsite = sitenames.next();
				HashMap<String, Float> siteLvlThresholds = (HashMap<String, Float>) _fsiCache
						.get(SITE_LEVEL_THRESHOLDS_KEY);
				// Sites that already have their own threshold keep it. When no site threshold map
				// is cached at all, every site receives the new default.
				if ((siteLvlThresholds == null)
						|| (!siteLvlThresholds.containsKey(currentsite))) {
					AbstractSiteStatusImpl ssi = (AbstractSiteStatusImpl) objectNameToBeanMap
							.get(currentsite);
					if (ssi != null) {
						ssi.setSiteLevelThresholdFromParentNode(defaultThreshold_Percentage);
						if (!ssi.bIsLocalMaster) {
							remoteSites.add(ssi.getSiteName());
						}
					}
				}
			}
		}

		// Only remote sites are sent the broadcast; the local master was updated in place above.
		if (remoteSites.size() > 0) {

			MasterReplicaDataBindingController.WrmfSupport.broadcastDefaultThresholdToRemoteSites(remoteSites,
					defaultThreshold_Percentage);
		}

	}

	private static final class AccessByPassHelper {

		/**
		 * Returns the enforcement setting as it was on entry so the caller can tell whether
		 * enforcement was on before the bypass.
		 */
		static boolean startAccessControlBypass() {
			final boolean entrySetting = SessionServerHelper.manager
					.isAccessEnforced();
			try {
				SessionServerHelper.manager.setAccessEnforced(false);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			return entrySetting;
		}

		static void enableAccessControl() {
			SessionServerHelper.manager.setAccessEnforced(true);
		}

	}

	// returns the list of sites
	@SuppressWarnings("unchecked")
	public Enumeration<Site> getAllSites() throws Exception {
		// On a client the call authenticates as the configured administrator. On the server,
		// access control is bypassed for the lookup instead.
		WTContextBeanHandler contextHandler = new WTContextBeanHandler(null);
		boolean isServer = RemoteMethodServer.ServerFlag;
		boolean accessBypassStarted = false;
		try {
			if (!isServer) // Client-side - Provide Authentication context from
							// MBean
			{
				GatewayAuthenticator auth = new GatewayAuthenticator();
				auth.setRemoteUser(getAdminstratorName());
				contextHandler.getWTContextBean().setAuthentication(auth);
			} else {
				accessBypassStarted = AccessByPassHelper
						.startAccessControlBypass();
			}

			ManagerServiceFactory factory = ManagerServiceFactory.getDefault();
			StandardInterSvrComService service = (StandardInterSvrComService) factory.getManager(StandardInterSvrComService.class);
			Enumeration<Site> retValues = service.getAllSitesServer();

			return retValues;
		} finally {
			// Access control is re-enabled only if the bypass call returned true. If enforcement
			// was already off on entry, it is left off.
			if (isServer) {
				if (accessBypassStarted) {
					AccessByPassHelper.enableAccessControl();
				}
			}
			contextHandler.destroy();
		}
	}

	private String getAdminstratorName() {
		String defaultName = "Administrator";
		String adminName = "";
		try {
			WTProperties localProperties = WTProperties.getLocalProperties();
			adminName = localProperties.getProperty(
					"wt.admin.defaultAdministratorName", defaultName);
		} catch (IOException e) {
			adminName = defaultName;
		}
		return adminName;
	}

	@Override
	public Map<String, Float> getSiteLevelThresholds() {

		// Returns a copy, so callers cannot change the cached map through it; an empty map means
		// no site-level thresholds.
		Map<String, Float> toReturn = new HashMap<String, Float>();
		// returns the hashmap of all site level thresholds
		Map<String, Float> siteThresholds = (HashMap<String, Float>) _fsiCache
				.get(SITE_LEVEL_THRESHOLDS_KEY);
		if ((siteThresholds != null) && siteThresholds.size() > 0) {
			for (Map.Entry<String, Float> entry : siteThresholds.entrySet()) {
				toReturn.put(new String(entry.getKey()),
						new Float(entry.getValue()));
			}
		}
		return toReturn;
	}

	@Override
	public void setSiteLevelThresholds(Map<String, Float> siteVsThresholdUpdated) {
		HashMap<String, Float> siteThresholds = new HashMap<String, Float>();

		for (Map.Entry<String, Float> entry : siteVsThresholdUpdated.entrySet()) {
			String site = new String(entry.getKey());
			Float newthreshold = new Float(entry.getValue());
			siteThresholds.put(site, newthreshold);

			// The values are also recorded in cacheSiteThresholdsUntilSave, which is only ever
			// added to here.
			cacheSiteThresholdsUntilSave.put(new String(site), new Float(
					newthreshold));
		}

		// The whole cached map is replaced, so sites missing from the argument lose their
		// site-level threshold.
		_fsiCache.put(SITE_LEVEL_THRESHOLDS_KEY, siteThresholds);

	}

	protected static void setSiteLevelThresholdsCacheOnSave() {
		HashMap<String, Float> siteThresholds = (HashMap<String, Float>) _fsiCache
				.get(SITE_LEVEL_THRESHOLDS_KEY);
		if (siteThresholds != null) {
			Iterator<Map.Entry<String, Float>> iterator = siteThresholds.entrySet()
					.iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Float> entry = iterator.next();
				String site = new String(entry.getKey());
				Float newthreshold = new Float(entry.getValue());

				cacheSiteThresholdsUntilSave.put(new String(site), new Float(
						newthreshold));
			}
		}
	}

	@Override
	public int getFreeSpaceThresholdFrequency_Hrs() {
		// returns period in terms of number of hours for which free space on
		// vaults will be verified and notifications will be sent, if they
		// breach threshold

		Integer freq = (Integer) _fsiCache
				.get(NOTIFY_THRESHOLDS_FREQUENCY_KEY);
		// Without a cached value the threshold check period defaults to 24 hours, matching the
		// timer's initial 24 * 60 * 60 second interval.
		return ((freq != null) ? freq.intValue() : 24);
	}

	@Override
	public void setFreeSpaceThresholdFrequency_Hrs(int period_Hrs)
			throws Exception {
		// A period below one hour is rejected, so the task interval and the suppression window are
		// always positive.
		if (period_Hrs < 1) {
			throw(new Exception(FileServersImpl.RESOURCE.getString("76")));
		}

		((FileServersImplCache) _fsiCache).put(
				NOTIFY_THRESHOLDS_FREQUENCY_KEY, new Integer(period_Hrs));
		// Hours are converted to the timer's seconds, e.g. 24 hours gives 86,400 seconds. The new
		// period is also cached so that the suppression window in the threshold notifications
		// matches it.
		updateSiteVaultsAndNotifyVaultThreshold.setTaskIntervalSeconds(period_Hrs * 60 * 60); // convert
																				// to
																				// seconds
	}

	@Override
	public int getVaultStatusVerificationFreq_Mins() {
		// returns period in terms of number of minutes for which vault status
		// will be verified and changes notified for any status changes
		// vaults

		Integer freq = (Integer) _fsiCache
				.get(NOTIFY_VAULT_STATUS_FREQUENCY_KEY);
		// Without a cached value the status check period defaults to 30 minutes, matching the
		// timer's initial 30 * 60 second interval.
		return ((freq != null) ? freq.intValue() : 30);
	}

	@Override
	public void setVaultStatusVerificationFreq_Mins(int period_Mins)
			throws Exception {
		if (period_Mins < 1) {
			throw(new Exception(FileServersImpl.RESOURCE.getString("77")));
		}

		_fsiCache.put(NOTIFY_VAULT_STATUS_FREQUENCY_KEY, new Integer(
				period_Mins));
		// Minutes are converted to seconds for the timer, e.g. 30 minutes gives 1,800 seconds; the
		// cached value drives the status suppression window.
		notifyVaultStatus.setTaskIntervalSeconds(60 * period_Mins); // convert to
																	// seconds
	}

	protected boolean isMasterDataInited() {
		return bMasterDataInited;
	}

	@Override
	public void addNotificationListener(NotificationListener listener,
			NotificationFilter filter, Object handback)
			throws IllegalArgumentException {
		notificationEmitter.addNotificationListener(listener, filter, handback);
	}

	/**
	 * Advertises the vault status and threshold notification types. The AVC error notification
	 * sent by generateAVCErrNotif is not among them.
	 */
	private static final MBeanNotificationInfo notificationInfo[] = { new MBeanNotificationInfo(
			NOTIF_TYPES, Notification.class.getName(),
			"Notification of MBean start/stop/periodicTaskRun") };

	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		return notificationInfo;
	}

	@Override
	public void removeNotificationListener(NotificationListener listener)
			throws ListenerNotFoundException {
		notificationEmitter.removeNotificationListener(listener);
	}

	@Override
	public void removeNotificationListener(NotificationListener listener,
			NotificationFilter filter, Object handback)
			throws ListenerNotFoundException {
		notificationEmitter.removeNotificationListener(listener, filter,
				handback);
	}

	@Override
	public void addEventListener(MasterReplicaDataBindingController.EventListener listener) {
		eventGenerator.addEventListener(listener);

	}

	@Override
	public void removeEventListener(MasterReplicaDataBindingController.EventListener listener) {
		eventGenerator.removeEventListener(listener);
	}

	@Override
	public void removeEventListener(String eventType) {
		eventGenerator.removeEventListener(eventType);

	}

	protected void setSiteLevelThresholdInCache(String sitename,
			Float newThreshold) {
		Map<String, Float> siteThresholds = (HashMap<String, Float>) _fsiCache
				.get(SITE_LEVEL_THRESHOLDS_KEY);
		if (siteThresholds == null) {
			siteThresholds = new HashMap<String, Float>();
		}
		siteThresholds.put(sitename, newThreshold);

		// Put back after the change so the update reaches the shared cache and not only the copy
		// that was read.
		_fsiCache.put(SITE_LEVEL_THRESHOLDS_KEY, siteThresholds);

	}

	// call made when site is deleted from parent. Needed to clean up site
	// thresholds
	protected void remoteSiteLevelThresholdFromCache(String sitename) {
		Map<String, Float> siteThresholds = (HashMap<String, Float>) _fsiCache
				.get(SITE_LEVEL_THRESHOLDS_KEY);
		if (siteThresholds != null) {
			siteThresholds.remove(sitename);
			// Written back only when a map existed; removing a site that has no entry still
			// rewrites the map.
			_fsiCache.put(SITE_LEVEL_THRESHOLDS_KEY, siteThresholds);
		}
	}

	private final MasterReplicaDataBindingController.Listener listener = new MasterReplicaDataBindingController.Listener();
	private static final ResourceBundle RESOURCE = ResourceBundle
			.getBundle(fvResource.class.getName());

}
