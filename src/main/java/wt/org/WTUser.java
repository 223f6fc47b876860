package wt.org;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.federation.FederationUtilities;
import wt.introspection.introspectionResource;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTUser extends WTPrincipal implements AdHocControlled, ContentHolder {

    static final long serialVersionUID = 1;

    public static final String FULL_NAME = "fullName";
    public static final String EMAIL = "eMail";
    public static final String LAST = "last";
    public static final String LOCALE = "locale";
    public static final String ORGANIZATION_NAME = "organizationName";
    public static final String AUTHENTICATION_NAME = "authenticationName";

    private static final String[] ATTRIBUTE_NAMES = {FULL_NAME, EMAIL, LAST, LOCALE, ORGANIZATION_NAME};
    private static final String[] DIR_ATTRIBUTE_KEYS = {"user.fullName", "user.email", "user.lastName", "user.preferredLanguage", "user.organizationName"};
    private static final String[] DEFAULT_DIR_ATTRIBUTE_NAMES = {"cn", "mail", "sn", "preferredLanguage", "o"};
    private static final Hashtable serviceMaps = new Hashtable(2);

    String fullName;
    String eMail;
    String last;
    String locale;
    String organizationName;
    String authenticationName;
    Date lastSyncTime;
    boolean allowLDAPSynchronization = true;
    PrincipalStatus status;
    AclEntrySet entrySet;
    Vector contentVector;
    boolean hasContents;
    Vector httpVector;
    HttpContentOperation operation;

    public static WTUser newWTUser(String name) throws WTException {
        return newWTUser(name, false);
    }

    public static WTUser newWTUser(String name, boolean internal) throws WTException {
        WTUser user = new WTUser();
        user.initialize(name, internal);
        return user;
    }

    protected void initialize(String name, boolean internal) throws WTException {
        String serviceName = internal ? null : OrganizationServicesHelper.manager.getDefaultDirectoryService();
        initialize(serviceName);
        try {
            setName(name);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        this.internal = internal;
        if (!internal) {
            setDn(OrganizationServicesHelper.manager.getDnForName(name, getClass(), serviceName));
        }
        setAttributes(OrganizationServicesHelper.manager.createAttributeHolder());
    }

    public static WTUser newWTUser(String name, DirectoryContextProvider creationProvider) throws WTException {
        WTUser user = new WTUser();
        user.initialize(name, creationProvider);
        return user;
    }

    protected void initialize(String name, DirectoryContextProvider creationProvider) throws WTException {
        if (name == null) {
            throw new OrganizationServicesException(null, "wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[]{"name"});
        }
        String serviceName = creationProvider.getPrimaryService();
        if (serviceName == null) {
            serviceName = OrganizationServicesHelper.manager.getDefaultDirectoryService();
        }
        initialize(serviceName);
        try {
            setName(name);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        String[] parts = OrganizationServicesHelper.manager.translateAttributeNames(serviceName, new String[]{"user.uniqueIdAttribute"}, new String[]{"uid"});
        setDn(parts[0] + '=' + FederationUtilities.escapeDn(name) + ',' + creationProvider.getCreationBase(serviceName));
        setAttributes(OrganizationServicesHelper.manager.createAttributeHolder());
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) throws WTPropertyVetoException {
        this.fullName = fullName;
    }

    public String getEMail() throws WTException {
        return eMail;
    }

    public void setEMail(String eMail) throws WTPropertyVetoException {
        this.eMail = eMail;
    }

    public String getLast() {
        return last;
    }

    public void setLast(String last) throws WTPropertyVetoException {
        this.last = last;
    }

    public Locale getLocale() {
        return locale == null || locale.length() == 0 ? Locale.getDefault() : Locale.forLanguageTag(locale.replace('_', '-'));
    }

    public void setLocale(Locale locale) {
        this.locale = locale == null ? null : locale.toLanguageTag();
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) throws WTPropertyVetoException {
        this.organizationName = organizationName;
    }

    public String getAuthenticationName() {
        return authenticationName != null ? authenticationName : getName();
    }

    public void setAuthenticationName(String authenticationName) {
        this.authenticationName = authenticationName;
    }

    public AclEntrySet getEntrySet() {
        return entrySet;
    }

    public void setEntrySet(AclEntrySet entrySet) {
        this.entrySet = entrySet;
    }

    public Vector getContentVector() {
        return contentVector;
    }

    public void setContentVector(Vector contentVector) throws WTPropertyVetoException {
        this.contentVector = contentVector;
    }

    public boolean isHasContents() {
        return hasContents;
    }

    public void setHasContents(boolean hasContents) throws WTPropertyVetoException {
        this.hasContents = hasContents;
    }

    public Vector getHttpVector() {
        return httpVector;
    }

    public void setHttpVector(Vector httpVector) throws WTPropertyVetoException {
        this.httpVector = httpVector;
    }

    public HttpContentOperation getOperation() {
        return operation;
    }

    public void setOperation(HttpContentOperation operation) throws WTPropertyVetoException {
        this.operation = operation;
    }

    public String getSurname() {
        return last;
    }

    public PrincipalStatus getStatus() {
        return status;
    }

    public void setStatus(PrincipalStatus status) throws WTPropertyVetoException {
        this.status = status;
    }

    public void clearPasswordFromAttributesMap() throws WTException {
        if (attributes != null) {
            String[] keys = new String[]{"userPassword"};
            if (getRepository(false) != null) {
                keys = OrganizationServicesHelper.manager.translateAttributeNames(getRepository(false), new String[]{"user.password"}, keys);
            }
            attributes.removeAttribute(keys[0]);
        }
    }

    public Date getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(Date lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public boolean isAllowLDAPSynchronization() {
        return allowLDAPSynchronization && !internal;
    }

    public void setAllowLDAPSynchronization(boolean allowLDAPSynchronization) {
        this.allowLDAPSynchronization = allowLDAPSynchronization;
    }

    public java.security.cert.Certificate getCertificate() throws WTException {
        String provider = com.infoengine.au.NamingService.getDirectoryProvider();
        String dn = getDn();
        if (provider == null || dn == null) {
            return null;
        }
        try {
            com.infoengine.object.factory.Group entry = new com.infoengine.au.DirectoryService().queryObjects(provider
                    + (provider.endsWith("/") ? "" : "/") + dn + "?userCertificate;binary?base?(objectClass=*)");
            Object value = entry.getAttributeValue(0, "userCertificate;binary");
            return value instanceof byte[] ? java.security.cert.CertificateFactory.getInstance("X.509")
                    .generateCertificate(new java.io.ByteArrayInputStream((byte[]) value)) : null;
        } catch (com.infoengine.util.IEException | java.security.cert.CertificateException e) {
            throw new WTException(e);
        }
    }

    public HashMap getAttributeMap(String serviceName) throws WTException {
        HashMap serviceMap = (HashMap) serviceMaps.get(serviceName);
        if (serviceMap == null) {
            String[] parts = OrganizationServicesHelper.manager.translateAttributeNames(serviceName, new String[]{"user.uniqueIdAttribute"}, new String[]{"uid"});
            String[] values = OrganizationServicesHelper.manager.translateAttributeNames(serviceName, DIR_ATTRIBUTE_KEYS, DEFAULT_DIR_ATTRIBUTE_NAMES);
            serviceMap = new HashMap(ATTRIBUTE_NAMES.length + 1);
            for (int i = 0; i < ATTRIBUTE_NAMES.length; ++i) {
                serviceMap.put(ATTRIBUTE_NAMES[i], values[i]);
            }
            serviceMap.put(NAME, parts[0]);
            serviceMap.put(AUTHENTICATION_NAME, parts[0]);
            serviceMaps.put(serviceName, serviceMap);
        }
        return serviceMap;
    }

    public HashMap getFieldValueMap() throws WTException {
        HashMap valueMap = new HashMap(16);
        valueMap.put(NAME, new String[]{getName()});
        valueMap.put(FULL_NAME, new String[]{fullName});
        valueMap.put(EMAIL, new String[]{eMail});
        valueMap.put(LAST, new String[]{last});
        valueMap.put(LOCALE, new String[]{locale});
        valueMap.put(ORGANIZATION_NAME, new String[]{organizationName});
        AttributeHolder holder = getAttributes();
        if (holder != null) {
            for (Enumeration names = holder.getAttrNames(); names.hasMoreElements();) {
                String key = (String) names.nextElement();
                if (valueMap.containsKey(key)) {
                    continue;
                }
                ArrayList values = new ArrayList(1);
                for (Enumeration e = holder.getValues(key); e.hasMoreElements();) {
                    values.add(e.nextElement());
                }
                valueMap.put(key, values.toArray(new String[values.size()]));
            }
        }
        return valueMap;
    }

    public void mapAttributes(HashMap attrMap) throws WTException, WTPropertyVetoException {
        HashMap attributeMap = getAttributeMap(getRepository(false));
        if (attributes == null) {
            attributes = OrganizationServicesHelper.manager.createAttributeHolder();
        }
        HashMap thisAttr = new HashMap(16);
        HashMap lowerCaseMap = new HashMap(attrMap.size());
        for (Object o : attrMap.keySet()) {
            String s = (String) o;
            lowerCaseMap.put(s.toLowerCase(), attrMap.get(s));
            thisAttr.put(s.toLowerCase(), s);
        }
        if (getName() == null) {
            String value = firstValue(lowerCaseMap, attributeMap, NAME);
            if (value != null) {
                setName(value);
            }
        }
        String value = firstValue(lowerCaseMap, attributeMap, FULL_NAME);
        if (value != null) {
            setFullName(value);
        }
        value = firstValue(lowerCaseMap, attributeMap, EMAIL);
        if (value != null) {
            setEMail(value);
        }
        value = firstValue(lowerCaseMap, attributeMap, LAST);
        if (value != null) {
            setLast(value);
        }
        value = firstValue(lowerCaseMap, attributeMap, LOCALE);
        if (value != null) {
            locale = value;
        }
        value = firstValue(lowerCaseMap, attributeMap, ORGANIZATION_NAME);
        if (value != null) {
            setOrganizationName(value);
        }
        mapAdditionalAttributes(attributeMap, thisAttr, lowerCaseMap);
        for (Object o : thisAttr.values()) {
            String key = (String) o;
            Object[] values = (Object[]) attrMap.get(key);
            if (!key.equalsIgnoreCase("object") && values != null && values.length > 0) {
                attributes.removeAttribute(key);
                _updateAttributeHolder(key, values);
            }
        }
        setInflated(true);
    }

    private static String firstValue(HashMap lowerCaseMap, HashMap attributeMap, String field) {
        String key = (String) attributeMap.get(field);
        if (key == null) {
            return null;
        }
        Object[] values = (Object[]) lowerCaseMap.get(key.toLowerCase());
        return values != null && values.length > 0 ? (String) values[0] : null;
    }

    protected void copyAttributes(WTPrincipal p) throws WTException {
        WTUser user = (WTUser) p;
        user.setInflated(isInflated());
        user.fullName = fullName;
        user.eMail = eMail;
        user.last = last;
        user.locale = locale;
        user.organizationName = organizationName;
        user.authenticationName = authenticationName;
        user.attributes = attributes;
        user.status = status;
    }

    protected String getAdditionalAttributesKey() throws WTException {
        return "user.attributes";
    }

    public String toString() {
        return "User " + getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(fullName);
        output.writeObject(eMail);
        output.writeObject(last);
        output.writeObject(locale);
        output.writeObject(organizationName);
        output.writeObject(authenticationName);
        output.writeObject(lastSyncTime);
        output.writeBoolean(internal);
        output.writeBoolean(allowLDAPSynchronization);
        output.writeObject(status);
        output.writeObject(entrySet);
        output.writeObject(contentVector);
        output.writeBoolean(hasContents);
        output.writeObject(httpVector);
        output.writeObject(operation);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        fullName = (String) input.readObject();
        eMail = (String) input.readObject();
        last = (String) input.readObject();
        locale = (String) input.readObject();
        organizationName = (String) input.readObject();
        authenticationName = (String) input.readObject();
        lastSyncTime = (Date) input.readObject();
        internal = input.readBoolean();
        allowLDAPSynchronization = input.readBoolean();
        status = (PrincipalStatus) input.readObject();
        entrySet = (AclEntrySet) input.readObject();
        contentVector = (Vector) input.readObject();
        hasContents = input.readBoolean();
        httpVector = (Vector) input.readObject();
        operation = (HttpContentOperation) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(FULL_NAME, fullName);
        output.setString(EMAIL, eMail);
        output.setString(LAST, last);
        output.setString(LOCALE, locale);
        output.setString(ORGANIZATION_NAME, organizationName);
        output.setString(AUTHENTICATION_NAME, authenticationName);
        output.setTimestamp("lastSyncTime", lastSyncTime == null ? null : new java.sql.Timestamp(lastSyncTime.getTime()));
        output.setBoolean("internal", internal);
        output.setBoolean("allowLDAPSynchronization", allowLDAPSynchronization);
        output.setString("status", status == null ? null : status.toString());
        output.setInlineObject("entrySet", "blob$entrySet", entrySet);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        fullName = input.getString(FULL_NAME);
        eMail = input.getString(EMAIL);
        last = input.getString(LAST);
        locale = input.getString(LOCALE);
        organizationName = input.getString(ORGANIZATION_NAME);
        authenticationName = input.getString(AUTHENTICATION_NAME);
        lastSyncTime = input.getTimestamp("lastSyncTime");
        internal = input.getBoolean("internal");
        allowLDAPSynchronization = input.getBoolean("allowLDAPSynchronization");
        String statusValue = input.getString("status");
        status = statusValue == null ? null : PrincipalStatus.toPrincipalStatus(statusValue);
        entrySet = (AclEntrySet) input.getInlineObject("entrySet", "blob$entrySet");
    }
}
