package wt.intersvrcom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.cache.CacheManager;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fv.FvProperties;
import wt.inf.container.ContainerSpec;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamServerHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.manager.ServerManagerImpl;
import wt.org.OrganizationServicesHelper;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.query.QuerySpec;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class SiteInfoCache extends CacheManager {


    private static final String ALL_SITES_CACHE_KEY = "AllSitesCacheKey";
    private static final String ALL_SITES_HASHTABLE_KEY = "AllSitesHashtableKey";
    private static final String LOCAL_SITE_CACHE_KEY = "LocalSiteCacheKey";
    private static final String ALL_SITESECURITY_HASHTABLE_KEY = "AllSiteSecurityHashtableKey";

    private static final String SECRET_KEY = "SecretKey";
    private static SecretKey secretKey = null;
    private final Object keyLock = new Object();

    static final String MAC_ALGORITHM = "HmacMD5";
    public static final String PADDING = "RSA/ECB/PKCS1Padding";


    private static Logger logger = LogR.getLogger(SiteInfoCache.class.getName());

    /**
     * Carries the encrypted secret key of the previous instance over to the new cache instance.
     **/
    protected void replaceInstance() {
        FvProperties.getInfoLogger().info("Creating a new instance of SiteInfoCache to replace a previous one");
        Object key = null;
        try {
            //Get the old key from the cache
            key = this.get(SECRET_KEY);
        } catch (Throwable t) {
            logger.error("Failed to get previous value of key", t);
        }
        if (key == null) {
            FvProperties.getInfoLogger().info("Old secret key not found,an MS needs to create a new key");
        }
        SiteInfoCache siteInfoCache = null;
        siteInfoCache = getSiteInfoCacheInternal();
        if (siteInfoCache != null) {
            if (key != null) {
                FvProperties.getInfoLogger().info("Adding previous key to the new cache");
                // Only the encrypted chunks are copied. The static plain key is left as it is.
                siteInfoCache.put(SECRET_KEY, key);
            }
        } else {
            logger.error("Failed to create SiteInfoCache");
        }

    }

    protected void shutdownInstance() {
        super.shutdownInstance();
        FvProperties.getInfoLogger().info("SiteInfoCache is being shutdown");
    }

    /**
     * Obtains the SiteInfoCache instance from the local server manager.
     * Returns null if it can't be obtained.
     */
    private static SiteInfoCache getSiteInfoCacheInternal() {
        try {
            return (SiteInfoCache) ServerManagerImpl.getLocalInstance().getServer(SiteInfoCache.class.getName());
        } catch (Exception e) {
            logger.error("Failed to obtain SiteInfoCache", e);
            return null;
        }
    }

    /**
     * Constructor.
     *
     * @throws RemoteException
     */
    public SiteInfoCache() throws RemoteException {
        super();
        if (logger.isTraceEnabled()) {
            logger.trace("Created new instance of SiteInfoCache");
            Thread.dumpStack();
        }
    }

    public void removeSiteSecurity(SiteSecurity rSiteSec) {
        Hashtable hash = (Hashtable) get(ALL_SITESECURITY_HASHTABLE_KEY);

        if (hash == null) {
            return;
        }

        try {
            hash.remove(ObjectReference.newObjectReference(rSiteSec));
        } catch (WTException e) {
            // If a reference cannot be built for the entry, the whole site security table is
            // dropped. It is rebuilt from the database on the next lookup.
            remove(ALL_SITESECURITY_HASHTABLE_KEY);
        }
    }


    public void initialize() throws WTException {
    }


    public void flushAllSites() {
        remove(ALL_SITES_CACHE_KEY);
        remove(ALL_SITES_HASHTABLE_KEY);
        remove(LOCAL_SITE_CACHE_KEY);
        remove(ALL_SITESECURITY_HASHTABLE_KEY);
    }

    /**
     * This method which just obtains all the site security objects.
     */
    public QueryResult getAllSiteSecurityObjects() throws WTException {

        QueryResult qrSiteSecurity = null;

        // The cache holds the site securities keyed by their references
        Object cached = get(ALL_SITESECURITY_HASHTABLE_KEY);
        // A cached table is served as is. Its values come out in Hashtable order, not query order.
        if (cached instanceof Hashtable) {
            ObjectVector cachedSecurities = new ObjectVector();
            for (Object cachedSecurity : ((Hashtable) cached).values()) {
                cachedSecurities.addElement(cachedSecurity);
            }
            qrSiteSecurity = new QueryResult(cachedSecurities);
        }

        if (qrSiteSecurity == null) {
            // Get encapsulated data object for querying.
            QuerySpec qs = new QuerySpec(SiteSecurity.class);
            qrSiteSecurity = PersistenceHelper.manager.find(qs);

            // Put all the site securities into the hashtable
            Hashtable h = new Hashtable(qrSiteSecurity.size() * 2);
            while (qrSiteSecurity.hasMoreElements()) {
                SiteSecurity ss = (SiteSecurity) qrSiteSecurity.nextElement();
                h.put(ObjectReference.newObjectReference(ss), ss);
            }

            // An empty result is not cached, so the query runs again on every call until some site
            // security exists.
            if (qrSiteSecurity.size() > 0) {
                put(ALL_SITESECURITY_HASHTABLE_KEY, h);
            }


        }

        return new QueryResult(qrSiteSecurity.getObjectVectorIfc());
    }

    public Enumeration getAllSites() throws WTException {

        WTUser user = null;
        boolean isExchangeAdmin = false;
        QueryResult qr = null;
        QueryResult qrAllSites = new QueryResult();

        try {
            // get the current user ...
            user = (WTUser) SessionHelper.getPrincipal();
            if (WTContainerHelper.service.isAdministrator(WTContainerHelper.getExchangeRef(), user)) {
                logger.debug("getAllSites : user is exchangeAdmin");
                isExchangeAdmin = true;
            }
        } catch (Throwable t) {
            // If the principal cannot be found, user stays null, and the code below then returns
            // every site without filtering.
            logger.debug("Failed to get the principal. Can be ignored");
        }

        // If the user is not ExchangeAdmin then return only the Sites the user has read access to
        qr = (QueryResult) get(ALL_SITES_CACHE_KEY);
        if (qr == null) {
            populateSitesCache();
            qr = (QueryResult) get(ALL_SITES_CACHE_KEY);
        }

        ObjectVectorIfc ov = null;
        if (qr != null) {

            // Exchange admins and callers with no user get the full cached list. Everyone else
            // gets only the sites they can read.
            if (isExchangeAdmin || user == null) {
                logger.debug("getAllSites : Returning all sites from cache");
                ov = qr.getObjectVectorIfc();
            } else {
                logger.debug("Fetching sites for user " + user);
                ov = new ObjectVector();
                for (Enumeration siteEnum = qr.getEnumeration(); siteEnum.hasMoreElements(); ) {
                    Site site = (Site) siteEnum.nextElement();
                    if (AccessControlHelper.manager.hasAccess(user, site, AccessPermission.READ)) {
                        ov.addElement(site);
                    }
                }
                logger.debug("Found " + ov.size() + " sites.");
            }

            qrAllSites.append(ov);
        } else {
            logger.debug("NO SITES FOUND. OK If installation");
        }

        return qrAllSites;
    }

    /*
     * This is an internal method which does not do any security checks
     */

    void populateSitesCache() throws WTException {
        logger.trace("In populateSitesCache...");
        Site site = null;
        // Access checks are turned off here so the cache always holds every site, whoever the
        // caller is. The finally block restores the previous setting even when the query throws.
        boolean access = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            QuerySpec qs = new QuerySpec(Site.class);
            QueryResult qr = PersistenceHelper.manager.find(qs);
            Hashtable h = new Hashtable(qr.size() * 2);
            while (qr.hasMoreElements()) {
                site = (Site) qr.nextElement();
                // If several sites report being local master, the last one returned by the query
                // overwrites the earlier ones.
                if (site.isLocalMaster()) {
                    //Cache the local master
                    logger.debug("Adding local site to cache...");
                    put(LOCAL_SITE_CACHE_KEY, site);
                }
                // The URL map is keyed in lower case, and getCachedSite looks up the URL in lower
                // case.
                h.put((site.getUrl()).toLowerCase(), site);
            }

            // Nothing is cached when there are no sites. Every later lookup then queries again.
            if (qr.size() > 0) {
                logger.debug("Adding all sites to cache...");
                put(ALL_SITES_HASHTABLE_KEY, h);
                put(ALL_SITES_CACHE_KEY, qr);
            }

        } finally {
            SessionServerHelper.manager.setAccessEnforced(access);
        }

    }

    /*
     * This method returns the Sites visible from the container passed.
     * With no container or the exchange container all sites are returned.
     */


    public Enumeration getAllSites(WTContainerRef container) throws WTException {


        QueryResult allSites = new QueryResult();
        boolean access = SessionServerHelper.manager.setAccessEnforced(false);
        try {


            logger.debug("getAllSites containerRef=" + container);

            Site site = null;


            // get the sites from the cache....
            QueryResult qr = (QueryResult) get(ALL_SITES_CACHE_KEY);
            if (qr == null) {
                populateSitesCache();
                qr = (QueryResult) get(ALL_SITES_CACHE_KEY);
            }

            ObjectVectorIfc ov = null;
            if (qr != null) {
                // A null container or the exchange container means no filtering, so every site is
                // returned.
                if (container == null || (container != null) && (container.getReferencedContainer() instanceof ExchangeContainer)) {
                    allSites.append(qr.getObjectVectorIfc());
                } else {
                    ov = new ObjectVector();
                    for (Enumeration siteEnum = qr.getEnumeration(); siteEnum.hasMoreElements(); ) {
                        site = (Site) siteEnum.nextElement();

                        //if the site's container is the exchange -- > include site as considered the same as root

                        if (site.getContainerReference().getReferencedContainer() instanceof ExchangeContainer) {
                            ov.addElement(site);
                        }

                        //if usercont == sitecont include
                        else if (site.getContainerReference().equals(container)) {
                            ov.addElement(site);
                        }

                        //if usercont == sitecont.parent
                        else if (site.getContainerReference().getParentRef().equals(container)) {
                            ov.addElement(site);
                        }

                        //if sitecont == usercont.parent
                        else if (site.getContainerReference().equals(container.getParentRef())) {
                            ov.addElement(site);
                        }
                    }

                    allSites.append(ov);

                }
            }

            return allSites;

        } finally {
            SessionServerHelper.manager.setAccessEnforced(access);
        }


    }

    /*
     This Method returns ALL the sites which should be available to a user depending on their access
     */

    public Collection<Site> getAllSites(WTUser user) throws WTException {

        ArrayList<Site> returnSites = new ArrayList<Site>();

        boolean access = SessionServerHelper.manager.setAccessEnforced(false);
        try {

            QueryResult qr = (QueryResult) get(ALL_SITES_CACHE_KEY);
            if (qr == null) {
                populateSitesCache();
                qr = (QueryResult) get(ALL_SITES_CACHE_KEY);
            }
            Site site = null;

            if (qr != null) {
                WTOrganization org = OrganizationServicesHelper.manager.getOrganization(user);
                WTContainerRef orgRef = WTContainerHelper.service.getOrgContainerRef(org);
                WTContainerRef exchangeRef = WTContainerHelper.getExchangeRef();

                boolean isAdmin = WTContainerHelper.service.isAdministrator(exchangeRef, user);

                HashSet<WTContainerRef> contRefs = new HashSet<WTContainerRef>();

                ArrayList<Site> filteredSites = new ArrayList<Site>();

                for (Enumeration siteEnum = qr.getEnumeration(); siteEnum.hasMoreElements(); ) {
                    site = (Site) siteEnum.nextElement();
                    // Exchange admins get every site. Org and exchange sites are added straight
                    // away, and all other sites wait for a single container membership query.
                    if (isAdmin) {
                        returnSites.add(site);
                    } else if (site.getContainerReference().equals(orgRef))
                        returnSites.add(site);
                    else if (site.getContainerReference().equals(exchangeRef)) {
                        returnSites.add(site);
                    } else {
                        contRefs.add(site.getContainerReference());
                        filteredSites.add(site);
                    }
                }

                if (filteredSites.size() > 0 && contRefs.size() > 0) {

                    ArrayList<WTContainerRef> userRefs = null;
                    userRefs = getContainerList(user, contRefs);

                    for (Site s : filteredSites) {
                        // for every Site -  does the user have access to the container for that site
                        if (userRefs != null) {  // null if no containers were found for the user
                            if (userRefs.contains(s.getContainerReference())) {
                                returnSites.add(s);
                            }
                        }
                    }
                }
            }

            return returnSites;

        } finally {
            SessionServerHelper.manager.setAccessEnforced(access);
        }

    }

    /*
     This code lets the user find a site by its name.
     Only the first site with that name is checked, and it is returned only if the user can see it;
     this prevents guessing site names to gain access.
    */
    public Site getSiteByName(WTUser user, String name) throws WTException {

        Site returnSite = null;

        if (user == null || name == null || name.length() == 0) {
            return returnSite;
        }

        boolean access = SessionServerHelper.manager.setAccessEnforced(false);
        try {

            QueryResult qr = (QueryResult) get(ALL_SITES_CACHE_KEY);

            if (qr == null) {
                populateSitesCache();
                qr = (QueryResult) get(ALL_SITES_CACHE_KEY);
            }

            if (qr != null) {

                Site site = null;

                // go through all the sites and find the corresponding site
                for (Enumeration siteEnum = qr.getEnumeration(); siteEnum.hasMoreElements(); ) {
                    site = (Site) siteEnum.nextElement();
                    // Names are compared exactly, so the match is case sensitive.
                    if (site.getName().equals(name)) {
                        // we found it ... now see whether the user can see this
                        WTOrganization org = OrganizationServicesHelper.manager.getOrganization(user);
                        WTContainerRef orgRef = WTContainerHelper.service.getOrgContainerRef(org);
                        WTContainerRef exchangeRef = WTContainerHelper.getExchangeRef();

                        // we need to test out different scenarios
                        // 1) If User is exchange admin then return site
                        boolean isAdmin = WTContainerHelper.service.isAdministrator(exchangeRef, user);
                        if (isAdmin) {
                            logger.debug("returning site for user who is exchange admin ");
                            returnSite = site;
                            break;  // get out of Loop
                        }
                        /*
                         * 2) If User is in the same organization as  the site then return site
                         */
                        if (site.getContainerReference().equals(orgRef)) {
                            logger.debug("returning site matching users org container");
                            returnSite = site;
                            break;  // get out of loop -
                        } else if (site.getContainerReference().equals(exchangeRef)) {
                            logger.debug("returning site matching exchg container");
                            returnSite = site;
                            break;  // get out of loop -
                        } else { // we need to find if the user is a member of the container containing the site
                            WTContainer cont = (WTContainer) site.getContainerReference().getReferencedContainer();
                            if (cont instanceof ContainerTeamManaged) {
                                ContainerTeamManaged contManaged = (ContainerTeamManaged) cont;
                                boolean isMember = ContainerTeamServerHelper.service.isMember(contManaged, user);
                                if (isMember) {
                                    logger.debug("returning site where user is member of container");
                                    returnSite = site;
                                    break;
                                }
                            }
                        }
                        // only the first site with this name is considered
                        break;
                    }
                }
            }

            return returnSite; // if we didn't find a site we should   return null


        } finally {
            SessionServerHelper.manager.setAccessEnforced(access);
        }

    }

    /**
     * Return Site based on Site URL from the Site cache.
     * Returns null if specified Site wasn't found.
     *
     * @param siteURL the URL of the site
     * @return the cached site or null
     */
    public Site getCachedSite(String siteURL) throws WTException {
        Site site = null;
        Hashtable hash = (Hashtable) get(ALL_SITES_HASHTABLE_KEY);

        // A missing table triggers one rebuild. If there are still no sites after that, null is
        // returned.
        if (hash == null) {
            populateSitesCache();
            hash = (Hashtable) get(ALL_SITES_HASHTABLE_KEY);
        }
        if (hash == null) {
            return site;
        }
        site = (Site) hash.get(siteURL.toLowerCase());

        return site;
    }

    /**
     * Return SiteSecurity based on the SiteSecurity ObjectReference from SiteSecurity cache.
     * Returns null if specifiedSiteSecurity wasn't found.
     *
     * @param ss reference to the SiteSecurity
     * @return the cached SiteSecurity or null
     */
    public SiteSecurity getCachedSiteSecurity(ObjectReference ss) throws WTException {
        SiteSecurity rSS = null;
        Hashtable hash = (Hashtable) get(ALL_SITESECURITY_HASHTABLE_KEY);

        // The table is rebuilt through getAllSiteSecurityObjects, which does not cache an empty
        // result. In that case hash stays null and null is returned.
        if (hash == null) {
            getAllSiteSecurityObjects();
            hash = (Hashtable) get(ALL_SITESECURITY_HASHTABLE_KEY);
        }
        if (hash == null) {
            return rSS;
        }
        rSS = ss == null ? null : (SiteSecurity) hash.get(ss);

        return rSS;
    }

    public SecretKey getSecretKey() throws WTException {

        // This check runs without holding the lock. The static field is read as is, and a non-null
        // value means the key has already been created or decrypted in this JVM.
        if (secretKey != null) {
            logger.debug(" Getting Secret key from local cache");
            return secretKey;
        }
        logger.debug(" Getting Secret key from master cache");

        // This lock is held by this instance, while secretKey is static. Two instances do not
        // share the lock.
        synchronized (keyLock) {
            //Check if the encrypted key is simply not in memory or if it's not even present in the cache.
            boolean isKeyGenerated = isSecretKeyGenerated();
            // If the key is absent, a new one is generated and encrypted into the cache while the
            // lock is still held. This happens before any decryption is attempted.
            if (!isKeyGenerated) {
                //Not in the cache, so create the key and return it
                createSymmetricKey();
                return secretKey;
            } else {
                logger.debug("Key present in cache but not decrypted yet,performing decryption");
            }
        }

        Object[] tempEncryptedKey = (Object[]) this.get(SECRET_KEY);

        // The entry can disappear between the check above and this read. In that case null is
        // returned and no key is generated.
        if (tempEncryptedKey == null) {
            logger.error("Secret key not found in master cache.");
            return null;
        }

        // The private key comes from the local master's SiteSecurity. That object must be the same
        // one whose public key encrypted the chunks in updateSecretKey, or decryption fails with
        // BadPaddingException.
        SiteSecurity ss = getCachedSiteSecurity(getLocalMaster().getSecurityReference());

        try {

            Cipher cipher = Cipher.getInstance(PADDING);
            cipher.init(Cipher.DECRYPT_MODE, ss.getPrv());


            /*
              The serialized secret key is stored RSA encrypted in chunks of at most 53 bytes.
              Each chunk is decrypted with the site security private key, the results are joined
              and deserialized back into a SecretKey.
			*/
            byte[] decipher = new byte[0];
            byte[] temp;
            byte[] tempDecipher;
            for (int i = 0; i < tempEncryptedKey.length; i++) {
                // Each stored chunk is decrypted on its own, because RSA with PKCS#1 padding takes
                // one block per doFinal call. The outputs are joined in stored order, so chunk
                // order in the cached array must match the order used by updateSecretKey.
                temp = cipher.doFinal((byte[]) tempEncryptedKey[i]);
                tempDecipher = temp;
                temp = decipher;
                // The buffer is rebuilt and grown on every chunk. With three chunks of 53, 53 and
                // 20 bytes, the joined array ends up 126 bytes long.
                decipher = new byte[temp.length + tempDecipher.length];
                System.arraycopy(temp, 0, decipher, 0, temp.length);
                System.arraycopy(tempDecipher, 0, decipher, temp.length, tempDecipher.length);
            }
            ByteArrayInputStream in = new ByteArrayInputStream(decipher);
            ObjectInputStream ois = new ObjectInputStream(in);
            SecretKey secrKey = (SecretKey) ois.readObject();
            // The decrypted key is kept in the static field, so later calls skip both the cache
            // lookup and the RSA work.
            secretKey = secrKey;
            return secretKey;

        } catch (IOException e) {
            throw new WTException(e);
        } catch (ClassNotFoundException e) {
            throw new WTException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new WTException(e);
        } catch (NoSuchPaddingException e) {
            throw new WTException(e);
        } catch (InvalidKeyException e) {
            throw new WTException(e);
        } catch (IllegalBlockSizeException e) {
            throw new WTException(e);
        } catch (BadPaddingException e) {
            throw new WTException(e);
        }

    }

    public void updateSecretKey(SecretKey skTemp) throws WTException {
        logger.debug(" updating Secret key to master cache");
        Site localMaster = getLocalMaster();
        SiteSecurity ss = localMaster == null ? null : getCachedSiteSecurity(localMaster.getSecurityReference());
        // Without a local master site or its SiteSecurity there is no public key to encrypt with. The method returns
        // quietly, the cache is not touched, and the static key stays as it was.
        if (ss == null) {
            logger.debug(" SiteSecurity is null, update aborted!");
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance(PADDING);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(skTemp);
            byte[] encodedKey = baos.toByteArray();
            double paddingSize = 53;
            // The chunk count is rounded up so a partial last chunk still gets a slot. For a
            // 130-byte serialized key, ceil(130 / 53) gives 3 chunks of 53, 53 and 24 bytes.
            Object[] encrypted = new Object[(int) Math.ceil(encodedKey.length / paddingSize)];
            byte[] temp;
            int localSize;
            cipher.init(Cipher.ENCRYPT_MODE, ss.getPub());
            for (int i = 0; i < encrypted.length; i++) {
                //Every chunk is 53 bytes except the last one, which may be shorter
                localSize = (encodedKey.length - (i * 53)) <= paddingSize ? encodedKey.length - (i * 53) : 53;
                temp = new byte[localSize];
                for (int k = 0; k < localSize; k++) {
                    temp[k] = encodedKey[(i * 53) + k];
                }
                // Each chunk is encrypted with the site security public key as a separate RSA
                // block. The matching private key in getSecretKey has to decrypt the chunks one by
                // one in the same order.
                temp = cipher.doFinal(temp);
                encrypted[i] = temp;
            }
            //Store the encrypted chunks in the cache
            this.put(SECRET_KEY, encrypted);
            // The plain key is cached in the static field only after a successful put, so later
            // getSecretKey calls return it without decrypting.
            secretKey = skTemp;
        } catch (NoSuchAlgorithmException e) {
            throw new WTException(e);
        } catch (NoSuchPaddingException e) {
            throw new WTException(e);
        } catch (IllegalBlockSizeException e) {
            throw new WTException(e);
        } catch (BadPaddingException e) {
            throw new WTException(e);
        } catch (InvalidKeyException e) {
            throw new WTException(e);
        } catch (IOException e) {
            throw new WTException(e);
        }
    }

    protected void removeEntry(Object objToRem) {
        super.removeEntry(objToRem);
        // Clearing SECRET_KEY also drops the in-memory copy. The next getSecretKey call then goes
        // back to the cache and decrypts again, or regenerates the key.
        if (objToRem.equals(SECRET_KEY)) {
            secretKey = null;
            logger.debug(" Secret key has been removed");
            FvProperties.getInfoLogger().info("Secret key removed,trying to get the current one");
            // This read only checks whether another copy is still available and logs the result.
            // The value itself is not used.
            Object key = this.get(SECRET_KEY);
            if (key != null) {
                FvProperties.getInfoLogger().info("Secret key retrieved");
            } else {
                FvProperties.getInfoLogger().info("Secret key was not available in the master cache");
            }
        }
    }

    public void reset() throws java.rmi.RemoteException {
        super.reset();
        secretKey = null;
        logger.info(" Secret key has been removed in reset");
    }

    public void put(Object key, Object val) {
        super.put(key, val);
        if (key.equals(SECRET_KEY)) {
            logger.debug("* Put of secret key ");
        }
    }

    public void remove(Object key) {
        super.remove(key);
        if (key.equals(SECRET_KEY)) {
            logger.debug("* secret key removed");
        }

    }

    public void upDateCachedSiteSecurity(SiteSecurity rSS) throws WTException {
        Hashtable hash = (Hashtable) get(ALL_SITESECURITY_HASHTABLE_KEY);

        if (hash == null) {
            getAllSiteSecurityObjects();
            hash = (Hashtable) get(ALL_SITESECURITY_HASHTABLE_KEY);
        }
        if (hash == null) {
            return;
        }
        ObjectReference ssORef = ObjectReference.newObjectReference(rSS);
        hash.put(ssORef, rSS);
        // The table is put back after the change so that the update goes through the cache's put
        // path.
        put(ALL_SITESECURITY_HASHTABLE_KEY, hash);

    }

    /* Site specific transport type, cached by site name */
    public Boolean getTransportTypeByUrl(String url) {
        Site site = null;
        try {
            site = InterSvrComHelper.service.getSite(url);

        } catch (WTException e) {
            logger.error("@SiteInfoCache/getTransportTypeByUrl error getting site " + url, e);
        }

        if (site == null) {
            logger.debug("@SiteInfoCache/getTransportTypeByUrl could not find site for " + url);
            // When a site cannot be resolved, the result defaults to true. A known site with no
            // stored value instead returns null from getTransportTypeByName.
            return new Boolean(true); //Default when the site is unknown
        }
        return getTransportTypeByName(site.getName());
    }

    public Boolean getTransportTypeByName(String siteName) {
        // Transport flags are stored under the bare site name as the cache key. A site name equal
        // to one of the fixed keys above would collide with that entry.
        return (Boolean) get(siteName);
    }

    public void setTransportTypeByUrl(String url, Boolean val) {
        Site site = null;
        try {
            site = InterSvrComHelper.service.getSite(url);

        } catch (WTException e) {
            logger.error("@SiteInfoCache/setTransportTypeByUrl error getting site " + url, e);
        }
        if (site == null) {
            logger.debug("@SiteInfoCache/setTransportTypeByUrl could not find site for " + url);
            return;
        }
        setTransportTypeByName(site.getName(), val);

    }

    public void setTransportTypeByName(String siteName, Boolean val) {
        put(siteName, val);
    }

    public Site getLocalMaster() throws WTException {
        Site rSite = (Site) get(LOCAL_SITE_CACHE_KEY);
        if (rSite == null) {
            // If the local master is missing, every site entry is cleared first, so all of them
            // are rebuilt together from one query.
            flushAllSites();
            populateSitesCache();
            rSite = (Site) get(LOCAL_SITE_CACHE_KEY);
        }
        return rSite;
    }

    /**
     * Returns the references of those containers in the given set that the user can reach,
     * or null for an exchange administrator, when none are found or on error.
     *
     * @param locUser the user
     * @param contSet the containers to search
     * @return the references of the user's containers
     */
    private ArrayList<WTContainerRef> getContainerList(WTUser locUser, Set<WTContainerRef> contSet) {


        ArrayList<WTContainerRef> complieRefs = null;

        try {

            WTContainerRef exchRef = WTContainerHelper.getExchangeRef();

            boolean isAdmin = WTContainerHelper.service.isAdministrator(exchRef, locUser);

            if (isAdmin) {
                return null; // if isAdmin then they will have access to everything
            }
            complieRefs = null;

            QueryResult qr = null;
            ContainerSpec contSpec;

            Iterator iter = contSet.iterator();
            ObjectIdentifier objId = null;

            Class[] cls = null;
            ArrayList contList = new ArrayList();

            while (iter.hasNext()) {
                objId = (ObjectIdentifier) ((WTContainerRef) iter.next()).getKey();

                ClassInfo ci = null;
                try {
                    // If the class is not found, ci stays null, and the next line throws a
                    // NullPointerException that none of the catch blocks below handle.
                    ci = WTIntrospector.getClassInfo(Class.forName(objId.getClassname()));
                } catch (ClassNotFoundException e) {
                    logger.error(e);
                }

                // Each concrete, persistable container class is added only once. Those classes
                // make up the search spec.
                if (!contList.contains(ci.getConcreteClass()) && ci.isConcrete() && ci.isPersistable()) {
                    contList.add(ci.getConcreteClass());
                }
            }


            cls = (Class[]) contList.toArray(new Class[]{});

            contSpec = new ContainerSpec(cls);

            contSpec.setUser(WTPrincipalReference.newWTPrincipalReference(locUser));
            // This sets the membership state used by the container search. The value is passed
            // through unchanged.
            contSpec.setMembershipState(256);
            contSpec.setSearchContainers(contSet);

            qr = WTContainerHelper.service.getContainers(contSpec);

            // An empty result leaves the list null, the same value returned for admins and on
            // error.
            if (qr != null && qr.size() > 0) {
                WTContainerRef tmpRef = null;
                complieRefs = new ArrayList<WTContainerRef>();
                while (qr.hasMoreElements()) {
                    tmpRef = WTContainerRef.newWTContainerRef((WTContainer) qr.nextElement());
                    complieRefs.add(tmpRef);
                }
            }
        } catch (WTIntrospectionException e) {
            logger.debug(e.getMessage(), e);
        } catch (WTPropertyVetoException e) {
            logger.debug(e.getMessage(), e);
        } catch (WTException e) {
            logger.debug(e.getMessage(), e);
        }

        return complieRefs;

    }


    /**
     * This method checks if the secret key has been generated and returns its state
     *
     * @return true if the secret key is present in the cache
     */
    public boolean isSecretKeyGenerated() {
        return this.get(SECRET_KEY) != null;
    }

    /**
     * Checks if the secret key resides in the cache, if not it creates a new one and saves it to the cache
     */
    public void checkAndCreateSymmetricKey() throws WTException {

        logger.debug("Inside checkAndCreateSymmetricKey : Checking if secret key is already generated.");

        boolean isSecretKeyGenerated = isSecretKeyGenerated();

        // The check and the key creation are not done atomically. Two callers arriving together
        // can each create a key, and whichever puts last wins.
        if (!isSecretKeyGenerated) {
            createSymmetricKey();
        } else {
            FvProperties.getInfoLogger().info("Secret key already present in cache");
        }

    }

    public void createSymmetricKey() throws WTException {

        FvProperties.getInfoLogger().info("Creating secret key.");

        KeyGenerator keyGen = null;
        SecretKey sk = null;

        try {
            keyGen = KeyGenerator.getInstance(MAC_ALGORITHM);
            // This asks for a 128-bit HmacMD5 key. The serialized key is then stored RSA-encrypted
            // in 53-byte chunks by updateSecretKey.
            keyGen.init(128);

            sk = keyGen.generateKey();
            updateSecretKey(sk);

        } catch (NoSuchAlgorithmException e) {
            throw new WTException(e);
        }

        FvProperties.getInfoLogger().info("Secret key generated successfully.");


    }


}
