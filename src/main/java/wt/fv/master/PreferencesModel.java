package wt.fv.master;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.fv.FvVault;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.org.OrganizationServicesHelper;
import wt.org.UserNotFoundException;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pds.PDSObjectInput;
import wt.preference.PreferenceHelper;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 *
 * Title: Windchill FileVault 
 *
 * Description: 
 * General set of preferences related functionality for the purpose of content
 * replication and caching.
 */
public class PreferencesModel implements Externalizable {

  private static final String RESOURCE = "wt.fv.master.masterResource";
  private static final String UPLOADTOCACHE_RESOURCE = "wt.fv.uploadtocache.uploadtocacheResource";
  
  private static final String CLASSNAME = PreferencesModel.class.getName();
  static final long serialVersionUID = 1;
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  protected static final long OLD_FORMAT_VERSION_UID = 2602727151710605426L;

  private static ResourceBundle rb =
      ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());  

  private static String sitePreferenceDefinitionName =
      "/wt/content/contentCacheSite";
  private static String vaultPreferenceDefinitionName =
      "/wt/content/contentMasterVault";
  private static final Logger logger = LogR.getLogger("wt.fv.master");

  static {
    if (MasterProperties.VERBOSE)
      logger.setLevel(Level.ALL);
  }
  
  /*
   * Note: ***** serialVersionUID, readExternal, writeExternal, readVersion
   * ***** The three *Externalizable* methods and readVersions are generally
   * considered "private" even when actually declared protected.
   */

  public void writeExternal(ObjectOutput output) throws IOException {

    // The class holds no instance state, so the whole externalized form is this single version id.
    output.writeLong(EXTERNALIZATION_VERSION_UID);

  }

  public void readExternal(ObjectInput input)
                throws IOException, ClassNotFoundException {

    // The leading long selects the format reader; an id matching neither known version raises
    // InvalidClassException.
    readVersion(this, input, input.readLong(), false, false);
  }

  protected boolean readVersion(PreferencesModel obj,
                                ObjectInput input,
                                long serialID,
                                boolean skipSuperField,
                                boolean calledFromReadObject)
                throws IOException, ClassNotFoundException {

    boolean upgradeNeeded = false;

    // Current-format streams return here, before the rewrite request below, so only old-format
    // blobs are queued for rewriting.
    if (serialID == EXTERNALIZATION_VERSION_UID) {
      return readVersion957977401221134810L(input, serialID, calledFromReadObject);
    }

    // readOldVersion returns true for the old format id and throws for any other id, so past this
    // point upgradeNeeded is always true.
    if (readOldVersion(input, serialID, skipSuperField, calledFromReadObject)) {
      upgradeNeeded = true;
    }

    // When the object was read from a persisted blob, requesting a rewrite stores it again in the
    // current format, so the old id is not met on the next read.
    if (input instanceof PDSObjectInput) {
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }

    return upgradeNeeded;
  }

  private boolean readOldVersion(ObjectInput input,
                                 long serialID,
                                 boolean skipSuperField,
                                 boolean calledFromReadObject)
                throws IOException, ClassNotFoundException {
    if (serialID == OLD_FORMAT_VERSION_UID) {
      return true;
    } 

    throw new InvalidClassException(CLASSNAME,
      "Local class not compatible:" +
      " stream classdesc externalizationVersionUID=" + serialID +
      " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }

  private boolean readVersion957977401221134810L(ObjectInput input,
                                                 long serialID,
                                                 boolean calledFromReadObject)
                throws IOException, ClassNotFoundException {
    // Nothing follows the version id in this format, so no further data is read.
    return true;
  }

  // Start Preference Management for Caching


  /**
   * Returns the names of all known sites.
   */
  public static Vector getAllSitesNames() throws WTException {

    Site site;
    String site_name;
    Vector v = new Vector();
    WTUser currentUser = (WTUser) SessionHelper.manager.getPrincipal();
    // Access enforcement is turned off so every site is listed whatever the user's rights; the
    // finally block restores the previous setting even if the lookup throws.
    boolean enabled = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      Iterator ss = InterSvrComHelper.service.getAllSites(currentUser).iterator();
      while (ss.hasNext()) {
        site = (Site) ss.next();
        site_name = site.getName();
        v.addElement(site_name); // Add this Site in the Vector.
      }
    } finally {
      SessionServerHelper.manager.setAccessEnforced(enabled);
    }
    return v;
  }

  /**
   * Returns the name of the master site followed by the names of all replica sites.
   */
  public static Vector getAllContReplSitesNames() throws WTException {

    Site site;
    String site_name;
    Vector v = new Vector();
    WTUser currentUser = (WTUser) SessionHelper.manager.getPrincipal();
    boolean enabled = SessionServerHelper.manager.setAccessEnforced(false);

    try {
      // The local site counts as the master and always comes first; when it is null the list holds
      // only replica names.
      Site msite = getMasterSite();
      if (msite != null)
        v.addElement(msite.getName());
      // The masterSite of ContentMgmtSite is for master material holding
      // sites, the cacheSite is for material replicas holding sites
      Collection ss = InterSvrComHelper.service.getAllSites(currentUser);
      Iterator ssIter = ss.iterator();
      while (ssIter.hasNext()) {
        site = (Site) ssIter.next();
        // Only replica sites follow the master; non-replica sites are skipped.
        if (site.isReplica()) {
          site_name = site.getName();
          v.addElement(site_name); // Add this Content Replication Site in the
          // Vector.
        }
      }
    } finally {
      SessionServerHelper.manager.setAccessEnforced(enabled);
    }
    return v;
  }

  /**
   * Returns null when no local site is found.
   */
  public static String getMasterSiteName() throws WTException {
    Site mSite = getMasterSite();
    if (mSite == null)
      return null;
    else
      return mSite.getName();
  }

  /**
   * The local site of this server is treated as the master site; it is looked up with access
   * enforcement off and the previous setting is restored afterwards.
   */
  public static Site getMasterSite() throws WTException {
    Site mSite = null;
    // PRIVILEGED BLOCK
    boolean enabled = SessionServerHelper.manager.setAccessEnforced(false);
    try {
      mSite = InterSvrComHelper.service.getLocalSite();
    } finally {
      SessionServerHelper.manager.setAccessEnforced(enabled);
    }
    return mSite;
  }

  // Store Site(s) Prefs : can be used for Update.

  /**
   * Gets the currentPreferred Site name. Method will look into the MethodContext and
   * check if the the preferred site name is already availabe in the context.
   * 
   * @return String
   * @see #setPreferredSite(Site)
   */
  public static String getCurrentPreferredSiteName() throws WTException {
    String value = null;
    MethodContext ctx = MethodContext.getContext();
    if (ctx != null) {
      // The keys are plain Object instances compared by identity, so only code holding these
      // fields can read or replace the cached entries.
      value = (String) ctx.get(CURR_SITE_NAME_KEY);
    }
    if (value == null) {
      WTUser currentUser = (WTUser) SessionHelper.manager.getPrincipalReference().getPrincipal();
      
      // for a "context less environment" the return value is null
      value = (String) PreferenceHelper.service.getValue(sitePreferenceDefinitionName,
                                                         getContainer().getReferencedContainer(),
                                                         currentUser);
      // A null value is not cached, so a later call in the same context repeats the preference
      // lookup.
      if (ctx != null && value != null) {
          ctx.put(CURR_SITE_NAME_KEY, value);
      }
      if (logger.isDebugEnabled()) {
        logger.debug("[getCurrentPreferredSiteName] Principal Name[" +
                     SessionHelper.manager.getPrincipal().getName() +
                     "] - Pref. Site Name[" + value + "].");
      }
    } 
    if (logger.isDebugEnabled()) {
      logger.debug("[getCurrentPreferredSiteName] Principal Name[" +
                   SessionHelper.manager.getPrincipal().getName() +
                   "] - Pref. Site Name[" + value + "]; context: [from MethodContext].");
    }
    return value;
  }


  /**
   * Gets the currentPreferred Site. Method will look into the MethodContext and
   * check if the the preferred site is already available in the context. If the
   * preferred site information is obtained from application preferences, the
   * preferred site is put into MethodContext.
   * 
   * @return Site
   * @see #setPreferredSite(Site)
   */
  public static Site getCurrentPreferredSite() throws WTException {
    Site preferredSite = null;
    MethodContext ctx = MethodContext.getContext();
    if (ctx != null) {
      // A cached Site is returned without reading the preference again, so a preference changed by
      // other means is not seen until a new MethodContext.
      preferredSite = (Site) ctx.get(CURR_PREF_SITE_KEY);
	  if(preferredSite != null) {
		  logger.debug("preferred site already fetched and present in MS context " + preferredSite);
		  return preferredSite;
	  }
    } 
	//classic algo. Fetch site name from Preferences and fetch site object which has that name.
	String preferredSiteName = getCurrentPreferredSiteName();
	// Without a preferred site name, null is returned and nothing is cached.
	if (preferredSiteName == null) return null;
	WTUser currentUser = (WTUser) SessionHelper.manager.getPrincipal();
	preferredSite = InterSvrComHelper.service.getSiteByName(currentUser, preferredSiteName);
	if(preferredSite != null) { // user's preferred site exists
	  logger.debug("users preferred site = " + preferredSite);
	}else {
	  String userId = (currentUser == null)?"NULL":currentUser.getName();
	  logger.error(WTMessage.getLocalizedMessage(RESOURCE, masterResource.PREFERRED_SITE_MISSING, new Object []{userId}));
      logger.error(WTMessage.getLocalizedMessage(RESOURCE, masterResource.USING_LOCAL_MASTER, null));
      logger.error(WTMessage.getLocalizedMessage(RESOURCE, masterResource.CHECK_PREFERENCE, null));
	  // When no site with the preferred name exists, the local master site is used and cached
	  // under the same key, so the errors above are logged once per MethodContext.
	  preferredSite = getMasterSite();
	  logger.debug("selecting master site as preferred site not available");
	}
    
	if (ctx != null) {
		ctx.put(CURR_PREF_SITE_KEY, preferredSite);
	}  
	return preferredSite;
  }



  
  /**
   * Sets the Preferred Site.
   * 
   * @param site
   *          The Site to set as the Preferred Site.
   * @see #getCurrentPreferredSite()
   */
  public static void setPreferredSite(Site site) throws WTException {
    WTPrincipal currentUser = SessionHelper.manager.getPrincipal();
    // Only a WTUser can hold the preference; any other principal, or none, raises
    // UserNotFoundException.
    if (currentUser == null || !(currentUser instanceof WTUser))
      throw new UserNotFoundException();
    // site must be non-null; its name is the value stored in the preference.
    String value = site.getName();
    PreferenceHelper.service.setValue(sitePreferenceDefinitionName, value,
                                      (WTUser) currentUser);
    MethodContext ctx = MethodContext.getContext();
    // Both cache entries are updated together so later getters in the same MethodContext see the
    // new site without a lookup.
    if (ctx != null) {
      ctx.put(CURR_PREF_SITE_KEY, site);
      ctx.put(CURR_SITE_NAME_KEY, value);
    }
    if (logger.isDebugEnabled())
      logger
          .debug("[setPreferredSite] Principal Name[" + currentUser.getName() +
                 "] - Pref. Site Name[" + value + "]");
  }

  /**
   * Administrators of the exchange container get the exchange container; other users get their
   * organization's container, or the exchange container when the organization has none.
   */
  public static WTContainerRef getContainer() throws WTException {
    WTPrincipalReference prinRef = SessionHelper.manager.getPrincipalReference();
    WTContainerRef containerRef = WTContainerHelper.service.getExchangeRef();
    if (WTContainerHelper.service.isAdministrator(containerRef, prinRef.getPrincipal()))
        return containerRef;
    
    WTOrganization organization = OrganizationServicesHelper.manager.getOrganization(prinRef.getPrincipal());
    WTContainerRef orgRef = WTContainerHelper.service.getOrgContainerRef(organization);
    if (orgRef != null)
        return orgRef;

    //default
    return containerRef;
  }

  /** Start Preference Management for Content Upload.*/
  /*
   * Sets a preferred FileVault by ensuring that:
   * 1. User has a non-null preferred Site
   * 2. User's New Preferred site must match the link based site of the FileVault
   * 
   * If the two above are true then sets the preference key.
   * 
   * @param FvVault
   *          The master vault to set as the Preferred Vault.
   * @exception wt.util.WTException
   * @return true if the set was successful
   */
  public static boolean setPreferredVault(FvVault value)
      throws WTException {
    // A null vault leaves the preference unchanged and reports false.
    if (value == null) return false;
    String uploadToVaultName = value.getName();
    Site userPreferredSite = getCurrentPreferredSite();
    Site linkedSite = null;
    linkedSite = value.getSite();
    // A vault can be preferred only when its site equals the user's current preferred site;
    // otherwise the exception names the vault and the preferred site.
    if (userPreferredSite != null && userPreferredSite.equals(linkedSite)) {
      boolean success = true;
      if (success) {
        WTPrincipal currentUser = (WTUser) SessionHelper.manager.getPrincipal();
        if (currentUser == null || !(currentUser instanceof WTUser))
          throw new UserNotFoundException();
        PreferenceHelper.service.setValue(vaultPreferenceDefinitionName,
            uploadToVaultName, (WTUser) currentUser);
        if (logger.isInfoEnabled())
          logger.info("[setPreferredVault] Principal Name[" +
                      currentUser.getName() +
                      "] - Pref. Master Vault Name[" + uploadToVaultName +
                      "]");
      }
      return success;
    } else { 
      // Preferred Site does not match the linked site of the selected app. data
      // store. You have to set a preferred site that is same as the site of vault
      int i = 0;
      throw new WTException(UPLOADTOCACHE_RESOURCE, "15",
                            new Object[] { uploadToVaultName,
                                           (userPreferredSite == null) ? null : userPreferredSite.getName() });
    }
  }

  /**
   * Read in the same container scope as the site preference; nothing is cached, so each call
   * queries the preference service.
   */
  public static String getCurrentPreferredVaultName() throws WTException {
    WTUser currentUser = (WTUser) SessionHelper.manager.getPrincipalReference().getPrincipal();
    return (String) PreferenceHelper.service.getValue(vaultPreferenceDefinitionName,
                                                      getContainer().getReferencedContainer(),
                                                      currentUser);
  }


  protected static final Object CURR_SITE_NAME_KEY = new Object();

  protected static final Object CURR_PREF_SITE_KEY = new Object();

}
