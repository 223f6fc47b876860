package wt.fv;

import java.beans.PropertyVetoException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentItem;
import wt.content.FormatContentHolder;
import wt.content.HolderToContent;
import wt.content.StreamData;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.intersvrcom.SiteMonitor;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.org.WTPrincipal;
import wt.services.ManagerServiceFactory;
import wt.session.SessionServerHelper;
import wt.util.WTException;

public class FvServerHelper implements Externalizable {
    private static final String RESOURCE = "wt.fv.fvResource";

    private static final String CLASSNAME = FvServerHelper.class.getName();

    public static final FvServiceSvr service = (FvServiceSvr)ManagerServiceFactory.getDefault().getManager(FvServiceSvr.class);

    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    private static final Logger logger = LogR.getLogger("wt.fv");

    static {
        try {
            // Reading FvProperties.VERBOSE triggers FvProperties initialization. A failure there
            // is caught here and also fails this class.
            if (FvProperties.VERBOSE) {
                logger.setLevel(Level.ALL);
            }
        }
        catch (Throwable t) {
            System.err.println("Error initializing " + CLASSNAME);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * 
     * @param output
     * @exception java.io.IOException
     */
    public void writeExternal(ObjectOutput output) throws IOException {
        // Only the version id is written. readExternal rejects any stream whose id differs.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    /**
     * 
     * @param input
     * @exception java.io.IOException
     * @exception java.lang.ClassNotFoundException
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long l = input.readLong();

        if (l != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + l + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
    }

    /**
     * Look up a Site object representing a content item.
     * @param h the holder of the primary (or only) content for the object
     * @return Site object representing the primary content
     * @throws WTException
     **/
    public static Site findSite(FormatContentHolder h) throws WTException {
        try {
            // Loads contents only when the holder lacks them, and works on the returned holder
            // from then on.
            if (!(h.isHasContents())) {
                h = (FormatContentHolder) ContentHelper.service.getContents(h);
            }
        }
        catch (PropertyVetoException pve) {
            throw new WTException(pve);
        }

        Site s = null;

        ContentItem primary = h.getPrimary();

        // Only ApplicationData primaries have a site. A missing primary or any other content item
        // type raises message 62.
        if (primary == null || !(primary instanceof ApplicationData)) {
            logger.error("Primary content not available or within system");
            throw new WTException(RESOURCE, fvResource.NO_PRIMARY_CONTENT, null);
        }
        else
            s = findSite((ApplicationData) primary);

        return s;
    }

    /**
     * Look up a Site object representing a content item.
     * @param ad the content item
     * @return Site object representing the content item
     * @throws WTException
     **/
    public static Site findSite(ApplicationData ad) throws WTException {
        // Wraps the single item so the array lookup does the work.
        ApplicationData[] ads = new ApplicationData[1];
        ads[0] = ad;

        return findSite(ads)[0];
    }

    /**
     * Look up the primary Site object representing each content item in
     * a group of holders.
     * @param h the holders of primary (or only) content items
     * @return HashMap - Site objects representing each content item
     * @throws WTException
     **/
    public static HashMap<FormatContentHolder,Site> findSite(FormatContentHolder[] h) throws WTException {
        HashMap<FormatContentHolder,Site> map = new HashMap<FormatContentHolder,Site>( );
        // Holders reloaded with their contents go into temp, while the map keys below stay the
        // caller's original instances from h.
        FormatContentHolder[] temp = (FormatContentHolder[]) h.clone();
        ApplicationData[] ads = new ApplicationData[h.length];

        try {
            for (int i = 0; i < h.length; i++) {
                // find a Site only for the holder that has a content
                if (h[i] != null) {
                    if (!(h[i].isHasContents())) {
                        temp[i] = (FormatContentHolder) ContentHelper.service.getContents(h[i]);
                    }

                    ContentItem primary = temp[i].getPrimary();

                    if (primary == null || !(primary instanceof ApplicationData)) {
                        logger.warn((primary == null ? "Primary content" : primary.getDisplayIdentity()) + " not available " + "or within system, ignoring");
                        ads[i] = null;
                    }
                    else {
                        ads[i] = (ApplicationData) primary;
                    }
                }
                else {
                    ads[i] = null;
                }
            }
        }
        catch (PropertyVetoException pve) {
            logger.error(pve);
            throw new WTException(pve);
        }

        Site[] sites = findSite(ads);

        // Holders without a site (null, no primary, or a primary that is not ApplicationData) are
        // left out of the map. Equal holders in h collapse to a single key.
        for (int j = 0; j < sites.length; j++) {
            if (sites[j] != null)
                map.put(h[j], sites[j]);
        }

        return map;
    }

    /**
     * Look up the primary Site object representing each content item in
     * an array of content items.
     * @param ads the set of content items for which to find Sites
     * @return Site[] - Site objects corresponding to each content item
     **/
    public static Site[] findSite(ApplicationData[] ads) throws WTException {
        // The result is the same length as ads, with a null at each null input position.
        Site[] sites = new Site[ads.length];

        Site underlyingSiteFromAD = null;

        try {
            for (int i = 0; i < ads.length; i++) {
                // find a Site only for the ApplicationData that has a StreamData
                if (ads[i] != null) {
                    ObjectIdentifier oi = (ObjectIdentifier) (ads[i].getStreamData()).getKey();
                    // The class of the stream data key decides where the bytes live. StreamData
                    // types are stored locally, and anything else is treated as a StoredItem and
                    // resolved via folder, vault and site.
                    Class streamdataclass = Class.forName(oi.getClassname());
                    if (StreamData.class.isAssignableFrom(streamdataclass)) {
                        // short circuit as we know that the underlying content
                        // has to be in the local site
                        if (underlyingSiteFromAD != null) {
                            sites[i] = underlyingSiteFromAD;
                        }
                        else {
                            // get site lazily, so in case we never have any
                            // local content, we don't have to look it up.
                            underlyingSiteFromAD = InterSvrComHelper.service.getLocalSite();
                            sites[i] = underlyingSiteFromAD;
                        }
                    }
                    else {
                        sites[i] = ((StoredItem) ads[i].getStreamData().getObject()).getFolder().getVault().getSite();
                    }
                }
                else {
                    sites[i] = null;
                }
            }
        }
        catch (ClassNotFoundException cnfe) {
            logger.error(cnfe);
            throw new WTException(cnfe);
        }

        return sites;
    }

    /**
     * Send a message to the Site Monitor to request the status of the site and
     * whether it is readonly
     * 
     * @param site
     * @return boolean - If the remote site is writable
     */
    public static boolean isRemoteSiteWriteable(Site site) {
        boolean isWriteable = true;

        // If the site is readonly or its status is offline, return false
        if (site.isReadOnly() || (site.getStatus() == 2)) {
            logger.debug("Site is either readonly or its status is offline ");
            return false;
        }

        try {
            String url = site.getUrl();

            SiteMonitor sm = SiteMonitor.getInstance();
            // No site monitor is treated as not writable.
            if (sm == null) { return false; }
            String status = sm.getSiteStatus(url);
            logger.debug("Status of site " + site.getName() + " = " + status);
            // Only the exact status "OK" counts as writable. Null, any other text, or any
            // Throwable from the monitor gives false.
            if (status == null || !status.equals("OK")) {
                isWriteable = false;
            }

        }
        catch (Throwable t) {
            logger.error("Failed to get status from site monitor", t);
            isWriteable = false;
        }

        return isWriteable;
    }

    public static Site getSiteForFolderFromCache(ObjectReference folder) throws WTException {
        if (folder == null) { return null; }
        // Resolves folder, vault and site through cached lookups. Any missing link returns null
        // instead of throwing, so callers must handle null.
        FileFolder folderr = StandardFvService.getFileFolderFromCache((ObjectIdentifier) folder.getKey());
        if (folderr == null) { return null; }

        long vaultid = ((ObjectIdentifier) folderr.getVaultReference().getKey()).getId();
        Vault vault = StandardFvService.getVaultbyId(vaultid);
        if (vault == null) { return null; }
        long siteid = ((ObjectIdentifier) vault.getSiteReference().getKey()).getId();

        Site site = getSiteById(siteid);
        if (site == null) { return null; }

        return site;
    }

    /**
     * Scans all sites on every call. Returns null when no site has this id.
     */
    public static Site getSiteById(long id) throws WTException {
        Enumeration sitesCol = InterSvrComHelper.service.getAllSites();
        Site site = null;
        long oid = 0;
        while (sitesCol.hasMoreElements()) {
            site = (Site) sitesCol.nextElement();
            ObjectIdentifier oi = PersistenceHelper.getObjectIdentifier(site);
            oid = oi.getId();
            if (oid == id) { return site; }
        }
        return null;
    }

    public static boolean hasSitePrincipalAccess(Long streamDataId, Site site) throws WTException {
        // Check if we have valid access
        boolean invalid = false;
        // Content access is checked only inside the method server. Any other caller is refused
        // with message 19.
        if (RemoteMethodServer.ServerFlag) {
            // With access enforcement off, every site is allowed.
            if (!SessionServerHelper.manager.isAccessEnforced()) {
                return true;
            }
            // Check if streamdata can be accessed by the callers principal
            MethodContext context = MethodContext.getContext();
            logger.debug("Fetching appdata from context for streamid " + streamDataId);
            // The context entry for this stream id must have been stored on this same thread, per
            // the log messages below. Without it the call is refused instead of returning false.
            WTCollection appDataColl = (WTCollection) context.get(streamDataId);
            if (appDataColl == null || appDataColl.isEmpty()) {
                // some api attempted to get access to the content which the
                // caller does not have access to
                logger.error("Attempt to access the content without a call to ApplicationData.getStreamData");
                logger.error("Or the content is being accesed on a thread other than the one that called getStreamData");
                logger.error("Please use findContentStream instead or make sure the call is on the same thread as getStreamData");
                throw new NotAuthorizedException(null, RESOURCE, fvResource.CONTENT_ACCESS_NOT_AUTHORIZED, (Object[]) null);
            }
            else {
                logger.trace("Number of appdata correspoding to streamid " + appDataColl.size());
                // The content has to be accessible to the principal of the site

                WTPrincipal activeUser = InterSvrComHelper.service.getSitePrincipal(site);

                for (ApplicationData appData : (Collection<ApplicationData>) appDataColl.persistableCollection()) {
                    HolderToContent link = appData.getHolderLink();
                    // A fresh set per ApplicationData means one item's holders never grant access
                    // to another.
                    WTSet holders = new WTHashSet();
                    if (link == null) {
                        logger.trace("holdertocontent not set");
                        QueryResult navRes = PersistenceHelper.manager.navigate(appData, "theContentHolder", HolderToContent.class);
                        // An ApplicationData with no holder at all denies access for the whole
                        // call.
                        if (navRes == null || navRes.size() == 0) {
                            invalid = true;
                            break;
                        }
                        if (navRes.hasMoreElements()) {
                            logger.debug("DEBUG: Fetching ContentHolder rows for ApplicationData: " + appData.getIdentity() + " results.size( ) == " + navRes.size());
                            Object obj = null;

                            while (navRes.hasMoreElements()) {
                                obj = navRes.nextElement();
                                ContentHolder holder = (ContentHolder) obj;
                                if (holder != null) {
                                    holders.add(holder);
                                }
                            }
                        }
                    }
                    else {
                        logger.trace("holdertocontent was set");
                        ContentHolder holder = link.getContentHolder();
                        if (holder == null) {
                            // A link whose holder is null throws, unlike the navigate path above,
                            // which returns false.
                            throw new NotAuthorizedException(null, RESOURCE, fvResource.CONTENT_ACCESS_NOT_AUTHORIZED, (Object[]) null);
                        }
                        else {
                            holders.add(holder);
                        }
                    }

                    // At least one of the holders must be accessible to the site principal
                    WTSet results = InaccessibleContentSvrHelper.getAccessibleObjects(holders, activeUser);
                    // Each ApplicationData needs at least one holder the site principal can
                    // access. The first failure stops the loop and the method returns false.
                    if (results == null || results.isEmpty()) {
                        invalid = true;
                        break;
                    }
                }
            }
        }
        else {
            logger.error("Attempt to access the content outside the Method server ");
            throw new NotAuthorizedException(null, RESOURCE, fvResource.CONTENT_ACCESS_NOT_AUTHORIZED, (Object[]) null);
        }
        return !invalid;
    }

}
