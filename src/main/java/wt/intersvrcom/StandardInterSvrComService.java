package wt.intersvrcom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.crypto.SecretKey;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.cache.CacheManager;
import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fv.FvHelper;
import wt.fv.FvHost;
import wt.fv.SiteHostLink;
import wt.fv.SiteVaultLink;
import wt.fv.StandardFvService;
import wt.fv.Vault;
import wt.fv.master.ReplicaVault;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.MethodServerException;
import wt.notify.SimpleEmailNotification;
import wt.notify.WTDistributionList;
import wt.org.OrganizationServicesHelper;
import wt.org.UserNotFoundException;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.pom.WTConnection;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.OrderBy;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.queue.MethodArgument;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.router.StandardRoutingService;
import wt.scheduler.PrimitiveArg;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleMethodArg;
import wt.scheduler.SchedulingHelper;
import wt.services.ManagerException;
import wt.services.ManagerServiceFactory;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.StandardManagerServiceEvent;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.util.EncodingConverter;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.wrmf.delivery.ActionPullItem;
import wt.wrmf.delivery.ActionShippingItem;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.TransportType;
import wt.wrmf.delivery.WTDeliveryException;
import wt.wrmf.transport.Pipe;
import wt.wrmf.transport.PipeFactory;
import wt.wrmf.transport.httptransport.HTTPPipeAdapter;

/**
 * Standard implementation of the InterSvr service.
 * <p>
 * Keeps track of the sites known to this server, manages their security keys and
 * handles the streaming of CCS upgrade files to replica sites.
 * <p>
 *
 */
public class StandardInterSvrComService extends StandardManager implements InterSvrComService ,java.io.Serializable
 {
	private static final String RESOURCE = "wt.intersvrcom.intersvrcomResource";
	private static final String CLASSNAME = StandardInterSvrComService.class.getName();

	/** size 'MB' */
	private static final String FILESIZE = "MB";

	private SitePrincipalCache sitePrincipalCache = null;

    /**
	 * When true, the service skips its startup processing.
	 */
	public final static boolean ULTRA_LIGHT;

	/**
	 * master site url from properties
	 */
	public final static String MASTER_URL;
	/**
	 * The anonymous server URL
	 */
	public static String MASTER_SERVER_URL;
	/**
	 * name of the local master site
	 */
	public static String MASTER_SITE_NAME;

	/**
	 * cache of site information
	 */
	private static SiteInfoCache siteInfoCache;

	static final String SIGNATURE_ALGORITHM = "RSA";
	static final String MAC_ALGORITHM = "HmacMD5";
	public static final String PADDING = "RSA/ECB/PKCS1Padding";

	private Object lock = new Object();

	//
	//*************************************************************
	// SMALL PRIVATE CLASSES THAT PERFORM A COUPLE OF TASKS
	//*************************************************************

	/**
	 * private class that listens for site persistence events
	 */
	class InterSvrComServiceEventListener extends ServiceEventListenerAdapter {
		/**
		 * 
		 *  @param managerName service name
		 */
		public InterSvrComServiceEventListener(String managerName) {
			super(managerName);
		}

		/**
		 *
		 * @param eventObject A <code>KeyedEvent</code> event that will be monitored by this event listener.
		 **/
		public void notifyVetoableEvent(Object eventObject) throws WTException {
			if (!(eventObject instanceof KeyedEvent)) {
				return;
			}

			KeyedEvent keyedEvent = (KeyedEvent) eventObject;
			String eventType = keyedEvent.getEventType();
			Object eventTarget = keyedEvent.getEventTarget();
			if (eventTarget instanceof Site) {
				Site site = (Site) eventTarget;
				if (eventType.equals("POST_DELETE")) {
					SiteSecurity securityReference = InterSvrComHelper.service.getSiteSecurity(site.getSecurityReference());
					if (securityReference != null) {
						siteInfoCache.removeSiteSecurity(securityReference);
						PersistenceServerHelper.manager.remove(securityReference);
						erazeSecurityInfo(site);
					}
				} else if (eventType.equals("PRE_STORE") ||
						eventType.equals("PRE_MODIFY")) {
					checkForDuplicateSiteOrURL(site, eventType);
					
					if (site.isLocalMaster()) {
						MASTER_SITE_NAME = site.getName();
					}
				} else if (eventType.equals("PRE_DELETE")) {
					checkForMasterDelete(site);
				}
				// clean site cache
				if (eventType.equals("POST_DELETE") || eventType.equals("POST_MODIFY")
						|| eventType.equals("POST_STORE")) {
					MethodContext mc = MethodContext.getContext();
					WTConnection conn = null;
					if (mc != null) {
						try {
							conn = (WTConnection) mc.getConnection();
						} catch (Exception e) {
							logger.debug(e);
						}
					}
					if (conn != null && conn.isTransactionActive()) {
						Transaction.addTransactionListener(new SiteCacheUpdateListener(site));
					} else {
						siteInfoCache.flushAllSites();
						siteInfoCache.remove(site.getUrl());
						siteInfoCache.remove(site.getName());
					}
				}
			}
			if (eventType.equals("ALL_SERVICES_STARTED") && !ULTRA_LIGHT) {
				SiteMonitor.newSiteMonitor().register();
				logger.debug(" Dispatching SITE_MONITOR_STARTED event ");
				SiteMonitorEvent monitor = new SiteMonitorEvent("SITE_MONITOR_STARTED");
				StandardInterSvrComService.this.getManagerService().dispatchVetoableEvent(monitor, monitor.getEventKey());
			}
		}
	}

	/**
	 *  Class that listens for changes to site-to-principal links. 
	 */
	class InterSvrComServiceMultiObjectEventListener extends ServiceEventListenerAdapter {
		/**
		 * 
		 * @param managername service name
		 */
		public InterSvrComServiceMultiObjectEventListener(String managername) {
			super(managername);
		}

		/**
		 *
		 * @param eventObject A <code>KeyedEvent</code> event that will be monitored by this event listener. 
		 **/
		public void notifyVetoableMultiObjectEvent(Object eventObject) throws WTException {
			if (!(eventObject instanceof KeyedEvent)) {
				return;
			}

			KeyedEvent keyedEvent = (KeyedEvent) eventObject;
			String eventType = keyedEvent.getEventType();

			if (eventType.equals("PRE_MODIFY")
					|| eventType.equals("PRE_STORE")) {
				WTCollection siteLinks = (WTCollection) ((PersistenceManagerEvent) eventObject).getEventTarget();
				Iterator persistables = siteLinks.subCollection(SiteToSitePrincipalLink.class).persistableIterator();
				while (persistables.hasNext()) {
					SiteToSitePrincipalLink siteToSite = (SiteToSitePrincipalLink) persistables.next();
					if (eventType.equals("PRE_MODIFY")) {
						AccessControlHelper.manager.checkAccess(siteToSite.getSite(), AccessPermission.MODIFY);
					} else if (eventType.equals("PRE_STORE")) {
						AccessControlHelper.manager.checkAccess(siteToSite.getSite(), AccessPermission.CREATE);
					}
					if (WTContainerHelper.getExchangeRef() == null) {
						Object args[] = new Object[1];
						args[0] = siteToSite.getSite().getName();
						throw new WTException(RESOURCE, intersvrcomResource.NO_EXCHANGE_CONTAINER, args);
					}
					siteToSite
							.setDomainRef(WTContainerHelper.getExchangeRef().getReferencedContainer().getSystemDomainReference());
				}
			} else if (eventType.equals("POST_MODIFY")
					|| eventType.equals("POST_STORE")) {
				WTCollection siteLinks = (WTCollection) ((PersistenceManagerEvent) eventObject).getEventTarget();
				Iterator persistables = siteLinks.subCollection(SiteToSitePrincipalLink.class).persistableIterator();
				while (persistables.hasNext()) {
					SiteToSitePrincipalLink siteLink = (SiteToSitePrincipalLink) persistables.next();
					if (sitePrincipalCache != null) {
						Long siteOid = siteLink.getSite().getPersistInfo()
								.getObjectIdentifier().getId();
						sitePrincipalCache.remove(siteOid);
					}
				}
			}
		}
	}

	// Private Variables
	private static final String CCS_SCHEDULE_NAME = "CCS_Upgrade";
	private static final String CCS_QUEUE_NAME = "ccs_upgrade_queue";
	private static final String CCS_DESCRIPTION = "Meant for scheduling streaming of upgrade files to replica";
	private static final String CCS_TARGET_METHOD = "performCCSUpgradeStreaming";
	private static int bufferSize = 10240;
	private boolean servDone = false;

	static final Logger logger = LogR.getLogger("wt.intersvrcom");

	//
	//*************************************************************
	// STATIC INITIALIZATION FOR STATIC METHODS
	//*************************************************************
	static {
		try {
			WTProperties pp = WTProperties.getServerProperties();
			if (pp.getProperty("wt.intersvrcom.verbose", false)) {
				logger.setLevel(Level.ALL);
			}
			ULTRA_LIGHT = pp.getProperty("wt.intersvrcom.ultraLight", true);
			MASTER_URL = pp.getProperty("wt.intersvrcom.site.masterURL",
					pp.getProperty("wt.httpgw.url.anonymous"));
			if (MASTER_URL != null) {
				MASTER_SERVER_URL = pp.getProperty("wt.httpgw.url.server.anonymous");
				if (MASTER_SERVER_URL == null) {
					MASTER_SERVER_URL = MASTER_URL;
				}
			} else {
				throw new Exception("wt.intersvrcom.site.masterURL or wt.httpgw.url.anonymous" +
						" is not set in wt.properties.");
			}
			siteInfoCache = new SiteInfoCache();
			siteInfoCache.initialize();
			bufferSize = pp.getProperty("wt.intersvrcom.ccsFileStreamingBufferSize", 10240);
		} catch (Throwable t) {
			logger.error("Error in static initializer", t);
			throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * @return the concept class name  
	 */
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	  /**
	   * Performs service initialization process.
	   * @exception ManagerException ManagerException if the site or the security share cannot be obtained.
	   **/
	protected void performStartupProcess() throws ManagerException {
		if (ULTRA_LIGHT) {
			return;
		}

		//add listener so the service can listen for site changes.
		InterSvrComServiceEventListener eventListener = new InterSvrComServiceEventListener(getConceptualClassname());
		getManagerService().addEventListener(eventListener, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
		getManagerService().addEventListener(eventListener, PersistenceManagerEvent.generateEventKey("PRE_STORE"));
		getManagerService().addEventListener(eventListener, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
		getManagerService().addEventListener(eventListener, PersistenceManagerEvent.generateEventKey("POST_MODIFY"));
		getManagerService().addEventListener(eventListener, PersistenceManagerEvent.generateEventKey("POST_STORE"));
		getManagerService().addEventListener(eventListener, PersistenceManagerEvent.generateEventKey("POST_DELETE"));
		getManagerService().addEventListener(eventListener, StandardManagerServiceEvent.generateEventKey("ALL_SERVICES_STARTED"));
		
		//add listener so the service can listen for site principal changes to invalidate caches
		InterSvrComServiceMultiObjectEventListener objectListener = new InterSvrComServiceMultiObjectEventListener(getConceptualClassname());
		getManagerService().addEventListener(objectListener, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
		getManagerService().addEventListener(objectListener, PersistenceManagerEvent.generateEventKey("PRE_STORE"));
		getManagerService().addEventListener(objectListener, PersistenceManagerEvent.generateEventKey("POST_MODIFY"));
		getManagerService().addEventListener(objectListener, PersistenceManagerEvent.generateEventKey("POST_STORE"));

		// Perform object initialization for the service (with escalated privs)
		SessionContext prevContext = SessionContext.newContext();
		try {
			SessionHelper.manager.setAdministrator();
			initSiteSchema();
			siteInfoCache.checkAndCreateSymmetricKey();
			sitePrincipalCache = new SitePrincipalCache();
			//iterate through all sites; if a site has no SiteToSitePrincipalLink, a link is created
			QuerySpec spc = new QuerySpec(Site.class);
			QueryResult qr = PersistenceHelper.manager.find(spc);
			Hashtable<Site, ObjectIdentifier> builtinSites = new Hashtable<>(qr.size() * 2);
			while (qr.hasMoreElements()) {
				Site site = (Site) qr.nextElement();
				QueryResult qr1 = PersistenceServerHelper.manager.expand(site, "principal", SiteToSitePrincipalLink.class, true);
				if(!qr1.hasMoreElements()) {
					logger.debug("Creating SiteToSitePrincipalLink for site - " + site);
					createSitePrincipalLink(site);
				}
			}
		} catch (wt.org.UserNotFoundException ue) {
			System.err.println("wt.replication.senderService: failed to set Administrator (ok if installation)");
		} catch (Exception e) {
			throw new ManagerException(this, e, "Couldn't initialize wt.intersvrcom.InterSvrComService.");
		} finally {
			SessionContext.setContext(prevContext);
		}
	}

	/**
	 *  Initializes the service.
	 */
	protected void initialize() throws WTException {
		super.initialize();
		//the static initializer should have initialised siteInfoCache
	}

	//
	//*************************************************************
	// REMOTE INTERFACES
	//*************************************************************

	/**
	 * Returns an Enumeration of sites available for the given container
	 * @param containerRef the container to find the sites for
	 */
	public Enumeration getAllSites(WTContainerRef containerRef) throws WTException {
		Vector persistableObjectsVector = new Vector();
		Enumeration enumeration = siteInfoCache.getAllSites(containerRef);
		while (enumeration.hasMoreElements()) {
			Persistable pers = (Persistable) erazeSecurityInfo((Site) enumeration.nextElement());
			persistableObjectsVector.addElement(pers);
		}
		ObjectVector result = new ObjectVector(persistableObjectsVector);
		return new QueryResult(result);
	}

	/**
	 * Returns the exchange and organization containers of the system, or <code>null</code> if the query fails.
	 */
	public QueryResult getAllContainers() {
		QueryResult result = null;
		try {
			CompoundQuerySpec compoundQuerySpec = buildCompound();
			result = PersistenceHelper.manager.find(compoundQuerySpec);
		} catch (WTException e) {
			logger.error("Getting all containers", e);
		}
		return result;
	}

	// <**** import and export methods ****>
	/**
	 * This method is used to generate an RSA key-pair for the specified site. The key length is read from
	 * wt.intersvrcom.keyLength, with a minimum of 2048 bits.
	 * @param site - <code>Site</code> for which the key-pair is to be generated.
	 * @return the saved site, with its security information erased.
	 * @exception WTException if the key can not be generated, saved or written.
	 */
	public Site generateKeyPair(Site site) throws WTException {

		WTProperties pre = null;
		try {
			pre = WTProperties.getServerProperties();

		} catch (java.io.IOException ie) {
			throw new WTException(ie);
		}
		KeyPairGenerator keyGen = null;
		try {
			keyGen = KeyPairGenerator.getInstance(SIGNATURE_ALGORITHM);
		} catch (NoSuchAlgorithmException nsae) {
			throw new WTException(nsae);
		}
		int keylength = pre.getProperty("wt.intersvrcom.keyLength", 2048);
		if (keylength < 2048) {
			keylength = 2048;
		}
		keyGen.initialize(keylength, new SecureRandom());
		KeyPair keyPair = keyGen.generateKeyPair();
		// update master site security block
		SiteSecurity siteSecurity = InterSvrComHelper.service.getSiteSecurity(site.getSecurityReference());
		siteSecurity = validateCreateSecurity(siteSecurity);
		try {
			siteSecurity.setPrv(keyPair.getPrivate());
			siteSecurity.setPub(keyPair.getPublic());
			siteSecurity.setLastGenerated(new Timestamp(System.currentTimeMillis()));
		} catch (wt.util.WTPropertyVetoException pve) {
			throw new WTException(pve);
		}

		Transaction trx = new Transaction();
		try {
			trx.start();
			PersistenceServerHelper.manager.lock(site);
			// refresh site since it may have changed until the site is locked.
			site = (Site) PersistenceHelper.manager.refresh(site);
			siteSecurity = (SiteSecurity) PersistenceHelper.manager.save(siteSecurity);
			//we add the transaction listener to the siteCache so that we wait until commit occurs
			//and then we add the site security object to the cache.
			Transaction.addTransactionListener(new SiteSecurityListener(siteSecurity));

			site.setSecurity(siteSecurity);
			site = (Site) PersistenceHelper.manager.save(site);
			trx.commit();
			trx = null;
		} catch (WTPropertyVetoException vex) {
			throw new WTException(vex);
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
		siteInfoCache.createSymmetricKey();
		//reset siteSecurity and get the date...
		siteSecurity = (SiteSecurity) PersistenceHelper.manager.refresh(siteSecurity);
		PublicKey pubKey = siteSecurity.getPub();
		Timestamp timestamp = siteSecurity.getLastGenerated();

		FileOutputStream pubKeyFile = null;
		ObjectOutputStream pubKeyStream = null;
		ByteArrayOutputStream bas = null;

		// generate the .pubkey file
		File dir = new File(InterSvrComConstants.WC_SECURITY_KEY_DIR);
		boolean dirExists = dir.exists();
		if (!dirExists) {
			dirExists = dir.mkdirs();
		}
		if (dirExists) {
			try {

				pubKeyFile = new FileOutputStream(
						InterSvrComConstants.WC_SECURITY_KEY_DIR + File.separator + MASTER_SITE_NAME + "." + "pubkey");
				bas = new ByteArrayOutputStream(10240);
				pubKeyStream = new ObjectOutputStream(bas);
				pubKeyStream.writeObject(pubKey.getEncoded());
				pubKeyStream.writeObject(timestamp);
				pubKeyStream.close();
				pubKeyFile.write(bas.toByteArray());

			} catch (java.io.IOException ioe) {
				throw new WTException(ioe);
			} finally {
				try {
					if (pubKeyFile != null) {
						pubKeyFile.close();
					}
					if (pubKeyStream != null) {
						pubKeyStream.close();
					}
					if (bas != null) {
						bas.close();
					}
				} catch (IOException ioe) {
					logger.error("Error closing stream", ioe);
					throw new WTException(ioe);
				}
			}
		}

		return erazeSecurityInfo(site);
	}

	/**
	 * This method is used (by local site administrator) to export the public key for specified site.
	 * @param site - <code>Site</code> whose public key is required.
	 * @return the serialized public key and its generation timestamp
	 * @exception WTException  if the site has no security information or the key can not be serialized
	 */
	public byte[] exportKey(Site site) throws WTException {
		SiteSecurity siteSecurity = InterSvrComHelper.service.getSiteSecurity(site.getSecurityReference());
		validateSecurity(site, siteSecurity);
		PublicKey pubKey = siteSecurity.getPub();
		Timestamp timestamp = siteSecurity.getLastGenerated();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream(10240);
			try (ObjectOutputStream streamOut = new ObjectOutputStream(bos)) {
				streamOut.writeObject(pubKey.getEncoded());
				streamOut.writeObject(timestamp);
			} 
			return bos.toByteArray();
		} catch (java.io.IOException ioe) {
			throw new WTException(ioe);
		}
	}

	/**
	 * This method is used (by local site administrator) to import the public key for specified site.
	 * @param site - <code>Site</code> whose key is being imported.
	 * @param pubKeyBytes the serialized public key and its generation timestamp
	 * @exception WTException if the data can not be deserialized, is not a valid key, or can not be saved.
	 */
	public Site importKey(Site site, byte[] pubKeyBytes) throws WTException {
		SiteSecurity siteSecurity = InterSvrComHelper.service.getSiteSecurity(site.getSecurityReference());
		siteSecurity = validateCreateSecurity(siteSecurity);

		ObjectInputStream streamIn = null;
		ByteArrayInputStream stapleTransport = null;
		Timestamp timestamp = null;
		try {
			stapleTransport = new ByteArrayInputStream(pubKeyBytes);
			streamIn = new ObjectInputStream(stapleTransport);
			Object o = streamIn.readObject();
			if (!(o instanceof byte[])) {
				throw new WTException(RESOURCE, intersvrcomResource.INVALID_PUBLIC_KEY, null);
			}
			byte[] encodedPublicKey = (byte[]) o;
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encodedPublicKey);
			KeyFactory keyFactory = null;
			PublicKey puk = null;
			try {
				keyFactory = KeyFactory.getInstance(SIGNATURE_ALGORITHM);
				puk = keyFactory.generatePublic(keySpec);
			} catch (NoSuchAlgorithmException nsae) {
				throw new WTException(nsae);
			} catch (InvalidKeySpecException ivex) {
				throw new WTException(ivex);
			}
			o = streamIn.readObject();
			if (!(o instanceof Timestamp)) {
				throw new WTException(RESOURCE, intersvrcomResource.INVALID_PUBLIC_KEY, null);
			}
			timestamp = (Timestamp) o;
			try {
				siteSecurity.setPub(puk);
				siteSecurity.setPrv(null); //should be null as it is ignored 
				siteSecurity.setLastGenerated(timestamp);
			} catch (wt.util.WTPropertyVetoException pve) {
				throw new WTException(pve);
			}
		} catch (java.io.IOException ioe) {
			throw new WTException(ioe);
		} catch (java.lang.ClassNotFoundException cne) {
			throw new WTException(cne, RESOURCE, intersvrcomResource.INVALID_PUBLIC_KEY, null);
		}
		Transaction trx = new Transaction();
		try {
			trx.start();
			PersistenceServerHelper.manager.lock(site);
			// refresh site since it may have changed until the site is locked.
			site = (Site) PersistenceHelper.manager.refresh(site);
			siteSecurity = (SiteSecurity) PersistenceHelper.manager.save(siteSecurity);
			//we add the transaction listener to the siteCache so that we wait until commit occurs
			//and then we add the site security object to the cache.
			Transaction.addTransactionListener(new SiteSecurityListener(siteSecurity));
			site.setSecurity(siteSecurity);
			site = (Site) PersistenceHelper.manager.save(site);
			trx.commit();
			trx = null;
		} catch (WTPropertyVetoException vex) {
			throw new WTException(vex);
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
		return erazeSecurityInfo(site);
	}

	/**
	 * Returns the last update of the key for a specified site
	 * @param site for which the last update is required
	 * @return the date of last update or <code>null</code> if the site has no security information.
	 */
	public Timestamp getLastUpdated(Site site) throws WTException {
		Timestamp timestamp = null;
		SiteSecurity siteSecurity = InterSvrComHelper.service.getSiteSecurity(site.getSecurityReference());
		if (siteSecurity == null) {
			return null;
		}
		timestamp = siteSecurity.getLastGenerated();
		return timestamp;
	}

	//
	// <******* Site management ********>
	//

	/**
	 * Returns the local master site of this server.
	 * @return local site of this server
	 **/
	public Site getLocalSite() throws WTException {
		Site master = siteInfoCache.getLocalMaster();
		Site best = erazeSecurityInfo(master);
		return best;
	}

	/**
	 * Returns all sites known to this server.
	 * @return QueryResult of the sites, with their security information erased.
	 */
	public Enumeration getAllSites() throws WTException {
		Vector persistableObjectsVector = new Vector();
		Enumeration enumeration = siteInfoCache.getAllSites();
		while (enumeration.hasMoreElements()) {
			// loop through all the sites
			// add erazed security to the enumeration
			Persistable pers = (Persistable) erazeSecurityInfo((Site) enumeration.nextElement());
			persistableObjectsVector.addElement(pers);
		}
		ObjectVector result = new ObjectVector(persistableObjectsVector);
		return new QueryResult(result);
	}

	/**
	 * Returns the site corresponding to the URL, or <code>null</code> if this server does not know about.
	 * @param siteUrl the url of the site to retrieve
	 * @return site reference of that server corresponding to the url specified.
	 */
	public Site getSite(String siteUrl) throws WTException {
		Site best = siteInfoCache.getCachedSite(siteUrl.toLowerCase());
		Site site = erazeSecurityInfo(best);
		return site;
	}

	/**
	 * Returns the site corresponding to the GUID, or <code>null</code> if this server does not know about that site.
	 * @param guid the Global Unique Identifier(guid) of the site to retrieve
	 * @return reference to the site of that server corresponding to the guid specified.
	 */
	public Site getSiteByGuid(String guid) throws WTException {

		Enumeration e = getAllSites();
		Site site = null;
		Repository repository = null;
		while (e.hasMoreElements()) {
			site = (Site) e.nextElement();
			repository = getRepository(site);
			if (repository != null && repository.getGuid().equals(guid)) {
				return erazeSecurityInfo(site);
			}
		}
		return null;
	}

	/**
	 * Returns the site corresponding to the given Ufid.
	 * @param ufid the ufid to retrieve.
	 * @return reference to the site of that server corresponding to the guid of the ufid.
	 */
	public Site getSiteByUfid(Ufid ufid) throws WTException {
		Site best = getSiteByGuid(ufid.getGuid());
		return erazeSecurityInfo(best);
	}

	/**
	 * Register a repository with the given site.
	 */
	public void registerUfidRepository(Site site, Repository repository) throws WTException {
		Repository existing = site.getRepository();
		if (existing != null && existing.equals(repository)) {
			return;
		}

		Transaction trx = new Transaction();
		try {
			trx.start();
			PersistenceServerHelper.manager.lock(site);
			site = (Site) PersistenceHelper.manager.refresh(site);
			site.setRepository(repository);
			site = (Site) PersistenceHelper.manager.save(site);
			trx.commit();
			trx = null;
		} catch (WTPropertyVetoException vex) {
			throw new WTException(vex);
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
	}

	/**
	 * Unregister a repository with the given site.
	 */
	public void unregisterUfidRepository(Site site) throws WTException {
		registerUfidRepository(site, null);
	}

	/**
	 * Return the repository affiliated with the given site.  For the local master, the local repository is returned.
	 */
	public Repository getRepository(Site site) throws WTException {
		if (site.isLocalMaster()) {
			return FederatableServerHelper.getLocalRepository();
		}
		return site.getRepository();
	}

	/**
	 * retrieves the cached site security object
	 * @param siteSecReference the object reference of the SiteSecurity Object.
	 * @throws WTException
	 */

	public SiteSecurity getSiteSecurity(ObjectReference siteSecReference) throws WTException {
		return siteInfoCache.getCachedSiteSecurity(siteSecReference);
	}

	/**
	 * updates cached siteSecurity objects
	 * @param siteSecurity - the passed site security which needs to be updated in cache
	 * @throws WTException
	 */
	public void updateSiteSecurity(SiteSecurity siteSecurity) throws WTException {
		siteInfoCache.upDateCachedSiteSecurity(siteSecurity);
	}

	//<**** Proximity Related methods ***>

	/**
	 * Returns the proximity entries of the referenced site, ordered by descending proximity value.
	 * @param referenceSite site whose proximity entries are looked up
	 * @return Vector of <code>SiteProximity</code> elements
	 */
	public Vector getProximitySites(Site referenceSite) throws WTException {
		Vector proximtySites = new Vector();
		QuerySpec query = new QuerySpec();
		int index = query.addClassList(SiteProximity.class, true);
		query.appendWhere(new SearchCondition(SiteProximity.class, "roleAObjectRef.key.id", "=",
				PersistenceHelper.getObjectIdentifier(referenceSite).getId()), index, -1);
		ClassAttribute attribute = new ClassAttribute(SiteProximity.class, "proximityValue");
		query.appendOrderBy(new OrderBy(attribute, false));
		QueryResult result = PersistenceHelper.manager.find(query);
		int i = 0;
		while (result.hasMoreElements()) {
			Persistable[] objArray = (Persistable[]) result.nextElement();
			SiteProximity proximity = (SiteProximity) objArray[0];
			System.out.println("Site Name : " + proximity.getProximitySite().getName());
			proximtySites.add(i, proximity);
			i++;
		}
		return proximtySites;
	}

	/**
	 * Returns the replica sites of the given container, its child containers, or all replicas
	 * if the container is <code>null</code> or the exchange container.
	 * @param containerRef
	 * @return
	 * @throws WTException
	 **/
	public Collection getAllContentCacheServers(WTContainerRef containerRef) throws WTException {

		WTContainerRef exchangeRef = WTContainerHelper.service.getExchangeRef();
		final boolean isExchange = containerRef == null || containerRef.equals(exchangeRef);
		Enumeration e = null;
		if (isExchange) {
			e = InterSvrComHelper.service.getAllSites(exchangeRef);
		} else {
			e = InterSvrComHelper.service.getAllSites();
		}
		Site site = null;
		ArrayList<Site> list = new ArrayList<>();
		while (e.hasMoreElements()) {
			site = (Site) e.nextElement();

			if (!site.isReplica()) {
				continue;
			} else if (isExchange) {
				list.add(site);
			} else if (site.getContainerReference().equals(containerRef)) {
				list.add(site);
			} else {
				boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
				try {
					WTContainerRef parentRef = site.getContainerReference().getParentRef();
					if (parentRef.equals(containerRef)) {
						list.add(site);
					}
				} finally {
					SessionServerHelper.manager.setAccessEnforced(isEnforced);
				}
			}
		}
		return list;
	}

	/**
	 * register a new ccs site
	 * @param companyName suffix of the site name
	 * @param siteUrl url of the site
	 * @param serverHost passed on to the creation of the CCS related objects
	 * @param serverPort passed on to the creation of the CCS related objects
	 * @param containerRef container of the site
	 * @exception WTException thrown if the site can not be registered
	 */
	public void registerCCS(String companyName, String siteUrl, String serverHost,
			String serverPort, WTContainerRef containerRef) throws WTException {
		Transaction trx = new Transaction();
		Site site = null;
		WTPrincipal userPrinciple = null;
		try {

			userPrinciple = SessionHelper.getPrincipal();
			SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
			trx.start();
			site = Site.newSite();
			String siteName = containerRef.getName() + "_" + companyName;
			Object[] args = new Object[1];
			args[0] = siteName;
			logger.info(WTMessage.getLocalizedMessage(RESOURCE, intersvrcomResource.CREATING_SITE, args));
			site.setName(siteName);
			site.setUrl(siteUrl); 
			site.setDescription("This is a CCS Site");
			site.setMaster(false);
			site.setReplica(true);
			site.setReadOnly(false);
			site.setLocalMaster(false);
			site.setContainerReference(containerRef);
			site.setDomainRef(containerRef.getReferencedContainer().getSystemDomainReference());
			site.setStatus(1);
			site = (Site) PersistenceHelper.manager.save(site);
			logger.info(WTMessage.getLocalizedMessage(RESOURCE, intersvrcomResource.CREATED_SITE, args));
			//creating link now
			logger.info("Creating site principal link for site" + site + ", Principal - " + SessionHelper.manager.getPrincipal());
			SiteToSitePrincipalLink sitePrincipalLink = SiteToSitePrincipalLink.newSiteToSitePrincipalLink(SessionHelper.manager.getPrincipal(), site);
			sitePrincipalLink.setDomainRef(WTContainerHelper.getExchangeRef().getReferencedContainer().getSystemDomainReference());
			sitePrincipalLink = (SiteToSitePrincipalLink) PersistenceHelper.manager.store(sitePrincipalLink);
			StandardFvService.createCCSRelatedObjects(site, serverHost, serverPort);
			site = (Site) PersistenceHelper.manager.refresh(site);
			site.setStatus(1);
			site.setReadOnly(false);
			site = (Site) PersistenceHelper.manager.save(site);
			trx.commit();
			trx = null;

		} catch (wt.util.WTPropertyVetoException pve) {
			throw new WTException(pve);
		} catch (WTException e) {
			logger.error("Exception while registering CCS", e);
			if (site != null) {
				siteInfoCache.flushAllSites();
				siteInfoCache.remove(site.getUrl());
				siteInfoCache.remove(site.getName());
			}
			throw new WTException(RESOURCE, intersvrcomResource.SITE_REGISTRATION_FAILED, null);
		} finally {
			if (userPrinciple != null) {
				SessionContext.setEffectivePrincipal(userPrinciple);
			}
			if (trx != null) {
				trx.rollback();
			}
		}
	}

	/**
	 * deletes a site together with its vaults, hosts and cleanup schedule
	 * @param site - the site to delete
	 * @throws WTException
	 */
	public void deleteSiteCascade(Site site) throws WTException {
		Class theClass = ReplicaVault.class;
		QuerySpec spec = new QuerySpec(theClass);
		final int[] indexVault = new int[0];
		//get all vaults associated to site so we can delete them
		QueryResult result = PersistenceHelper.manager.navigate(site, "vault", SiteVaultLink.class);
		Transaction trx = new Transaction();
		try {
			trx.start();
			PersistenceServerHelper.manager.lock(site);
			try {
				site.setStatus(2);
			} catch (WTPropertyVetoException vex) {
				throw new WTException(vex);
			}
			PersistenceHelper.manager.save(site);
			while (result.hasMoreElements()) {
				Vault vault = (Vault) result.nextElement();
				PersistenceHelper.manager.delete(vault);
			}
			//remove the cleanup rule
			FvHelper.service.deleteAutoCleanupRuleAndSchedule(site.getName());
			//remove the host
			result = PersistenceHelper.manager.navigate(site, "host", SiteHostLink.class);
			while (result.hasMoreElements()) {
				FvHost host = (FvHost) result.nextElement();
				PersistenceHelper.manager.delete(host);
			}
			PersistenceHelper.manager.delete(site);
			trx.commit();
			trx = null;
		} finally {
			if (trx != null) {
				trx.rollback();
			}
		}
	}
	
	/**
	 * Read-only avaialability of CCS installables.
	 * @return - <code>HashMap</code> keyed by installable name, or <code>null</code> if none is readable.
	 * <br>Each value is a HashMap with the keys "isFilePresent" (Boolean),
	 * "fileSize" (String, in MB) and "fileTimestamp" (Long).
	 * @throws WTException.
	 */
	public HashMap getAvailabilityOfCCSInstallables() throws WTException {
		HashMap availableInstallablesMap = null;
		HashMap fileInfoMap = null;

		Set installableNameSet = InterSvrComConstants.installableToPathMap.keySet();
		Iterator iterator = installableNameSet.iterator();
		// convert from bytes to megabytes (1 MB = 1,048,576 bytes)
		final Float bytesToMegabyte = new Float(1 * 1024 * 1024);
		String installableName = null;
		String filePath = null;
		File theFile = null;

		while (iterator.hasNext()) {
			installableName = (String) iterator.next();
			filePath = InterSvrComConstants.installableToPathMap.get(installableName);
			theFile = new File(filePath);

			if (theFile != null && theFile.exists() && theFile.isFile() && theFile.canRead()) {
				if (availableInstallablesMap == null) {
					availableInstallablesMap = new HashMap();
				}
				fileInfoMap = new HashMap();

				long fileSize = theFile.length();
				fileInfoMap.put("isFilePresent", new Boolean(true));
				NumberFormat format = NumberFormat.getInstance();
				format.setMaximumFractionDigits(2);
				fileInfoMap.put("fileSize", format.format(fileSize / bytesToMegabyte.floatValue()) + " " + FILESIZE);
				Long fileTimestamp = new Long(theFile.lastModified());
				fileInfoMap.put("fileTimestamp", fileTimestamp);
				availableInstallablesMap.put(installableName, fileInfoMap);
			}
		}
		return availableInstallablesMap;
	}

	/**
	 * returns the sites the given user has permission to see.
	 * @param currentUser the user
	 * @return
	 * @throws WTException
	 */
	public ArrayList getAllSites(WTUser currentUser) throws WTException {
		logger.debug("getAllSites : user=" + currentUser);
		ArrayList list = new ArrayList();
		Site site = null;
		ArrayList allSites = (ArrayList) siteInfoCache.getAllSites(currentUser);
		for (Iterator sitesIt = allSites.iterator(); sitesIt.hasNext();) {
			site = (Site) sitesIt.next();
			list.add(erazeSecurityInfo(site));
		}
		return list;
	}

	/**
	 * This method is used to obtain site object form its name.
	 * @param user -  <code>WTUser</code> for whom the site object need to be obtained
	 * @param siteName site object name
	 * @return - <code>Site</code>The user <code>Site</code> object
	 */
	public Site getSiteByName(WTUser user, String siteName) throws WTException {
		return siteInfoCache.getSiteByName(user, siteName);
	}

	/**
	 * Returns the given site security, or a new one if it is <code>null</code>.
	 **/
	private SiteSecurity validateCreateSecurity(SiteSecurity siteSec) throws WTException {
		if (siteSec == null) {
			siteSec = SiteSecurity.newSiteSecurity();
		}
		return siteSec;
	}

	/**
	 * This is used to validate site security information
	 **/
	public static void validateSecurity(Site site, SiteSecurity siteSec) throws WTException {
		if (siteSec == null) {
			if (InterSvrComHelper.service.getLocalSite().getUrl().equals(site.getUrl())) {
				throw new WTException(RESOURCE, intersvrcomResource.LOCAL_SITE_NO_SECURITY, new Object[] { site.getName() });
			}
			throw new WTException(RESOURCE, intersvrcomResource.REMOTE_SITE_NO_SECURITY, new Object[] { site.getName() });
		}
	}

	/**
	 * Replaces the security reference of the site by a reference holding only the object identifier.
	 * @param site the site
	 * @return Site the site
	 */
	private Site erazeSecurityInfo(Site site) throws WTException {
		if (site == null) {
			return site;
		}
		ObjectReference securityReference = site.getSecurityReference();
		if (securityReference == null) {
			return site;
		}
		if (securityReference.getKey() == null) {
			securityReference.deflate();
			return site;
		}
		ObjectReference newRef = ObjectReference.newObjectReference((ObjectIdentifier) securityReference.getKey());
		try {
			site.setSecurityReference(newRef);
		} catch (wt.util.WTPropertyVetoException pve) {
			throw new WTException(pve);
		}
		return site;
	}

	/**
	 * use to check for duplicates.
	 * @param site
	 * @param eventType
	 */
	private void checkForDuplicateSiteOrURL(Site site, String eventType) throws WTException {
		Boolean duplicateUrl = new Boolean(false);
		try {
			duplicateUrl = WTProperties.getServerProperties().getProperty("wt.intersvrcom.duplicateURL", false);

		} catch (IOException ioe) {
			throw new WTException(ioe);
		}

		Enumeration enumeration = getAllSites();
		while (enumeration.hasMoreElements()) { // loop through all the sites
			Site adminSite = (Site) enumeration.nextElement();
			if (eventType.equals("PRE_MODIFY") &&
					PersistenceHelper.getObjectIdentifier(site).getId() == PersistenceHelper.getObjectIdentifier(adminSite)
							.getId()) {
				continue;
			}
			if (adminSite.getName().equalsIgnoreCase(site.getName())) { //same name
				Object[] args = new Object[1];
				args[0] = site.getName();
				throw new SiteExistsException(RESOURCE, intersvrcomResource.SITE_EXISTS, args);
			}
			if (!duplicateUrl && adminSite.getUrl().equalsIgnoreCase(site.getUrl())) { //same url
				Object[] args = new Object[2];
				args[0] = site.getUrl();
				args[1] = adminSite.getName();
				throw new URLExistsException(RESOURCE, intersvrcomResource.URL_EXISTS, args);
			}
		}
	}

	/**
	 * Check to see if trying to delete the master site.
	 */
	private void checkForMasterDelete(Site site) throws WTException {
		Site masterSite = getLocalSite();
		if (masterSite != null && masterSite.getUrl().equals(site.getUrl())) {
			Object[] args = new Object[1];
			args[0] = site.getName();
			throw new DeleteMasterSiteException(RESOURCE, intersvrcomResource.DELETE_MASTER_SITE, args);
		}
	}

	/**
	 * Updates local master site attributes to  (value of WTProperties) wt.intersvrcom.site.masterURL
	 * Initializes the default master site schema.
	 **/
	private void initSiteSchema() throws ManagerException {
		boolean enforce = true;
		try {
			enforce = SessionServerHelper.manager.setAccessEnforced(false);

			Site mySite = null;
			Site mySiteMaster = null;
			try {
				Enumeration enumeration = InterSvrComHelper.service.getAllSites();

				WTProperties props = WTProperties.getServerProperties();
				String siteName = null;
				Boolean gzipProperty = null;
				while (enumeration.hasMoreElements()) {
					Site msite = (Site) enumeration.nextElement();
					if (msite.isLocalMaster() != true) {
						siteName = msite.getName();
						gzipProperty = (props.getProperty("wt.intersvrcom.transport.site." + siteName + ".useGzip", true)
								? new Boolean(true)
								: new Boolean(false));
						siteInfoCache.setTransportTypeByName(siteName, gzipProperty);
					}
				}

				if (InterSvrComHelper.service.getAllSites().hasMoreElements()) {
					mySite = InterSvrComHelper.service.getLocalSite();
				} else {
					String warningLine = "WARNING!!! Local Master Site Does Not Exist. Creating A New One Using URL: " + MASTER_URL;
					logger.warn(
							"***************************************************************************************************" +
									"\n" + warningLine + "\n");
					AdminDomainRef sysRef = AdministrativeDomainHelper.getAdminDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN);
					if (sysRef != null) {
						Site site = Site.newSite();
						try {
							site.setName("master"); 
							site.setUrl(MASTER_URL); 
							site.setDomainRef(sysRef);
							site.setLocalMaster(true);
							site.setMaster(false);
							site.setReplica(false);
							site.setProdReplPeer(false);
						} catch (wt.util.WTPropertyVetoException pve) {
							logger.fatal(
									"ERROR: in creating default master site. Not valid site name or Url in properties.");
							throw new ManagerException(this, pve);
						}
						Transaction trx = new Transaction();
						try {
							trx.start();
							site = (Site) PersistenceHelper.manager.save(site);
							generateKeyPair(site);
							MASTER_SITE_NAME = site.getName();
							trx.commit();
							trx = null;
						} finally {
							if (trx != null) {
								trx.rollback();
							}
						}
					} else /* if sysRef == null */
					{
						System.err.println(
								"StandardInterSvrComService: failed to get System Domain (ok if installation.)");
					}
					return;
				}

				//If local master does not have default (value in wt.properties) URL, or is a replication/proddev, update it
				if (mySite != null) {
					MASTER_SITE_NAME = mySite.getName();
					mySiteMaster = InterSvrComHelper.service.getSite(MASTER_URL);
					if (mySiteMaster != null && !mySiteMaster.isLocalMaster()) {
						throw new ManagerException(this,
								"ERROR: The URL specified in wt.properties with entry wt.httpgw.url.anonymous: " +
										MASTER_URL + " has been taken by Site: " + mySiteMaster.getName());
					}
					boolean warnMaster = false;
					Transaction trx = new Transaction();
					try {
						trx.start();
						if (mySite.isMaster() || mySite.isReplica() || mySite.isProdReplPeer() ||
								!mySite.getUrl().equals(MASTER_URL)) {
							PersistenceServerHelper.manager.lock(mySite);
							mySite = (Site) PersistenceHelper.manager.refresh(mySite);
						}
						if (mySite.isMaster() || mySite.isReplica() || mySite.isProdReplPeer()) {
							mySite.setReplica(false);
							mySite.setMaster(false);
							mySite.setProdReplPeer(false);
							warnMaster = true;
						}
						if (!mySite.getUrl().equals(MASTER_URL)) {
							mySite.setUrl(MASTER_URL);
							warnMaster = true;
						}
						if (warnMaster) {
							String sepStars = "***************************************************************************************************";
							String warningLine1 = "WARNING!!! Master Site is modified: Either its attributes are reset, or it's URL is reset corresponding to the system's anonymous URL";
							String warningLine2 = "WARNING!!! The External Vault, Content Replication and Product Replication might not work properly.";
							String warningLine3 = "WARNING!!! Please make sure this modification is correct by checking Replication Administrator | Site Manager";
							logger.warn(sepStars + "\n" + warningLine1 + "\n" + warningLine2 + "\n" + warningLine3 + "\n" +
									sepStars + "\n");
							mySite = (Site) PersistenceHelper.manager.save(mySite);
							trx.commit();
							trx = null;
						}
					} finally {
						if (trx != null) {
							trx.rollback();
						}

						boolean updateMyAlgorithm = false;
						String siteSecurityAlgorithm = null;
						// To avoid NPE
						try {
							siteSecurityAlgorithm = mySite.getSecurity().getPrv().getAlgorithm();
						} catch (Exception e) {
							logger.debug("Exception while getting SiteSecurityAlgorithm for site " + mySite + " - " + e.getMessage());
							updateMyAlgorithm = true;
						}

						if (siteSecurityAlgorithm != null && !siteSecurityAlgorithm.equalsIgnoreCase(SIGNATURE_ALGORITHM)) {
							updateMyAlgorithm = true;
						}

						if (updateMyAlgorithm) {
							logger.debug( " Modifying algorithm  ---------");
							generateKeyPair(mySite);
							notifyAdmin();
						}
					}
				} else /* if mySite is null */ {

					String sepStars = "***************************************************************************************************";
					String warningLine1 = "WARNING!!! Local Master Site does not exist. This is likely not during installation. This is a potential error.";
					String warningLine2 = "WARNING!!! Please make sure this modification is correct by checking Replication Administrator | Site Manager";
					String warningLine3 = "WARNING!!! The External Vault, Content Replication and Product Replication might not work properly.";
					String warningLine4 = "WARNING!!! Local Master Site Does Not Exist. Creating A New One Using URL: " + MASTER_URL;
					logger.warn(sepStars + "\n" + warningLine1 + "\n" + warningLine2 + "\n" + warningLine3 + "\n" +
							warningLine4 + "\n" + sepStars + "\n");
					AdminDomainRef sysRef = AdministrativeDomainHelper.getAdminDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN);
					if (sysRef == null) {
						logger.fatal("ERROR: StandardInterSvrComService: failed to get System Domain");
						throw new ManagerException(this, "ERROR: StandardInterSvrComService: failed to get System Domain");
					}
					mySiteMaster = Site.newSite();
					try {
						mySiteMaster.setName("master");
						mySiteMaster.setUrl(MASTER_URL);
						mySiteMaster.setDomainRef(sysRef);
						mySiteMaster.setLocalMaster(true);
						mySiteMaster.setMaster(false);
						mySiteMaster.setReplica(false);
						mySiteMaster.setProdReplPeer(false);
					} catch (wt.util.WTPropertyVetoException pve) {
						logger.fatal(
								"ERROR: in creating default master site. Not valid site name or Url in properties.");
						throw new ManagerException(this, pve);
					}
					mySiteMaster = (Site) PersistenceHelper.manager.save(mySiteMaster);
				}
			} catch (wt.util.WTPropertyVetoException pve) {
				logger.fatal("initializing default master site", pve);
				throw new ManagerException(this, pve, "ERROR: in initializing default master site.");
			} catch (WTException wte) {
				logger.fatal("initializing default master site", wte);
				if (wte instanceof ManagerException) {
					throw (ManagerException) wte;
				}
			} catch (java.io.IOException ioe) {
				logger.fatal("initializing default master site", ioe);
				throw new ManagerException(this, ioe, "ERROR: in initializing default master site.");
			}
		} finally {
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}
	}

	/**
	 * This returns true if the protocols and the hosts of both urls match (hosts ignoring case) and the rest of the urls are the same.
	 * @param urlAAA
	 * @param urlBBB
	 * @return
	 **/
	private boolean testEquivalentUrlIgnoringHostNameCase(String urlAAA, String urlBBB) {
		try {
			URL a = new URL(urlAAA);
			String aHost = a.getHost();
			String aProtocol = a.getProtocol();
			URL b = new URL(urlBBB);
			String bHost = b.getHost();
			String bProtocol = b.getProtocol();
			if (aHost.equalsIgnoreCase(bHost) && aProtocol.equalsIgnoreCase(bProtocol)) {
				String remainingPartOfA = urlAAA.substring(urlAAA.indexOf(aHost) + aHost.length());
				String remainingPartOfB = urlBBB.substring(urlBBB.indexOf(bHost) + bHost.length());
				return (remainingPartOfA.equals(remainingPartOfB));
			}
			return false;
		} catch (MalformedURLException me) {
			return false;
		}
	}

	/**
	 * public accessor for the static siteInfoCache
	 */
	public static SiteInfoCache getSiteInfoCache() {
		return siteInfoCache;
	}

	private void initializeSiteInfo() throws WTException {
		if (siteInfoCache == null) {
			try {
				siteInfoCache = new SiteInfoCache();
				siteInfoCache.initialize();
			} catch (Exception e) {
				if (e instanceof WTException) {
					throw (WTException) e;
				} else {
					throw new WTException(e);
				}
			}
		}
	}

	/**
	 * Returns whether the content sent to the given site should be compressed.
	 */
	public static boolean compressContentFor(String siteUrl) throws WTException {
		Boolean value = siteInfoCache.getTransportTypeByUrl(siteUrl);
		if (value == null) {
			Site theSite = InterSvrComHelper.service.getSite(siteUrl);
			if (theSite != null) {
				try {
					WTProperties props = WTProperties.getServerProperties();
					String siteName = theSite.getName();
					value = (props.getProperty("wt.intersvrcom.transport.site." + siteName + ".useGzip", true)
							? new Boolean(true)
							: new Boolean(false));
				} catch (java.io.IOException ioe) {
					logger.error(
							"@StandardInterSvrComService/compressContentFor: Could not open wt.properties file ... using compression for site" +
									theSite.getName(),
							ioe);
					value = new Boolean(true);
				}
			} else {
				value = new Boolean(true);
			}
			siteInfoCache.setTransportTypeByUrl(siteUrl, value);
		}
		return value.booleanValue();
	}

	/**
	 * Builds the UNION ALL query over the exchange and organization containers.
	 */
	private CompoundQuerySpec buildCompound() throws WTException {
		CompoundQuerySpec compoundQuerySpec = new CompoundQuerySpec();
		try {
			compoundQuerySpec.setSetOperator(SetOperator.UNION_ALL);
		} catch (WTPropertyVetoException e) {
			logger.error("", e);
			throw new WTException(e);
		}
		compoundQuerySpec.setAdvancedQueryEnabled(true);

		QuerySpec query1 = buildFirstCompoundSubUnit();
		QuerySpec query2 = buildSecondCompoundSubUnit();

		compoundQuerySpec.addComponent(query1);
		compoundQuerySpec.addComponent(query2);
		return compoundQuerySpec;
	}

	/**
	 * Selects name, class name, id and description of the exchange containers.
	 * @return
	 */
	private static QuerySpec buildFirstCompoundSubUnit() throws WTException {
		QuerySpec query = new QuerySpec();
		query.setAdvancedQueryEnabled(true);
		int exc1Idx = query.addClassList(ExchangeContainer.class, false);
		int[] exc1Idxs = new int[] { exc1Idx };

		String columnName = "containerInfo.name";
		ClassAttribute classAtt = new ClassAttribute(ExchangeContainer.class, columnName);
		query.appendSelect(classAtt, exc1Idxs, false);

		columnName = "thePersistInfo.theObjectIdentifier.classname";
		classAtt = new ClassAttribute(ExchangeContainer.class, columnName);
		query.appendSelect(classAtt, exc1Idxs, false);

		columnName = "thePersistInfo.theObjectIdentifier.id";
		classAtt = new ClassAttribute(ExchangeContainer.class, columnName);
		query.appendSelect(classAtt, exc1Idxs, false);

		// Add description
		columnName = "containerInfo.description";
		classAtt = new ClassAttribute(ExchangeContainer.class, columnName);
		query.appendSelect(classAtt, exc1Idxs, false);

		return query;
	}

	/**
	 * Selects name, class name, id and description of the organization containers.
	 * @return
	 */
	private static QuerySpec buildSecondCompoundSubUnit() throws WTException {
		QuerySpec query = new QuerySpec();
		query.setAdvancedQueryEnabled(true);
		int exc1Idx = query.addClassList(OrgContainer.class, false);

		String columnName = "containerInfo.name";
		ClassAttribute classAtt = new ClassAttribute(OrgContainer.class, columnName);
		query.appendSelect(classAtt, exc1Idx, false);

		columnName = "thePersistInfo.theObjectIdentifier.classname";
		classAtt = new ClassAttribute(OrgContainer.class, columnName);
		query.appendSelect(classAtt, exc1Idx, false);

		columnName = "thePersistInfo.theObjectIdentifier.id";
		classAtt = new ClassAttribute(OrgContainer.class, columnName);
		query.appendSelect(classAtt, exc1Idx, false);

		// Add description
		columnName = "containerInfo.description";
		classAtt = new ClassAttribute(OrgContainer.class, columnName);
		query.appendSelect(classAtt, exc1Idx, false);

		return query;
	}

	/**
	 *
	 */
	private Class getClassObjectByName(String classNameStr) throws WTException {
		Class retVal = null;
		try {
			retVal = Class.forName(classNameStr.trim());
		} catch (ClassNotFoundException e) {
			throw new WTException(e);
		}
		return retVal;
	}

	private static void startUpgradeCCSQueue(String siteUrl, SiteChecksumLevel siteChecksumObj) throws WTException {
		ProcessingQueue queue = QueueHelper.manager.getQueue(CCS_QUEUE_NAME);
		if (queue == null) {
			queue = QueueHelper.manager.createQueue(CCS_QUEUE_NAME);
			QueueHelper.manager.startQueue(queue);
		}
		boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			queue.addEntry(SessionHelper.manager.getAdministrator(), "invokeCCSUpgrade", CLASSNAME,
					new Class[] { String.class, SiteChecksumLevel.class }, new Object[] { siteUrl, siteChecksumObj });
		} finally {
			SessionServerHelper.manager.setAccessEnforced(accessEnforced);
		}
	}

	public static void upgradeCCS(String siteUrl, SiteChecksumLevel siteChecksumObj)
			throws WTException {
		logger.trace("In upgradeCCS...");

		Transaction transaction = null;
		Site tempSite = null;
		Site site = null;

		if (logger.isDebugEnabled()) {
			logger.debug("replicaURL=" + siteUrl);
			logger.debug("siteChecksumObj=" + siteChecksumObj);
		}

		if (siteChecksumObj != null) { //a null siteChecksumObj marks a dummy call

			try {
				MethodContext.getContext();
			} catch (MethodServerException mse) {
				new MethodContext("", null);

			}

			boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				SessionContext.newContext();
				SessionHelper.manager.setAdministrator();

				site = InterSvrComHelper.service.getSite(siteUrl);

				if (site == null) {
					logger.warn(" No site is present corresponding to the siteUrl " + siteUrl);
				} else {
					// check site status. If site status is ONLINE (1) or 0 then change site status to UPDATE_IN_PROCESS (4)
					int siteStatus = site.getStatus();
					logger.debug("upgradeCCS: status of site " + site.getName() + siteStatus);

					if (siteStatus == 1 || siteStatus == 0) {

						try {

							transaction = new Transaction();
							transaction.start();

							PersistenceServerHelper.manager.lock(site, 60, 1);
							tempSite = (Site) PersistenceServerHelper.manager.restore(site);
							siteStatus = tempSite.getStatus();
							if (siteStatus == 1 || siteStatus == 0) {
								try {
									logger.debug("Updating site status to " +
											"UPDATE_IN_PROCESS");
									tempSite.setStatus(4);
								} catch (WTPropertyVetoException wtpv) {
									throw new WTException(wtpv);
								}
								PersistenceHelper.manager.save(tempSite);
							}

							transaction.commit();
							transaction = null;
						} finally {
							if (transaction != null) {
								transaction.rollback();
							}
						}

						logger.trace("[CCS_MANAGE]  Emitting router Event ");

						CCSUpgradeEvent event = CCSUpgradeEvent.newCCSUpgradeEvent(
								"wt.intersvrcom.StandardInterSvrComService.performCCSUpgradeStreaming",
								new Serializable[] { siteUrl, siteChecksumObj });
						((StandardRoutingService) ManagerServiceFactory.getDefault().getManager(StandardRoutingService.class))
								.getManagerService().dispatchVetoableEvent(event, event.getEventKey());

						logger.trace("[CCS_MANAGE]  Successfully dispatched router event " + event + " Event Key " +
								event.getEventKey());
					}

				}
			} catch (Exception e) {
				logger.error("Upgrading CCS. Pulling.", e);
				site = InterSvrComHelper.service.getSite(siteUrl);

				if (site == null) {
					logger.warn(" No site is present corresponding to the siteUrl " + siteUrl);
					return;
				}
				int siteStatus = site.getStatus();

				// reset UPDATE_IN_PROCESS (4) to ONLINE (1)
				if (siteStatus == 4) {

					transaction = new Transaction();
					try {
						transaction.start();

						PersistenceServerHelper.manager.lock(site);
						tempSite = (Site) PersistenceServerHelper.manager.restore(site);
						siteStatus = tempSite.getStatus();
						if (siteStatus == 4) {
							try {
								logger.debug("Updating site status to ONLINE");
								tempSite.setStatus(1);
							} catch (WTPropertyVetoException wtpv) {
								throw new WTException(wtpv);
							}
							PersistenceHelper.manager.save(tempSite);
						}

						transaction.commit();
						transaction = null;
					} finally {
						if (transaction != null) {
							transaction.rollback();
						}
					}
				}

			} finally {
				SessionServerHelper.manager.setAccessEnforced(accessEnforced);
			}
		} else {
			logger.trace("[CCS_MANAGE]  Dummy call - Means broadCastConfiguration done sucessfully");
		}
	}

	public static void receiveCCSUpgrade(String fileName, Integer filetype, InputStream is) throws WTException {
		if (logger.isTraceEnabled()) {
			logger.trace("[CCS_MANAGE]  In ReceiveCCSUpgrade with  " + fileName);
		}

		String filePath = null;
		String baseDir = null;
		switch (filetype) {
		case 0:
			baseDir = InterSvrComConstants.CCS_INSTALL_DIR;
			filePath = InterSvrComConstants.CCS_INSTALL_DIR + File.separator + fileName;
			break;
		case 1:
			baseDir = InterSvrComConstants.CCS_UPGRADE_DIR;
			filePath = InterSvrComConstants.CCS_UPGRADE_DIR + File.separator + fileName;
			break;
		case 3:
			baseDir = InterSvrComConstants.CCS_THIRD_PARTY_INSTALL_DIR;
			filePath = InterSvrComConstants.CCS_THIRD_PARTY_INSTALL_DIR + File.separator + fileName;
			break;
		default:
			break;
		}

		File file = new File(filePath);
		if (baseDir != null) {
			try {
				if (!isInsideDirectory(new File(baseDir), file)) {
					throw new WTException("Invalid file name - " + fileName);
				}
			} catch (IOException ioe) {
				throw new WTException(ioe);
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("[CCS_MANAGE]  Writing to file " + file);
		}

		FileOutputStream os = null;
		try {
			os = new FileOutputStream(file);
			byte[] bytes = new byte[bufferSize];
			int i = 0;

			while ((i = is.read(bytes, 0, bytes.length)) > 0) {
				try {
					os.write(bytes, 0, i);
				} catch (IOException ioexp) {
					logger.error(WTMessage.getLocalizedMessage(RESOURCE, intersvrcomResource.FILE_WRITE_FAILED,
							new Object[] { filePath }), ioexp);
					throw ioexp;
				}
			}
		} catch (Throwable t) {
			logger.error(WTMessage.getLocalizedMessage(RESOURCE, intersvrcomResource.FILE_STORE_FAILED,
					new Object[] { filePath }), t);
			throw new WTException(t);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Throwable t) {
					// unable to flush and close a stream
					logger.error(WTMessage.getLocalizedMessage(RESOURCE, intersvrcomResource.FILE_CLOSE_FAILED,
							new Object[] { filePath }), t);
					throw new WTException(t);
				}
			}
		}

	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.startsWith(prefix);
	}

	public static StandardInterSvrComService newStandardInterSvrComService() throws WTException {
		StandardInterSvrComService serv = new StandardInterSvrComService();
		serv.initialize();
		return serv;
	}

	public static void createCCSUpgradeStreamingScheduleRecord(boolean immediateMode, long interval, long schItemNo,
			String replicaURL, SiteChecksumLevel siteChecksumObj) throws WTException {

		Transaction trx = new Transaction();
		ScheduleItem schItem;
		WTPrincipal originator = SessionHelper.getPrincipal();
		SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());

		try {

			trx.start();

			Timestamp st = new Timestamp(System.currentTimeMillis());
			
			schItem = ScheduleItem.newScheduleItem();

			if (CCS_SCHEDULE_NAME != null) {
				schItem.setItemName(CCS_SCHEDULE_NAME);
			}
			if (CCS_DESCRIPTION != null) {
				schItem.setItemDescription(CCS_DESCRIPTION);
			}
			if (st != null) {
				schItem.setStartDate(st);
			}
			if(CCS_QUEUE_NAME!= null){
			    schItem.setQueueName(CCS_QUEUE_NAME);
			}

			schItem.setImmediateMode(immediateMode);
			
			schItem.setToBeRun(schItemNo);
			schItem.setPeriodicity(interval);

			final String targetClass = CLASSNAME;
			final String targetMethod = CCS_TARGET_METHOD;
			try {
				if (targetClass != null && targetMethod != null) {
					schItem.setMethod(targetClass, targetMethod);
				}
			} catch (java.lang.IllegalArgumentException iae) {
				throw new WTException(iae);
			}

			//setting the replica url and checksum arguments
			ScheduleMethodArg[] schArgs = new ScheduleMethodArg[2];
			try {
				PrimitiveArg primitiveArg = PrimitiveArg.newPrimitiveArg();
				primitiveArg.setArgVal(new MethodArgument(String.class, replicaURL));
				primitiveArg.setSequenceNumber(0);
				schArgs[0] = primitiveArg;
				primitiveArg = PrimitiveArg.newPrimitiveArg();
				primitiveArg.setArgVal(new MethodArgument(SiteChecksumLevel.class, siteChecksumObj));
				primitiveArg.setSequenceNumber(1);
				schArgs[1] = primitiveArg;
			} catch (Exception e) {
				throw new WTException(e);
			}

			logger.trace("[CCS_MANAGE]  Arg1---" + schArgs[0]);
			SchedulingHelper.service.addItem(schItem, schArgs);
			logger.debug("FINISHED...scheduleName=" + CCS_SCHEDULE_NAME);
			logger.debug("\n\nScheduleItem saved");

			trx.commit();
			trx = null;
		} catch (Exception e) {
			throw new WTException(e);
		} finally {
			SessionContext.setEffectivePrincipal(originator);
			if (trx != null) {
				trx.rollback();
			}
		}
	}
	
	/**
	 * Asks the replica to pull each file to download from the master, then updates the site status.
	 * @param theServ
	 * @param pArgs replica url and <code>SiteChecksumLevel</code>
	 * @throws WTException
	 */
	public static void performCCSUpgradeStreaming(Serializable theServ, 
	         Serializable[] pArgs) throws WTException {
		
		logger.trace("[CCS_MANAGE]  Starting with the streaming of the files to the replica");
		String replica_url = (String) pArgs[0];
		SiteChecksumLevel site_Checksum_Level = (SiteChecksumLevel) pArgs[1];
		logger.debug("[CCS_MANAGE]  Replica_url " + replica_url);
		logger.debug("[CCS_MANAGE]  SiteChecksumLevel " + site_Checksum_Level.toString());
		
		String fileToStream="";
		int file_type;
		String filePath="";
		boolean isStreamCompletedSuccessfully=false; 

		HashMap files_map = site_Checksum_Level.getCollectiveFilesToDownloadMap();
		
			try {			
		    
				if (files_map != null && files_map.size() > 0)
    			{
    				logger.debug("[CCS_MANAGE]  files_map  " + files_map.toString());
    			
    				for (Iterator it = files_map.keySet().iterator(); it.hasNext();) {
    					filePath = (String) it.next();  
    					
    					fileToStream = filePath.substring(filePath.lastIndexOf(File.separator)+1, filePath.length());					
    					file_type = ((Integer) files_map.get(filePath)).intValue();  

    					logger.debug("[CCS_MANAGE]  File to Stream " + fileToStream + "File Path " + filePath);					

    					
    					try {
    						logger.trace("[CCS_MANAGE]invoking remotePullAndStoreUpdate on replica.");    						

    						MethodInvocationDesc minv = MethodInvocationDesc.newMethodInvocationDesc();
    						minv.setTargetClass("wt.intersvrcom.StandardInterSvrComService");
    						minv.setTargetMethod("remotePullAndStoreUpdate");
    						
    						String masterSiteURL = MASTER_URL;
    						
    						String[] argTypes = { String.class.getName(), Integer.class.getName(),
    								String.class.getName(), Boolean.class.getName() };

    						boolean useGzip = compressContentFor(replica_url);
    						String fullUrl = getURLOfUpdate(fileToStream, file_type, useGzip);						
    						Serializable[] args = { fileToStream, new Integer(file_type),
    								fullUrl, new Boolean(useGzip)};
    						
    						minv.setArgTypes(argTypes);
    						minv.setArgs(args);

    						final ActionShippingItem action = ShippingHelper.service
    								.createActionShippingItem();

    						action.setDesc(minv);

    						SiteAddress routeAddress = SiteAddress.newSiteAddress();
    						TransportType transport = TransportType.newTransportType();
    						routeAddress.setAddress(replica_url);  //remote site address to go to
    						
    						transport.setTransportType(null);  //null means use default transport
    						ShippingHelper.service.sendImmediateItem(action, routeAddress,transport);
    						logger.trace("[CCS_MANAGE]invoked remotePullAndStoreUpdate successfully.");
    						
    					} catch (WTDeliveryException deliveryExp) {
    						isStreamCompletedSuccessfully = false;
    						logger.error("[CCS_MANAGE]  Delivery failed");
    						throw new WTException(deliveryExp);
    					} catch(WTPropertyVetoException propertyvetoexp){
    						isStreamCompletedSuccessfully = false;
    						throw new WTException(propertyvetoexp);
    					}    					
    				}
    			}  
				isStreamCompletedSuccessfully = true;
			 }catch(Throwable t){
			     isStreamCompletedSuccessfully = false;
			     logger.error("", t);    			 
			     throw new WTException(t);			     
			 }finally{
			     logger.debug("isStreamCompletedSuccessfully=" + isStreamCompletedSuccessfully);
			     Site site = InterSvrComHelper.service.getSite(replica_url);    					

     			if (site == null) {
     				logger.warn(" No site is present corresponding to the siteUrl " +
     						replica_url);
     			} else {
     			int status = site.getStatus();
     			logger.debug("Site status=" + status);
     			
    			if(!isStreamCompletedSuccessfully){
    			    logger.error(WTMessage.getLocalizedMessage(RESOURCE, intersvrcomResource.STREAM_INCOMPLETE,
							new Object[] { replica_url }));					
    			    
    			    // UPDATE_IN_PROCESS (4) back to ONLINE (1)
    			    if(status == 4){
    			        try{    			        
    			        logger.debug("Updating Site Status to " + "ONLINE...");
    			        site.setStatus(1);
    			        PersistenceHelper.manager.save(site);
    			        }catch(WTPropertyVetoException exp){
    			            logger.error("", exp);    			            
    			        }    			     
    			    }   			    
    			    
    			}else{
    			    logger.debug("performCCSUpgradeStreaming: status of site " + site.getName() + status);
        			// UPDATE_IN_PROCESS (4) to RESTART_REQUIRED (3)
        			if(status == 4){
        				try {
        					logger.debug("Updating Site Status to " + "RESTART_REQUIRED...");
        					site.setStatus(3);
        					PersistenceHelper.manager.save(site);
        				} catch (WTPropertyVetoException exp) {
        					logger.error("", exp);
        				}
        			}    			    
    			}	
     			}
			}
	}
	
	/**
	 * Builds the signed URL from which a replica pulls the given update file from the master site.
	 */
	private static String getURLOfUpdate(String fileToDownLoad, int file_type, Boolean useGzip) throws WTException {

		Site master_site = InterSvrComHelper.service.getLocalSite();
		String masterSiteURL = master_site.getUrl();
		if (logger.isDebugEnabled()) {
			logger.debug(" master Site " + master_site.getName());
		}

		boolean reconnection = HTTPPipeAdapter.RECONN_SUPPORTED;

		Pipe pipe = useGzip ? PipeFactory.createPipe("GZIPHttpPipe")
				: PipeFactory.createPipe("HttpPipe");

		String readMethodName = reconnection ? "performPullWithResumption" : "performPullIS";
		
		String url = masterSiteURL + "/" +
		pipe.getClass().getName() + "/" + readMethodName + "?" +
		"fileName=" + fileToDownLoad + "&fileType=" + file_type + "&" + "mk" + "=" +
		pipe.getClass().getName();

		logger.debug("Update Pull URL Of master Site : " + url);

		String signed = null;

		signed = URLAuthenticator.sign(url, (SiteSecurity)null, (Site)null);
						
		return signed;
	}

	public static void remotePullAndStoreUpdate(String fileName, Integer filetype,
			String url, Boolean useGzip) throws WTException {
		logger.trace("[CCS_MANAGE]In remotePullAndStoreUpdate ");
		logger.trace("[CCS_MANAGE] fileName = " + fileName);
		logger.trace("[CCS_MANAGE] fileType = " + filetype);		
		
		EncodingConverter ec = new EncodingConverter();
		url = ec.decode(url);

		boolean gzipped = useGzip.booleanValue();
		InputStream is = null;    		
		String sign = null;
		String site = null;
		
		try{  
			int gg  = url.indexOf("/wt.wrmf.transport.httptransport.");
			if (gg == -1){
				logger.debug("[CCS_MANAGE]Incorrect source update url - transport tag missing - "
						+ url);
				throw new WTException(("Incorrect source update url - transport tag missing - " + url));
			}
	
			String masterSiteURL = url.substring(0, gg);
	
			int qindex = url.indexOf("?");
			if (qindex == -1){
				logger.debug("[CCS_MANAGE]Incorrect source update url - parameters missing - "
						+ url);
				throw new WTException(("Incorrect source update url - parameters missing - " + url));
			}
	
			String full = url.substring(qindex);
			int signIndx = full.indexOf("sign");
			if (signIndx == -1){
				logger.debug("[CCS_MANAGE]Incorrect source update url - Signature missing - " + url);
				throw new WTException(("Incorrect source update url - Signature missing - "	+ url));
			}
	
			int siteIDex = full.indexOf("&site");
			if (siteIDex == -1) {
				logger.debug("[CCS_MANAGE]Incorrect source update url - site tag missing - " + url);
				throw new WTException(("Incorrect source update url - site tag missing - " + url));
			}	
			
			String encodedsign = full.substring(signIndx + "sign".length()+1, siteIDex);
			sign=ec.encode(encodedsign);
			site = full.substring(siteIDex);
			full = full.substring(0, signIndx-1) + "&" + "sign" + "=" + sign + site;
			String pipeClass = gzipped ? "GZIPHttpPipe" : "HttpPipe";
			logger.debug("[CCS_MANAGE]pull the stream from master site" + masterSiteURL);
			
			ActionPullItem aptmrk = ShippingHelper.service.createActionPullItem();

			String pullMethod = PullUpdateFromMaster.class.getName() + "/" +
					"findStream";
			logger.debug("[CCS_MANAGE]created ActionPullItem with " +pullMethod);
			aptmrk.setPullMethod(pullMethod);
			TransportType transport = TransportType.newTransportType();
			transport.setTransportType(pipeClass); //override this to match the transport invoked on replica that will pull
			aptmrk.setFullUrl(full);
			logger.debug("[CCS_MANAGE]masterURL = " + masterSiteURL);
			SiteAddress address = SiteAddress.newSiteAddress();
			address.setAddress(masterSiteURL);
			logger.debug("[CCS_MANAGE] requesting pull of update...");

			is = ShippingHelper.service.sendImmediateItem(aptmrk, address, transport, 1);
			
			
		}catch(WTPropertyVetoException wtpv){
			wtpv.printStackTrace();
			logger.error("[CCS_MANAGE]", wtpv);
			throw new WTException(wtpv);
		}		
		
		logger.debug("[CCS_MANAGE]is received = " + is);
		if (is != null) {			
			try {
				receiveCCSUpgrade(fileName, filetype, is);
			} finally {
				try {
					is.close();
				} catch (IOException ioe) {
					logger.debug("[CCS_MANAGE] closing pulled stream", ioe);
				}
			}
		}

	}
	
	public static void setReplicaSiteStatistic(String replica_url, Boolean read_only) throws WTException {
		logger.trace("In setReplicaSiteStatistic...");
		logger.debug("replica_url=" + replica_url + ", read_only=" + read_only);
		
		Transaction trx = null;
		Site tempsite = null;
		
		Site site1 = InterSvrComHelper.service.getSite(replica_url);
		if (site1 == null) {
			logger.warn(" No site is present corresponding to the siteUrl " +
					replica_url);
			return;
		}
		
		int status = site1.getStatus();
		logger.debug("setReplicaSiteStatistic: status of site " + site1.getName() +
				status);

		// RESTART_REQUIRED (3) or UPDATE_IN_PROCESS (4) back to ONLINE (1)
		if (!(read_only)
				&& ((status == 3) || (status == 4))) {
			trx = new Transaction();
			SessionContext previous = SessionContext.newContext();
			try {

				 SessionHelper.manager.setAdministrator();

				trx.start();
				PersistenceServerHelper.manager.lock(site1);
				tempsite = (Site) PersistenceServerHelper.manager.restore(site1);
				status = tempsite.getStatus();
				if ((status == 3) ||
						(status == 4)) {
					try {
						logger.debug("Updating Site status to " + "ONLINE");
						tempsite.setStatus(1);
					} catch (WTPropertyVetoException wtpv) {
						throw new WTException(wtpv);
					}
					PersistenceHelper.manager.save(tempsite);
				}

				trx.commit();
				trx = null;
			} finally {
				SessionContext.setContext(previous);
				if (trx != null) {
					trx.rollback();
				}
			}
		}
	}
	
	/**
	 * 
	 * @param message
	 */
	protected static void printOnDegbug(String message) {		
		logger.error("[CCS_MANAGE]  "+ message);	
	}

	/**
	 * 
	 */
	static SecretKey getSecretKey() throws WTException {
		return siteInfoCache.getSecretKey();
	}
	// Sends a mail to the administrator about the regeneration of the security key
	private void notifyAdmin() {

		try {
			WTUser wtUser = (WTUser) SessionHelper.manager.getAdministrator();
			WTDistributionList dist = new WTDistributionList(wtUser); // new
															// distribution
															// list
			SimpleEmailNotification notification = new SimpleEmailNotification(dist);

			notification.setSender("System");
			WTContext wtContext = WTContext.getContext();
			Locale locale = wtContext.getLocale();

			String subjectText = null;
			String bodyText = null;

			subjectText = WTMessage.getLocalizedMessage(RESOURCE, intersvrcomResource.NOTIFICATION_SUBJECT, null, locale);
			bodyText = WTMessage.getLocalizedMessage(RESOURCE, intersvrcomResource.NOTIFICATION_BODY, null, locale);

			notification.setSubject(subjectText);
			notification.setBody(bodyText);
			notification.send();

			System.out.println("Administrator notified about security key regeneartion");
		} catch (Exception e) {
			logger.error("", e);
		}
	}

	/**
	 * retrieves  allSites without authenticatio context
	 * @return - <code>Enumeration</code> 
	 * @exception WTException thrown if the site can not be obtained
	 */
	public Enumeration getAllSitesServer() throws WTException {
		return getAllSites((WTContainerRef)null);
	}

	/**
	 * retrieves site matching objid
	 * @param objid
	 * @return - <code>Site</code> 
	 * @exception WTException thrown if the site can not be obtained
	 */
	public Site getSiteById(long objid) throws WTException {
		Enumeration enumeration = getAllSites();
		while (enumeration.hasMoreElements()) { // loop through all the sites
			Site s1 = (Site) enumeration.nextElement();
			if (PersistenceHelper.getObjectIdentifier(s1).getId() == objid) {
				return erazeSecurityInfo(s1);
			}
		}
		return null;
	}

	private void createSitePrincipalLink(Site site) throws WTException {
		logger.debug("InterSvrService::createSitePrincipalLink - Site=" + site);
		WTContainer container = null;
		if (site.getContainer() != null) {
			container = site.getContainer();
		} else {
			//Add link on exchange container.
			if (WTContainerHelper.getExchangeRef() == null) {
				logger.error(
						"Cannot create the link: Both Site Container and Exchange ref are null. ");
				return;
			}
			container = WTContainerHelper.getExchangeRef().getReferencedContainer();
		}
		WTPrincipal principal = site.getPrincipal();
		if (principal == null) {
			principal = container.getAdministrators();
			if (principal == null) {
				logger.error(
						"Could not create SiteToSitePrincipalLink as container does not have administrator group(OK If installation)");
				return;
			}
		}
		SiteToSitePrincipalLink sitePrincipalLink = SiteToSitePrincipalLink.newSiteToSitePrincipalLink(principal, site);
		sitePrincipalLink
				.setDomainRef(WTContainerHelper.getExchangeRef().getReferencedContainer().getSystemDomainReference());
		sitePrincipalLink = (SiteToSitePrincipalLink) PersistenceHelper.manager.store(sitePrincipalLink);

	}

	/**
	 * Flushes the site cache entries once the transaction commits.
	 */
	private static class SiteCacheUpdateListener implements TransactionListener {
		Site site = null;
		SiteCacheUpdateListener(Site site) {
			this.site = site;
		}

		/**
		 * method invoked when the transaction commits
		 */
		public void notifyCommit() {
			siteInfoCache.flushAllSites();
			siteInfoCache.remove(site.getUrl());
			siteInfoCache.remove(site.getName());
		}

		/**
		 * method called when the transaction is rolled back
		 * There is nothing that we need to do if this fails, since we have not
		 * made any changes, we just want to wait until commit occurs and then
		 * update the cache.
		 */
		public void notifyRollback() {
		}
	}

	/**
	 * Cache of site principal identifiers, keyed by site id.
	 */
	public static class SitePrincipalCache extends CacheManager {
		public SitePrincipalCache() throws RemoteException {
			super();
		}
	}

	@Override
	public WTPrincipal getSitePrincipal(Site site) throws WTException {
		Long oid = site.getPersistInfo().getObjectIdentifier().getId();
		ObjectIdentifier principalOid = (ObjectIdentifier)sitePrincipalCache.get(oid);
		WTPrincipal sitePrincipal = null;
		// read the link without access enforcement
		boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			if (principalOid == null) {
				QueryResult qr1 = PersistenceServerHelper.manager.expand(site, "principal",
						SiteToSitePrincipalLink.class, false);
				if (qr1.hasMoreElements()) {
					SiteToSitePrincipalLink sitelink = (SiteToSitePrincipalLink) qr1.nextElement();
					principalOid = (ObjectIdentifier) sitelink.getRoleAObjectRef().getKey();
					sitePrincipalCache.put(oid, principalOid);
					if (logger.isTraceEnabled()) {
						logger.trace("Adding site principal " + principalOid + " for " + " " + oid + "to cache.");
					}
				}
			}
			if (principalOid != null) {
				sitePrincipal = OrganizationServicesHelper.manager.getPrincipal(principalOid);
			}
		} finally {
			SessionServerHelper.manager.setAccessEnforced(isEnforced);
		}
		return sitePrincipal;
	}
	
	
	
	/**
	 *  This class is used to setup the listener against the SiteSecurity object.  
	 *  If the transaction is rolled back we do nothing, only when committed do we add the 
	 *  SiteSecurity object to the cache for later retrieval.
	 *
	 * 
	 */
	public static class SiteSecurityListener implements TransactionListener {
		private SiteSecurity siteSecurity;

		/**
		 *  Constructor, keeps the site security to cache on commit
		 * @param ss the site security
		 */
		SiteSecurityListener(SiteSecurity ss) {
			siteSecurity = ss;
		}

		/**
		 *  when committed, add the object to the siteInfoCache.
		 */
		public void notifyCommit() {
			try {
				InterSvrComHelper.service.updateSiteSecurity(siteSecurity);
			} catch (WTException wte) {
				siteInfoCache.removeSiteSecurity(siteSecurity);
				logger.error("SiteSecurityListener.notifyCommit", wte);
			}
		}

		/**
		 *  when rolled back do nothing.
		 */
		public void notifyRollback() {
		}
	}
}
