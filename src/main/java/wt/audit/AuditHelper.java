/*
 * Gathers shared helpers for audit code: a handle to the audit service, settings read once at
 * class load, and conversions from objects to their container, object identifier or short
 * identifier text. The static initializer reads the verbose and feature flags, then loads a
 * separate properties file for the site organization name. The remaining methods keep no state
 * beyond reading the verbose flag.
 */
package wt.audit;

import java.io.InputStream;
import java.util.Vector;

import wt.admin.AdministrativeDomain;
import wt.admin.DomainAdministered;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.folder.Cabinet;
import wt.folder.CabinetBased;
import wt.folder.FolderHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.services.ServiceFactory;
import wt.team.RolePrincipalMap;
import wt.team.TeamTemplate;
import wt.util.InstalledProperties;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

public class AuditHelper {

    public static final AuditService service = ServiceFactory.getService(AuditService.class);

    public static final String SITE_ORG_NAME;
    private static final String SITE_ORG_FILE;
    private static final String SITE_ORG_NAME_PROPERTY = "wt.inf.container.SiteOrganization.name";

    private static final boolean VERBOSE;

    static {
        try {
            WTProperties wtproperties = WTProperties.getLocalProperties();
            VERBOSE = wtproperties.getProperty("wt.audit.verbose", false);
			TMCExclusiveAuditFeaturesEnabled = wtproperties.getProperty("wt.audit.EnableTMCExclusiveAuditFeatures", false);
            SITE_ORG_FILE = wtproperties.getProperty("wt.inf.container.SiteOrganization.file", "wt/inf/container/SiteOrganization.properties");
            InputStream inputstream = WTContext.getContext().getResourceAsStream(SITE_ORG_FILE);
            try {
                WTProperties wtproperties1 = new WTProperties(null);
                // A missing resource leaves these properties empty, so the name lookup below finds
                // no entry instead of failing.
                if (inputstream != null) {
                    wtproperties1.load(inputstream);
                }
                SITE_ORG_NAME = wtproperties1.getProperty(SITE_ORG_NAME_PROPERTY);
            }
            finally {
                if (inputstream != null) {
                    inputstream.close();
                }
            }
        }
        catch (Throwable throwable) {
            throwable.printStackTrace(System.err);
            throw new ExceptionInInitializerError(throwable);
        }
    }
	/**
	 * Declared after the static block but assigned inside it, which Java allows because that
	 * assignment uses the field's simple name.
	 */
	public static final boolean TMCExclusiveAuditFeaturesEnabled;


    /**
     * Tries four kinds of object in turn and takes the first match, reaching the container through
     * the domain, cabinet or team template when there is no direct reference. Returns null when
     * nothing matches, when a role map has no team template, or when a WTRuntimeException is
     * thrown; that exception is printed only under wt.audit.verbose, while a WTException still
     * propagates.
     */
    public static WTContainerRef getContainerReference(Persistable p) throws WTException {
        WTContainerRef c = null;
        try {
            if (p instanceof WTContained) {
                c = ((WTContained)p).getContainerReference();
            }
            else if (p instanceof DomainAdministered) {
                AdministrativeDomain d =
                    (AdministrativeDomain)((DomainAdministered)p).getDomainRef().getObject();
                c = d.getContainerReference();
            }
            else if (p instanceof CabinetBased) {
                Cabinet cab = (Cabinet)FolderHelper.getCabinetReference((CabinetBased)p).getObject();
                c = cab.getContainerReference();
            }
            else if (p instanceof RolePrincipalMap) {
                TeamTemplate tt =
                    (TeamTemplate)((RolePrincipalMap)p).getWTRoleHolder2Reference().getObject();
                if (tt != null) {
                    c = tt.getContainerReference();
                }
            }
        }
        catch (WTRuntimeException wte) {
            if (VERBOSE) {
                wte.printStackTrace();
            }
        }
        return c;
    }


    /**
     * Null gives null, and any type other than the three handled throws WTRuntimeException; for a
     * reference, its key is cast to ObjectIdentifier.
     */
    public static ObjectIdentifier getOid(Object obj) {
        if (obj == null) {
            return null;
        }
        else if (obj instanceof Persistable) {
            return PersistenceHelper.getObjectIdentifier((Persistable)obj);
        }
        else if (obj instanceof ObjectIdentifier) {
            return (ObjectIdentifier) obj;
        }
        else if (obj instanceof ObjectReference) {
            return (ObjectIdentifier)((ObjectReference)obj).getKey();
        }
        else {
            throw new WTRuntimeException("Class not handled: "+obj.getClass().getName());
        }
    }


    /**
     * Unlike getOid, null yields the text "null", and a non-persistable object is turned into text
     * with toString rather than rejected.
     */
    public static String getOidString(Object obj) {
        if (obj == null)
            return "null";

        String oid = null;
        if (obj instanceof Persistable) {
            oid = AuditHelper.getOid(obj).toString();
        }
        else {
            oid = obj.toString();
        }

        // Keeps only the text after the last dot, so "a.b.c" becomes "c"; with no dot, lastIndexOf
        // gives -1 and the whole string is kept.
        return oid.substring(oid.lastIndexOf('.')+1);
    }

    /**
     *  Returns a WTCollection of target objects based on the object type:
     *        WTCollection -> WTCollection
     *        WTKeyedMap   -> WTCollection of keys
     *        Vector       -> WTCollection
     *        Persistable  -> WTCollection of one object
     *        other        -> throws WTException
     */
    public static WTCollection getTargetCollection(Object obj) throws WTException {
        WTCollection targets = null;

        // Checks run in the listed order, so an object of several types takes the first branch; a
        // WTCollection is returned itself, so changes to the result reach the caller's collection.
        if (obj instanceof WTCollection) {
            targets = (WTCollection) obj;
        }
        else if (obj instanceof WTKeyedMap) {
            targets = ((WTKeyedMap)obj).wtKeySet();
        }
        else if (obj instanceof Vector) {
            targets = new WTArrayList((Vector)obj);
        }
        else if (obj instanceof Persistable) {
            targets = new WTArrayList();
            ((WTArrayList)targets).add((Persistable)obj);
        }
        else {
            // A null argument also reaches this branch, where getClass throws NullPointerException
            // instead of WTException.
            throw new WTException("Class type not supported: " + obj.getClass().getName());
        }
        return targets;
    }

    /**
     * The codes are not in frequency order, since daily is 4 and weekly is 1, so compare them by
     * equality only.
     */
    public static final int SCHEDULE_NO_SCHEDULE = 0;
    public static final int SCHEDULE_WEEKLY      = 1;
    public static final int SCHEDULE_MONTHLY     = 2;
    public static final int SCHEDULE_ONE_TIME   = 3;
    public static final int SCHEDULE_DAILY       = 4;


	/**
	 * Determine if the Concurrent Usage Report menu item should be displayed.
	 * @return boolean true if the menu item is to be displayed.
	 */
	public static boolean isConcurrentUsageReportDisplayed() {
		return InstalledProperties.isInstalled("Windchill.ProI")
				|| InstalledProperties.isInstalled("Windchill.SMB");
	}

}
