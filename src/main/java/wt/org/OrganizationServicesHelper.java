package wt.org;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import wt.access.NotAuthorizedException;
import wt.access.accessResource;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.collections.WTCollection;
import wt.federation.PrincipalManager.DirContext;
import wt.introspection.ClassDisplayName;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTProperties;

public class OrganizationServicesHelper {

    public static final OrganizationServicesManager manager = ServiceFactory.getService(OrganizationServicesManager.class);

    public static final LdapServices ldapManager = ServiceFactory.getService(LdapServices.class);

    public static final String IXB_CONTAINER_REFERENCE = "IXB_CONTAINER_REFERENCE";
    public static final String PRINCIPALS_UPDATED_FOR_ADHOCS = "PRINCIPALS_UPDATED_FOR_ADHOCS";

    public static final String DISABLED_USER_PATTERN = "{" + WTUser.class.getName() + ":*}";

    private static final String ACCESS_RESOURCE = "wt.access.accessResource";
    private static final String ORG_RESOURCE = "wt.org.orgResource";

    public static final Object DELETE_USER = new Object();

    public static final ThreadLocal<Set<String>> USER_AUTHENTICATION_MONITOR = ThreadLocal.withInitial(HashSet::new);

    public static final ThreadLocal<Set<String>> UNIQUENESSEXCEPTION_LOG_MONITOR = ThreadLocal.withInitial(HashSet::new);

    public static final char[] PRINCIPAL_NAME_INVALID_CHARS;

    public static final boolean PRINCIPAL_NAME_ILLEGAL_CHAR_CHECK_BYPASS;

    public static final ThreadLocal<Boolean> ORG_ENABLED;

    private static final String USER_AUTO_RECONNECT;

    private static final long USER_PHOTO_MAX_SIZE;

    static {
        try {
            WTProperties properties = WTProperties.getLocalProperties();
            PRINCIPAL_NAME_INVALID_CHARS = properties.getProperty("wt.org.principalName.invalidChars", "\\/:?\"<>|").toCharArray();
            PRINCIPAL_NAME_ILLEGAL_CHAR_CHECK_BYPASS = properties.getProperty("wt.org.principalName.invalidCharsCheckBypass", false);
            boolean orgEnabled = properties.getProperty("wt.org.organizationDisplayEnabled", true);
            ORG_ENABLED = ThreadLocal.withInitial(() -> Boolean.valueOf(orgEnabled));
            USER_AUTO_RECONNECT = properties.getProperty("wt.org.userAutoReconnect", "false");
            USER_PHOTO_MAX_SIZE = properties.getProperty("wt.org.userPhoto.maxSize", 1048576);
        }
        catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
    }

    public static LocalizableMessage OrganizationLabel(Locale locale) {
        return new ClassDisplayName(WTOrganization.class.getName());
    }

    public static boolean isOrganizationDisplayEnabled() {
        return ORG_ENABLED.get().booleanValue();
    }

    public static boolean isOrganizationDisplayEnabled(Class objectClass) throws WTException {
        try {
            return isOrganizationDisplayEnabled()
                    && WTProperties.getLocalProperties().getProperty("wt.org.organizationDisplayEnabled." + objectClass.getName(), false);
        }
        catch (java.io.IOException e) {
            throw new WTException(e);
        }
    }

    public static Object getOrgDisplayIdentifier(Object object, wt.inf.container.WTContainerRef containerRef) {
        return getOrgDisplayIdentifier(((OrganizationOwned) object).getOrganization());
    }

    public static Object getMfgDisplayIdentifier(Object object, wt.inf.container.WTContainerRef containerRef) {
        wt.inf.container.WTContainer container = (containerRef == null) ? null : containerRef.getReferencedContainerReadOnly();
        return (container == null) ? null : getOrgDisplayIdentifier(container.getOrganization());
    }

    private static Object getOrgDisplayIdentifier(WTOrganization organization) {
        if (organization == null) {
            return null;
        }
        String uniqueIdentifier = organization.getUniqueIdentifier();
        return (uniqueIdentifier != null) ? uniqueIdentifier : organization.getName();
    }

    public static WTUser getAdministrator() throws WTException {
        return manager.getUser(AdministrativeDomainHelper.ADMINISTRATOR_NAME);
    }

    public static WTGroup getAdministrators() throws WTException {
        return manager.getGroup(AdministrativeDomainHelper.ADMIN_GROUP_NAME, AdministrativeDomainHelper.ADMIN_GROUP_SERVICE);
    }

    public static void checkAdministrator() throws WTException {
        WTPrincipal principal = SessionHelper.manager.getPrincipal();
        if (principal.equals(getAdministrator())) {
            return;
        }
        WTGroup administrators = getAdministrators();
        if (administrators == null || !manager.isMember(administrators, principal)) {
            throw new NotAuthorizedException(null, ACCESS_RESOURCE, accessResource.NOT_AUTHORIZED_EXCEPTION, (Object[]) null);
        }
    }

    public static boolean isInternalOrganization(WTOrganization organization) throws WTException {
        return organization != null && wt.inf.container.WTContainerHelper.service.getOrgContainer(organization) != null;
    }

    public static WTPrincipal getPrincipalByOidORDN(String oidOrDn) throws WTException {
        if (oidOrDn == null) {
            return null;
        }
        if (oidOrDn.matches(".+:\\d+")) {
            return (WTPrincipal) wt.fc.PersistenceHelper.manager.refresh(wt.fc.ObjectIdentifier.newObjectIdentifier(oidOrDn));
        }
        return manager.getPrincipalByDN(oidOrDn);
    }

    public static WTOrganization getOrganizationByOrgId(WTOrganizationIdentifier orgId) throws WTException {
        if (orgId == null || orgId.getUniqueIdentifier() == null) {
            return null;
        }
        wt.query.QuerySpec qs = new wt.query.QuerySpec(WTOrganization.class);
        qs.appendWhere(new wt.query.SearchCondition(WTOrganization.class, WTOrganization.ORGANIZATION_IDENTIFIER + ".uniqueIdentifier", wt.query.SearchCondition.EQUAL, orgId.getUniqueIdentifier()), new int[] { 0 });
        if (orgId.getCodingSystem() != null) {
            qs.appendAnd();
            qs.appendWhere(new wt.query.SearchCondition(WTOrganization.class, WTOrganization.ORGANIZATION_IDENTIFIER + ".codingSystem", wt.query.SearchCondition.EQUAL, orgId.getCodingSystem()), new int[] { 0 });
        }
        wt.fc.QueryResult result = wt.fc.PersistenceHelper.manager.find(qs);
        return result.hasMoreElements() ? (WTOrganization) result.nextElement() : null;
    }

    public static String getRdnFromDn(String dn) {
        if (dn == null) {
            return null;
        }
        for (int i = 0; i < dn.length(); i++) {
            char c = dn.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == ',') {
                return dn.substring(0, i).trim();
            }
        }
        return dn.trim();
    }

    public static void push(TransactionListener listener) throws WTException {
        Transaction.addTransactionListener(listener);
    }

    public static HashMap getAttributeMap(String service, Class type) throws WTException {
        try {
            return ((WTPrincipal) type.getDeclaredConstructor().newInstance()).getAttributeMap(service);
        } catch (ReflectiveOperationException e) {
            throw new WTException(e);
        }
    }

    public static String getOrgAdaptorForService(String service) throws WTException {
        try {
            return DirContext.getJNDIAdapterUsersOrganizationName(service);
        } catch (Exception e) {
            throw new WTException(e);
        }
    }

    public static boolean isPrincipalNameValid(String name) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        if (!PRINCIPAL_NAME_ILLEGAL_CHAR_CHECK_BYPASS) {
            for (char c : PRINCIPAL_NAME_INVALID_CHARS) {
                if (name.indexOf(c) >= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void validatePrincipalName(String name) throws WTException {
        if (!isPrincipalNameValid(name)) {
            throw new PrincipalNameException(null, ORG_RESOURCE, orgResource.INVALID_PRINCIPAL_NAME, new Object[] { name });
        }
    }

    public static void validatePrincipalNames(WTCollection principals) throws WTException {
        for (Iterator i = principals.persistableIterator(); i.hasNext();) {
            validatePrincipalName(((WTPrincipal) i.next()).getName());
        }
    }

    public static String translateToRegEx(String wildcarded) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : wildcarded.toCharArray()) {
            if (c == '*' || c == '?') {
                regex.append(Pattern.quote(literal.toString()));
                literal.setLength(0);
                regex.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        return regex.append(Pattern.quote(literal.toString())).toString();
    }

    public static String getUserAutoReconnectPreference() {
        return USER_AUTO_RECONNECT;
    }

    public static boolean isUserAutoReconnectPossible(WTUser user, String preference) {
        return Boolean.parseBoolean(preference) && !user.isInternal() && user.getRepository(false) != null;
    }

    public static void validateUserPhoto(String photoName, File photoFile) throws WTException {
        if (photoName == null || photoName.trim().isEmpty() || photoFile == null || !photoFile.isFile()) {
            throw new WTException("No user photo file given");
        }
        if (photoFile.length() > USER_PHOTO_MAX_SIZE) {
            throw new WTException("User photo " + photoName + " exceeds " + USER_PHOTO_MAX_SIZE + " bytes");
        }
    }
}
