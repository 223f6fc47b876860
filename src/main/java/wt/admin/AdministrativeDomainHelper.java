package wt.admin;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.pds.PDSObjectInput;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Utility class for administrative domains.
 * <BR><P>
 * Provides access to the administrative domain manager, the names of the
 * predefined domains, the administrator and the administrator group as read
 * from the local installation properties, and cached references to the
 * predefined domains.
 *
 * @see AdministrativeDomain
 */
public class AdministrativeDomainHelper implements Externalizable {
    /**
     * Bundle base name for the AdministrativeDomainException raised below. Its key "24" must exist
     * in this bundle and in every localized variant of it.
     */
    private static final String RESOURCE =
    "wt.admin.adminResource";

    /**
     * Identifies the name of the administrative domain helper class.
     */
    private static final String CLASSNAME =
    AdministrativeDomainHelper.class.getName();

    /**
     * The AdministrativeDomainManager manages the set of administrative domains
     * for a service provider.
     */
    public static final AdministrativeDomainManager manager =
        (AdministrativeDomainManager) ServiceFactory.getService(
            AdministrativeDomainManager.class);


    /**
     * Identifies the name of the default administrator.
     * The value of this final String reflects the current version of the
     * instance's wt.admin.defaultAdministratorName installation parameter.
     */
    public static final String ADMINISTRATOR_NAME;

    /**
     * Identifies the name of the Default domain.
     * The value of this final String reflects the current version of the
     * instance's wt.admin.defaultDomain installation parameter.
     */
    public static final String DEFAULT_DOMAIN;

    /**
     * Identifies the name of the Root domain.
     * The value of this final String reflects the current version of the
     * instance's wt.admin.rootDomain installation parameter.
     */
    public static final String ROOT_DOMAIN;

    /**
     * Identifies the name of the System domain.
     * The value of this final String reflects the current version of the
     * instance's wt.admin.systemDomain installation parameter.
     */
    public static final String SYSTEM_DOMAIN;

    /**
     * Identifies the name of the domain containing the client "user" organizations.
     * The value of this final String reflects the current version of the
     * instance's wt.admin.userDomain installation parameter.
     */
    public static final String USER_DOMAIN;

    /**
     * Identifies the name of the Unaffiliated domain.
     * The value of this final String reflects the current version of the
     * instance's wt.admin.unaffiliatedDomain installation parameter.
     */
    public static final String UNAFFILIATED_DOMAIN;

    /**
     * Identifies the name of the Administrator group.
     * The value of this final String reflects the current version of the
     * instance's wt.admin.adminGroup installation parameter.
     */
    public static final String ADMIN_GROUP_NAME;

    /**
     * Identifies the name of the Administrator group service.
     * The value of this final String reflects the current version of the
     * instance's wt.admin.adminGroupService installation parameter, or of
     * wt.federation.org.defaultAdapter if that one is not set.
     */
    public static final String ADMIN_GROUP_SERVICE;

    /*You modify these at your peril*/
    public static final String DOMAIN_SEPARATOR = "/";
    /**
     * The Java literal '\\' is one backslash. DOMAIN_PATH_ESC_CHAR and DOMAIN_PATH_ESC_STR must
     * keep holding the same character, one as a char and one as a String.
     */
    public static final char DOMAIN_PATH_ESC_CHAR = '\\';
    public static final String DOMAIN_PATH_ESC_STR = "\\";

    public static enum DomainFilter { DEFAULT, SYSTEM }

    public static final String EVENT_RESOURCE =
    adminEventResource.class.getName();
    /**
     * Java serialization checks this against the stream's class descriptor, even for an
     * Externalizable class. The content format is versioned separately by
     * EXTERNALIZATION_VERSION_UID.
     */
    static final long serialVersionUID = 1L;

    /**
     * The current Externalization Version Unique identifier (UID).
     */
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * The only other stream version accepted. readOldVersion reads nothing after it, and any
     * version that is neither this nor the current one is rejected.
     */
    protected static final long OLD_FORMAT_VERSION_UID = -7505670975213755795L;

    /**
     * Char form of DOMAIN_SEPARATOR; keep the two equal.
     */
    public static final char DOMAIN_SEPARATOR_CHAR = '/';

    /**
     * Predefined domain references, filled lazily and null until a lookup succeeds. A lookup that
     * finds no domain leaves the field null, so the next call looks again. setRootDomainRef can
     * also replace rootDomainRef.
     */
    private static AdminDomainRef rootDomainRef = null;
    private static AdminDomainRef systemDomainRef = null;
    private static AdminDomainRef defaultDomainRef = null;
    private static AdminDomainRef userDomainRef = null;

    static {
        // Runs once at class load. Any failure surfaces as ExceptionInInitializerError, and later
        // uses of the class in the same class loader then fail with NoClassDefFoundError.
        try {
            WTProperties props = WTProperties.getLocalProperties();

            ADMINISTRATOR_NAME = props.getProperty("wt.admin.defaultAdministratorName", "Administrator");
            ROOT_DOMAIN = props.getProperty("wt.admin.rootDomain", "Root");
            DEFAULT_DOMAIN = props.getProperty("wt.admin.defaultDomain", "Default");
            USER_DOMAIN = props.getProperty("wt.admin.userDomain", "User");
            SYSTEM_DOMAIN = props.getProperty("wt.admin.systemDomain", "System");
            // Must follow the USER_DOMAIN assignment because the default is built from it. With
            // default properties it is "/User/Unaffiliated".
            UNAFFILIATED_DOMAIN = props.getProperty("wt.admin.unaffiliatedDomain", DOMAIN_SEPARATOR + USER_DOMAIN + DOMAIN_SEPARATOR + "Unaffiliated");
            ADMIN_GROUP_NAME = props.getProperty("wt.admin.adminGroup", "Administrators");

            String group = props.getProperty("wt.admin.adminGroupService");

            // An empty value counts as unset, so the federation default adapter is used instead.
            if ((group == null) || group.equals("")) {
                group = props.getProperty("wt.federation.org.defaultAdapter");
            }

            // The group service has no built-in default. If neither property has a value, the
            // class cannot initialize.
            if ((group == null) || group.equals("")) {
                Thread.dumpStack();
                throw new ExceptionInInitializerError();
            }

            ADMIN_GROUP_SERVICE = group;


        } catch (Throwable t) {
            System.err.println("Error reading install parameters");
            t.printStackTrace(System.err);
            // The rethrow is required: when an exception escapes, the blank finals are not all
            // assigned, so the initializer must not complete normally. This also wraps the error
            // thrown above.
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Writes only the version marker. There is no instance state to write.
     */
    public void writeExternal(ObjectOutput out)
        throws IOException {
        out.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal (ObjectInput in)
                            throws IOException, ClassNotFoundException {
        long version = in.readLong();
        readVersion(this, in, version, false, false);
    }

    /**
     * Dispatches on the stream version. The current version reads nothing further. The old version
     * also reads nothing, but when read through PDSObjectInput it asks EvolvableHelper to rewrite
     * the stored blob in the current format. Any other version throws InvalidClassException.
     */
    protected boolean readVersion(AdministrativeDomainHelper obj, ObjectInput in,
        long version, boolean Rc, boolean T)
        throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            return readVersion957977401221134810L(in, version, T);
        } else {
            boolean R = readOldVersion(in, version, Rc, T);
            if (in instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return R;
        }
    }

    /**
     * Returns true only for OLD_FORMAT_VERSION_UID. The exception message reports both the stream
     * version and the local version.
     */
    private boolean readOldVersion(ObjectInput in, long version, boolean Rc, boolean T)
        throws IOException, ClassNotFoundException {
        boolean Wc=true;
        if ( version == OLD_FORMAT_VERSION_UID ) {
            return Wc;
        } else {
            throw new InvalidClassException(CLASSNAME,
             "Local class not compatible: stream classdesc " +
             "externalizationVersionUID=" + version +
             " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
        }
    }


    /**
     * domainName must not be null. The root domain goes through the cached root reference, and the
     * result is passed to newAdminDomainRef. Any other name is looked up through the manager on
     * every call and is not cached. Returns null when the manager finds no domain, and throws
     * WTException for a found domain that has no object identifier.
     */
    public static AdminDomainRef getAdminDomainRef(String domainName)
    throws WTException {
        if (domainName.equals(ROOT_DOMAIN)) {
            // special check for root domain
            AdminDomainRef rootRef = getRootDomainRef();

            return AdminDomainRef.newAdminDomainRef(rootRef);
        } else {
            AdministrativeDomain domain = manager.getDomain(domainName);

            if (domain == null) {
                return null;
            } else {
                validateDomain(domain);

                return AdminDomainRef.newAdminDomainRef(domain);
            }
        }
    }

    /**
     * Accepts only the predefined names; any other name throws key "24". Names are compared in the
     * order System, Default, User, Root, so if the installation gives two domains the same name,
     * the earlier branch wins. System, Default and User return the same cached instance on later
     * calls. Root returns the cached root reference itself, which may be null.
     */
    public static AdminDomainRef getGlobalDomainRef(String domainName)
    throws WTException {
        if (domainName.equals(SYSTEM_DOMAIN)) {
            // special check for system domain
            if (systemDomainRef != null) {
                return systemDomainRef;
            } else {
                AdministrativeDomain domain =
                    manager.getGlobalDomain(domainName);

                if (domain == null) {
                    return null;
                } else {
                    validateDomain(domain);
                    systemDomainRef = AdminDomainRef.newAdminDomainRef(domain);
                    return systemDomainRef;
                }
            }
        } else if (domainName.equals(DEFAULT_DOMAIN)) {
            // special check for default domain
            if (defaultDomainRef != null) {
                return defaultDomainRef;
            } else {
                AdministrativeDomain domain =
                    manager.getGlobalDomain(domainName);
                if (domain == null) {
                    return null;
                } else {
                    validateDomain(domain);
                    defaultDomainRef = AdminDomainRef.newAdminDomainRef(domain);
                    return defaultDomainRef;
                }
            }
        } else if (domainName.equals(USER_DOMAIN)) {
            if (userDomainRef != null) {
                return userDomainRef;
            } else {
                AdministrativeDomain domain =
                    manager.getGlobalDomain(domainName);
                if (domain == null) {
                    return null;
                } else {
                    validateDomain(domain);
                    userDomainRef = AdminDomainRef.newAdminDomainRef(domain);
                    return userDomainRef;
                }
            }
        } else if (domainName.equals(ROOT_DOMAIN)) {
            // special check for root domain
            AdminDomainRef rootRef = getRootDomainRef();

            return rootRef;
        } else {
            // "24": the domain is not a predefined domain
            throw new AdministrativeDomainException(null, RESOURCE,
                adminResource.DOMAIN_NOT_A_PREDEFINED_DOMAIN,
                new Object[] { domainName });
        }
    }

    /**
     * Stores the reference without validating it. Setting null makes the next getRootDomainRef
     * call load the root domain again.
     */
    protected static void setRootDomainRef(AdminDomainRef theRootRef) {
        rootDomainRef = theRootRef;
    }

    /**
     * Loads the root domain on first use. A WTException from the manager is dropped and null is
     * returned, so callers must handle null, and the next call tries again. This path does not
     * call validateDomain.
     */
    protected static AdminDomainRef getRootDomainRef() {
        if (rootDomainRef == null) {
            try {
                AdministrativeDomain rootDomain =
                    manager.getGlobalDomain(ROOT_DOMAIN);

                if (rootDomain != null) {
                    rootDomainRef =
                        AdminDomainRef.newAdminDomainRef(rootDomain);
                }

            } catch (WTException wt) {
            }
        }

        return rootDomainRef;
    }

    /**
     * Returns whatever is cached without loading anything. The result is null until
     * getRootDomainRef or setRootDomainRef has filled it.
     */
    public static AdminDomainRef getRootDomainReference() {
        return rootDomainRef;
    }

    /**
     * ("Default", "/docs") gives "Default /docs". A null part is left out along with the space,
     * and two nulls give null.
     */
    public static String genFullyQualifiedDisplayDomainPath(String domainPath,
                                                            String inpath) {
        String domainQPath = null;
        if ((domainPath != null)) {
            if (inpath != null) {
                domainQPath = domainPath + " " + inpath;
            } else {
                domainQPath = domainPath;
            }
        } else if (inpath != null) {
            domainQPath = inpath;
        }
        return domainQPath;
    }

    /**
     * ("Default", "/docs") gives "[Default]/docs", and ("Default", null) gives "[Default]". (null,
     * "/docs") gives "/docs" without brackets, and two nulls give null.
     */
    public static String genFullyQualifiedDomainPath(String domainPath, String inpath) {
        String domainQPath = null;
        if ((domainPath != null)) {
            if (inpath != null) {
                domainQPath = "[" + domainPath + "]" + inpath;
            } else {
                domainQPath = "[" + domainPath + "]";
            }
        } else if (inpath != null) {
            domainQPath = inpath;
        }
        return domainQPath;
    }


    /**
     * The current format has nothing after the version marker, so this reads nothing and returns
     * true.
     */
    @SuppressWarnings("unused")
    private boolean readVersion957977401221134810L(ObjectInput in, long version, boolean T) throws
            IOException, ClassNotFoundException {
        boolean Xc = true;

        return Xc;
    }

    /**
     * Fails if the given domain has no object identifier, i.e. is not persisted.
     */
    private static void validateDomain(AdministrativeDomain d) throws WTException {

        // Every reference built by getAdminDomainRef and getGlobalDomainRef from a manager lookup
        // passes this check first.
        if (PersistenceHelper.getObjectIdentifier(d) == null) {
            System.out.println("AdministrativeDomainHelper: ObjectIdentifier is null: " + d);
            Thread.dumpStack();
            throw new WTException(
                "Internal error initializing an Administrative Domain reference. Please contact Example Vendor Technical Support");
        }
    }
}
