package wt.org;

import wt.access.PolicyAccessControlled;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class WTPrincipal extends WTObject implements DomainAdministered, PolicyAccessControlled, Federatable {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String DISABLED = "disabled";
    public static final String REPAIR_NEEDED = "repairNeeded";
    private static final char MANGLE_SEPARATOR = '~';

    String name;
    String dn;
    String repository;
    boolean disabled;
    boolean repairNeeded;
    boolean internal;
    AdminDomainRef domainRef;
    boolean inheritedDomain;
    protected AttributeHolder attributes;
    transient boolean inflated;
    FederatableInfo federatableInfo;

    protected void initialize(String serviceName) throws WTException {
        initialize();
        this.repository = serviceName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public String getDn() {
        return getDn(true);
    }

    public String getDn(boolean inflateIfNeeded) {
        if (inflateIfNeeded && dn == null && !inflated && PersistenceHelper.isPersistent(this)) {
            inflateQuietly();
        }
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public void setDn(String dn, boolean inflateIfNeeded) {
        getDn(inflateIfNeeded);
        this.dn = dn;
    }

    public String getRepository() {
        return getRepository(true);
    }

    public String getRepository(boolean inflateIfNeeded) {
        if (inflateIfNeeded && repository == null && !inflated && PersistenceHelper.isPersistent(this)) {
            inflateQuietly();
        }
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

    public void setRepository(String repository, boolean inflateIfNeeded) {
        getRepository(inflateIfNeeded);
        this.repository = repository;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) throws WTException, WTPropertyVetoException {
        this.disabled = disabled;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) throws WTPropertyVetoException {
        this.internal = internal;
    }

    public void _setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String _mangleName() {
        return name + MANGLE_SEPARATOR + PersistenceHelper.getObjectIdentifier(this).getId();
    }

    public String _unmangleName() {
        int index = name == null ? -1 : name.lastIndexOf(MANGLE_SEPARATOR);
        return index < 0 ? name : name.substring(0, index);
    }

    public boolean isRepairNeeded() {
        return repairNeeded;
    }

    public void setRepairNeeded(boolean repairNeeded) {
        this.repairNeeded = repairNeeded;
    }

    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    public void setDomainRef(AdminDomainRef domainRef) {
        this.domainRef = domainRef;
    }

    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
        this.inheritedDomain = inheritedDomain;
    }

    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        this.federatableInfo = federatableInfo;
    }

    public boolean isInflated() {
        return inflated;
    }

    public void setInflated(boolean inflated) {
        this.inflated = inflated;
    }

    public AttributeHolder getAttributes() {
        return attributes;
    }

    public void setAttributes(AttributeHolder attributes) {
        this.attributes = attributes;
    }

    public WTOrganization getOrganization() throws WTException {
        return OrganizationServicesHelper.manager.getOrganization(this);
    }

    public WTPrincipal inflate() throws WTException {
        return OrganizationServicesHelper.manager.inflate(this);
    }

    public String getPrincipalIdentifier() throws WTException {
        String id = getDn();
        return id != null ? id : getName();
    }

    public String getUniqueDisplayIdentifier() throws WTException {
        String repositoryName = getRepository();
        return repositoryName == null ? getName() : getName() + " (" + repositoryName + ")";
    }

    public abstract HashMap getAttributeMap(String serviceName) throws WTException;

    public abstract HashMap getFieldValueMap() throws WTException;

    public abstract void mapAttributes(HashMap attrMap) throws WTException, WTPropertyVetoException;

    public void mapAttributes(java.util.Map attrMap) throws WTException, WTPropertyVetoException {
        mapAttributes(attrMap instanceof HashMap ? (HashMap) attrMap : new HashMap(attrMap));
    }

    public String getDisabledDisplayStatus() {
        return disabled ? wt.util.WTMessage.getLocalizedMessage("wt.org.orgResource", orgResource.DISABLED_DISPLAY_STATUS, null) : "";
    }

    protected abstract void copyAttributes(WTPrincipal p) throws WTException, WTPropertyVetoException;

    protected abstract String getAdditionalAttributesKey() throws WTException;

    public WTPrincipal cloneNonPersistableLDAP(WTPrincipal temp, WTPrincipal copy) throws WTException {
        try {
            copy.name = temp.name;
            copy.dn = temp.dn;
            copy.repository = temp.repository;
            copy.disabled = temp.disabled;
            temp.copyAttributes(copy);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return copy;
    }

    public WTPrincipal cloneAsInflated() throws WTException {
        WTPrincipal copy;
        try {
            copy = getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new WTException(e);
        }
        cloneNonPersistableLDAP(this, copy);
        copy.inflated = true;
        return copy;
    }

    public void setAllOtherPersistInfo(WTPrincipal clone) {
        if (clone == null) {
            return;
        }
        if (domainRef == null) {
            domainRef = clone.domainRef;
        }
        if (repository == null) {
            repository = clone.repository;
        }
        if (dn == null) {
            dn = clone.dn;
        }
    }

    protected void mapAdditionalAttributes(HashMap attributeMap, HashMap thisAttr, HashMap lowerCaseMap) {
        for (Iterator it = attributeMap.values().iterator(); it.hasNext();) {
            Object mapped = it.next();
            if (mapped instanceof String) {
                thisAttr.remove(((String) mapped).toLowerCase());
            }
        }
    }

    protected void _updateAttributeHolder(String key, Object[] values) {
        for (int i = 0; i < values.length; i++) {
            attributes.addValue(key, values[i]);
        }
    }

    private void inflateQuietly() {
        try {
            setAllOtherPersistInfo(inflate());
        } catch (WTException e) {
            throw new wt.util.WTRuntimeException(e);
        }
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof WTPrincipal)) {
            return false;
        }
        WTPrincipal other = (WTPrincipal) object;
        if (PersistenceHelper.isPersistent(this) && PersistenceHelper.isPersistent(other)) {
            return PersistenceHelper.getObjectIdentifier(this).equals(PersistenceHelper.getObjectIdentifier(other));
        }
        if (dn != null && other.dn != null) {
            return dn.equalsIgnoreCase(other.dn);
        }
        return name != null && name.equals(other.name) && getClass() == other.getClass();
    }

    public int hashCode() {
        return 0;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(dn);
        output.writeObject(repository);
        output.writeBoolean(disabled);
        output.writeBoolean(repairNeeded);
        output.writeObject(domainRef);
        output.writeBoolean(inheritedDomain);
        output.writeObject(attributes);
        output.writeObject(federatableInfo);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        name = (String) input.readObject();
        dn = (String) input.readObject();
        repository = (String) input.readObject();
        disabled = input.readBoolean();
        repairNeeded = input.readBoolean();
        domainRef = (AdminDomainRef) input.readObject();
        inheritedDomain = input.readBoolean();
        attributes = (AttributeHolder) input.readObject();
        federatableInfo = (FederatableInfo) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setBoolean(DISABLED, disabled);
        output.setBoolean(REPAIR_NEEDED, repairNeeded);
        output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        disabled = input.getBoolean(DISABLED);
        repairNeeded = input.getBoolean(REPAIR_NEEDED);
        domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
        inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
        if (attributes == null) {
            try {
                attributes = OrganizationServicesHelper.manager.createAttributeHolder();
            } catch (WTException e) {
                throw new DatastoreException(e);
            }
        }
    }
}
