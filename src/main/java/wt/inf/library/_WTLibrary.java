/*
 * Abstract base for a library container that keeps its state in fields and exposes it through
 * getters and setters. Many properties have no field of their own. They are read and written
 * through two held info objects: the container-team info and the container info. Getters on those
 * return null or false when the info object is absent, while the delegating setters need it set
 * first. Setters for key fields run a validate method that throws WTPropertyVetoException for
 * nulls, wrong reference types, or changes once the object is persistent or its identity can't
 * change. State moves through two paths: Java object streams, which begin with a version number
 * that readVersion uses to pick a reader, and a named-column persistent store; each writer and its
 * reader must agree field by field.
 */
package wt.inf.library;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.access.AclEntrySet;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.EvolvableHelper;
import wt.fc.IdentityHelper;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.fc.adminlock.AdministrativeLock;
import wt.fc.fcResource;
import wt.folder.Cabinet;
import wt.folder.CabinetReference;
import wt.iba.value.AttributeContainer;
import wt.index.Indexable;
import wt.index.IndexerSet;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerInfo;
import wt.inf.container.WTContainerRef;
import wt.inf.container.WTContainerTemplate;
import wt.inf.container.WTContainerTemplateRef;
import wt.inf.team.ContainerTeamManaged;
import wt.inf.team.ContainerTeamManagedInfo;
import wt.inf.team.ContainerTeamManagedState;
import wt.inf.team.ContainerTeamReference;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.option.OptionSetAssignable;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Abstract, with CLASSNAME naming the concrete WTLibrary class. readExternal and readVersion cast
 * this to WTLibrary, so an instance of any other subclass fails those casts with
 * ClassCastException.
 */
public abstract class _WTLibrary extends WTObject implements ContainerTeamManaged, Typed, WTContainer, WTLibraryTypeInterface,
        OptionSetAssignable, Indexable, Externalizable {


    static final long serialVersionUID = 1L;
    static final String RESOURCE = "wt.inf.library.libraryResource";
    /**
     * Holds the concrete WTLibrary name, not this base class's name. getConceptualClassname
     * returns it, and every veto message labels its property with it.
     */
    static final String CLASSNAME = WTLibrary.class.getName();

    /**
     * Team state behind the team getters below. setContainerTeamManagedInfo refuses null, but the
     * field starts null until it is set or read back.
     */
    ContainerTeamManagedInfo containerTeamManagedInfo;
    /**
     * Backs the name, description, owner, creator, administrators, cabinets and domains, which are
     * read and written through it rather than through fields here. It can be replaced only while
     * the object is not yet persistent.
     */
    WTContainerInfo containerInfo;
    /**
     * Reference to the template. getContainerTemplate resolves it on every call rather than
     * caching the template.
     */
    WTContainerTemplateRef containerTemplateReference;
    AclEntrySet entrySet;
    AdministrativeLock administrativeLock;
    boolean inheritedDomain;
    AdminDomainRef domainRef;
    /**
     * Carried only in non-PDS Java streams. The store writer never writes it, and PDS streams skip
     * it in both directions.
     */
    FederatableInfo federatableInfo;
    WTContainerRef containerReference;
    WTPrincipalReference organizationReference;

    public ContainerTeamManagedInfo getContainerTeamManagedInfo() {
        return containerTeamManagedInfo;
    }

    public void setContainerTeamManagedInfo(ContainerTeamManagedInfo _ctmInfo) throws WTPropertyVetoException {
        // Validation runs before the assignment, so a vetoed value leaves the old one in place.
        // The same order holds in every validated setter here.
        containerTeamManagedInfoValidate(_ctmInfo);
        containerTeamManagedInfo = _ctmInfo;
    }

    void containerTeamManagedInfoValidate(ContainerTeamManagedInfo _ctmInfo) throws WTPropertyVetoException {
        // Only null is refused. The event records both the current and the proposed value.
        if (_ctmInfo == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
                    new Object[] { new PropertyDisplayName(CLASSNAME, "containerTeamManagedInfo") },
                    new PropertyChangeEvent(this, "containerTeamManagedInfo", containerTeamManagedInfo, _ctmInfo));
        }
    }

    /**
     * Like the other team getters, any NullPointerException raised by the call is caught,
     * including the one from a null info object before setContainerTeamManagedInfo runs. The
     * getter then returns null, or false for the boolean getters.
     */
    public ContainerTeamManagedState getCtmState() {
        try {
            return getContainerTeamManagedInfo().getState();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public boolean isSendInvitations() {
        try {
            return getContainerTeamManagedInfo().isSendInvitations();
        } catch (NullPointerException npe) {
            return false;
        }
    }

    public boolean isAllowUserToConfigureAccess() {
        try {
            return getContainerTeamManagedInfo().isAllowUserToConfigureAccess();
        } catch (NullPointerException npe) {
            return false;
        }
    }

    public String getInvitationMsg() {
        try {
            return getContainerTeamManagedInfo().getInvitationMsg();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Unlike the getters, this does not catch NullPointerException. The info object must already
     * be set, or the exception reaches the caller.
     */
    public void setInvitationMsg(String invitationMsg) throws WTPropertyVetoException {
        getContainerTeamManagedInfo().setInvitationMsg(invitationMsg);
    }

    public boolean isActiveFlag() {
        try {
            return getContainerTeamManagedInfo().isActiveFlag();
        } catch (NullPointerException npe) {
            return false;
        }
    }

    public Timestamp getActualStart() {
        try {
            return getContainerTeamManagedInfo().getActualStart();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public Timestamp getActualEnd() {
        try {
            return getContainerTeamManagedInfo().getActualEnd();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * The team reference comes from the info's team id. A null info gives null.
     */
    public ContainerTeamReference getContainerTeamReference() {
        try {
            return getContainerTeamManagedInfo().getContainerTeamId();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Same mapping as the container team, using the info's shared team id.
     */
    public ContainerTeamReference getSharedTeamReference() {
        try {
            return getContainerTeamManagedInfo().getSharedTeamId();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public boolean isExtendable() {
        try {
            return getContainerTeamManagedInfo().isExtendable();
        } catch (NullPointerException npe) {
            return false;
        }
    }

    public WTContainerInfo getContainerInfo() {
        return containerInfo;
    }

    /**
     * Protected, so only subclasses and the package can replace the whole info object; outside
     * callers change its parts through the delegating setters.
     */
    protected void setContainerInfo(WTContainerInfo _containerInfo) throws WTPropertyVetoException {
        containerInfoValidate(_containerInfo);
        containerInfo = _containerInfo;
    }

    void containerInfoValidate(WTContainerInfo _containerInfo) throws WTPropertyVetoException {
        // Checked before the null test. Once stored, the info can't be replaced even by a non-null
        // value, and a null on a persistent object reports the identity error rather than the null
        // error.
        if (PersistenceHelper.isPersistent(this)) {
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE,
                    new Object[] { new PropertyDisplayName(CLASSNAME, "containerInfo") },
                    new PropertyChangeEvent(this, "containerInfo", containerInfo, _containerInfo));
        }
        if (_containerInfo == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
                    new Object[] { new PropertyDisplayName(CLASSNAME, "containerInfo") },
                    new PropertyChangeEvent(this, "containerInfo", containerInfo, _containerInfo));
        }
    }

    /**
     * Same handling as the team getters: a missing containerInfo, or any NullPointerException in
     * the call, yields null here, and false from the boolean getters.
     */
    public WTGroup getAdministrators() {
        try {
            return getContainerInfo().getAdministrators();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Delegating setters like this one do not guard against a null containerInfo. With none set,
     * the NullPointerException reaches the caller.
     */
    public void setAdministrators(WTGroup administrators) throws WTPropertyVetoException, WTException {
        getContainerInfo().setAdministrators(administrators);
    }

    public WTPrincipalReference getAdministratorsReference() {
        try {
            return getContainerInfo().getAdministratorsRef();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public void setAdministratorsReference(WTPrincipalReference administratorsReference) throws WTPropertyVetoException {
        getContainerInfo().setAdministratorsRef(administratorsReference);
    }

    public boolean isBusinessNamespace() {
        try {
            return getContainerInfo().isBusinessNamespace();
        } catch (NullPointerException npe) {
            return false;
        }
    }

    /**
     * Protected, unlike most of the delegating setters, so only subclasses and the package can
     * change the namespace flag.
     */
    protected void setBusinessNamespace(boolean businessNamespace) throws WTPropertyVetoException {
        getContainerInfo().setBusinessNamespace(businessNamespace);
    }

    public WTPrincipal getCreator() {
        try {
            return getContainerInfo().getCreator();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public void setCreator(WTPrincipal creator) throws WTPropertyVetoException, WTException {
        getContainerInfo().setCreator(creator);
    }

    public WTPrincipalReference getCreatorReference() {
        try {
            return getContainerInfo().getCreatorRef();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public void setCreatorReference(WTPrincipalReference creatorReference) throws WTPropertyVetoException {
        getContainerInfo().setCreatorRef(creatorReference);
    }

    public Cabinet getDefaultCabinet() {
        try {
            return getContainerInfo().getDefaultCabinet();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public void setDefaultCabinet(Cabinet defaultCabinet) throws WTPropertyVetoException, WTException {
        getContainerInfo().setDefaultCabinet(defaultCabinet);
    }

    public CabinetReference getDefaultCabinetReference() {
        try {
            return getContainerInfo().getDefaultCabinetRef();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public void setDefaultCabinetReference(CabinetReference defaultCabinetReference) throws WTPropertyVetoException {
        getContainerInfo().setDefaultCabinetRef(defaultCabinetReference);
    }

    public AdministrativeDomain getDefaultDomain() {
        try {
            return getContainerInfo().getDefaultDomain();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public void setDefaultDomain(AdministrativeDomain defaultDomain) throws WTPropertyVetoException, WTException {
        getContainerInfo().setDefaultDomain(defaultDomain);
    }

    public AdminDomainRef getDefaultDomainReference() {
        try {
            return getContainerInfo().getDefaultDomainRef();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public void setDefaultDomainReference(AdminDomainRef defaultDomainReference) throws WTPropertyVetoException {
        getContainerInfo().setDefaultDomainRef(defaultDomainReference);
    }

    public String getDescription() {
        try {
            return getContainerInfo().getDescription();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public void setDescription(String description) throws WTPropertyVetoException {
        getContainerInfo().setDescription(description);
    }

    /**
     * Not read from containerInfo. It asks the container service, and any WTException passes to
     * the caller with no null fallback.
     */
    public String getInternetDomain() throws WTException {
        return WTContainerHelper.service.getInternetDomain(this);
    }

    public String getName() {
        try {
            return getContainerInfo().getName();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Passes this object along with the name, so the info's setter receives the owning container
     * as well as the new value.
     */
    public void setName(String name) throws WTPropertyVetoException {
        getContainerInfo().setName(this, name);
    }

    public WTPrincipal getOwner() {
        try {
            return getContainerInfo().getOwner();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public void setOwner(WTPrincipal owner) throws WTPropertyVetoException, WTException {
        getContainerInfo().setOwner(owner);
    }

    public WTPrincipalReference getOwnerReference() {
        try {
            return getContainerInfo().getOwnerRef();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public void setOwnerReference(WTPrincipalReference ownerReference) throws WTPropertyVetoException {
        getContainerInfo().setOwnerRef(ownerReference);
    }

    /**
     * Read-only in this class; there is no setter for private access here.
     */
    public boolean isPrivateAccess() {
        try {
            return getContainerInfo().isPrivateAccess();
        } catch (NullPointerException npe) {
            return false;
        }
    }

    /**
     * Read-only like privateAccess, with both the domain and its reference taken from
     * containerInfo.
     */
    public AdministrativeDomain getPublicParentDomain() {
        try {
            return getContainerInfo().getPublicParentDomain();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public AdminDomainRef getPublicParentDomainReference() {
        try {
            return getContainerInfo().getPublicParentDomainRef();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public boolean isSharingEnabled() {
        try {
            return getContainerInfo().isSharingEnabled();
        } catch (NullPointerException npe) {
            return false;
        }
    }

    public void setSharingEnabled(boolean sharingEnabled) throws WTPropertyVetoException {
        getContainerInfo().setSharingEnabled(sharingEnabled);
    }

    public Cabinet getSystemCabinet() {
        try {
            return getContainerInfo().getSystemCabinet();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public void setSystemCabinet(Cabinet systemCabinet) throws WTPropertyVetoException, WTException {
        getContainerInfo().setSystemCabinet(systemCabinet);
    }

    public CabinetReference getSystemCabinetReference() {
        try {
            return getContainerInfo().getSystemCabinetRef();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public void setSystemCabinetReference(CabinetReference systemCabinetReference) throws WTPropertyVetoException {
        getContainerInfo().setSystemCabinetRef(systemCabinetReference);
    }

    public AdministrativeDomain getSystemDomain() {
        try {
            return getContainerInfo().getSystemDomain();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public void setSystemDomain(AdministrativeDomain systemDomain) throws WTPropertyVetoException, WTException {
        getContainerInfo().setSystemDomain(systemDomain);
    }

    public AdminDomainRef getSystemDomainReference() {
        try {
            return getContainerInfo().getSystemDomainRef();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public void setSystemDomainReference(AdminDomainRef systemDomainReference) throws WTPropertyVetoException {
        getContainerInfo().setSystemDomainRef(systemDomainReference);
    }

    /**
     * Resolves the stored reference through getObject on each call. Returns null when no reference
     * is held.
     */
    public WTContainerTemplate getContainerTemplate() {
        return (containerTemplateReference != null) ? (WTContainerTemplate) containerTemplateReference.getObject() : null;
    }

    public WTContainerTemplateRef getContainerTemplateReference() {
        return containerTemplateReference;
    }

    /**
     * A null template becomes a null reference, which the validator always refuses. For example,
     * setContainerTemplate(null) on a new object gives the required-attribute veto; a non-null
     * template is wrapped in a new reference.
     */
    public void setContainerTemplate(WTContainerTemplate containerTemplate) throws WTPropertyVetoException, WTException {
        setContainerTemplateReference(((containerTemplate == null) ? null : WTContainerTemplateRef.newWTContainerTemplateRef(containerTemplate)));
    }

    public void setContainerTemplateReference(WTContainerTemplateRef _containerTemplateReference) throws WTPropertyVetoException {
        containerTemplateReferenceValidate(_containerTemplateReference);
        containerTemplateReference = _containerTemplateReference;
    }

    void containerTemplateReferenceValidate(WTContainerTemplateRef _containerTemplateReference) throws WTPropertyVetoException {
        // Any change is refused once the object is persistent, so the template can be set only
        // before the first save.
        if (PersistenceHelper.isPersistent(this)) {
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE,
                    new Object[] { new PropertyDisplayName(CLASSNAME, "containerTemplateReference") },
                    new PropertyChangeEvent(this, "containerTemplateReference", containerTemplateReference, containerTemplateReference));
        }
        // A reference whose referenced class is unknown counts as missing. It gets the
        // required-attribute veto, just as null does.
        if (_containerTemplateReference != null && _containerTemplateReference.getReferencedClass() != null) {
            // Only a reference whose class is WTContainerTemplate or a subtype gets past this
            // check.
            if (_containerTemplateReference != null && _containerTemplateReference.getReferencedClass() != null
                    && !(WTContainerTemplate.class.isAssignableFrom(_containerTemplateReference.getReferencedClass()))) {
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
                        new Object[] { new PropertyDisplayName(CLASSNAME, "containerTemplateReference"), "WTContainerTemplateRef" },
                        new PropertyChangeEvent(this, "containerTemplateReference", containerTemplateReference, containerTemplateReference));
            }
        } else {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE,
                    new Object[] { new PropertyDisplayName(CLASSNAME, "containerTemplateReference") },
                    new PropertyChangeEvent(this, "containerTemplateReference", containerTemplateReference, containerTemplateReference));
        }
    }

    public AclEntrySet getEntrySet() {
        return entrySet;
    }

    /**
     * No validation: any value, null included, is stored as given.
     */
    public void setEntrySet(AclEntrySet _entrySet) {
        entrySet = _entrySet;
    }

    public AdministrativeLock getAdministrativeLock() {
        return administrativeLock;
    }

    public void setAdministrativeLock(AdministrativeLock _administrativeLock) throws WTPropertyVetoException {
        administrativeLockValidate(_administrativeLock);
        administrativeLock = _administrativeLock;
    }

    /**
     * Performs no checks, so setAdministrativeLock accepts every value, null included.
     */
    void administrativeLockValidate(AdministrativeLock _administrativeLock) throws WTPropertyVetoException {}

    public boolean isInheritedDomain() {
        return inheritedDomain;
    }

    public void setInheritedDomain(boolean _inheritedDomain) throws WTPropertyVetoException {
        inheritedDomainValidate(_inheritedDomain);
        inheritedDomain = _inheritedDomain;
    }

    /**
     * Performs no checks, so both boolean values are accepted.
     */
    void inheritedDomainValidate(boolean _inheritedDomain) throws WTPropertyVetoException {}

    public AdminDomainRef getDomainRef() {
        return domainRef;
    }

    /**
     * No validation, like setEntrySet.
     */
    public void setDomainRef(AdminDomainRef _domainRef) {
        domainRef = _domainRef;
    }

    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    public void setFederatableInfo(FederatableInfo _federatableInfo) throws WTPropertyVetoException {
        federatableInfoValidate(_federatableInfo);
        federatableInfo = _federatableInfo;
    }

    /**
     * Only null is refused. Since federatableInfo is not written to the store, this setter and the
     * stream reader are the only ways it gets a value.
     */
    void federatableInfoValidate(FederatableInfo _federatableInfo) throws WTPropertyVetoException {
        if (_federatableInfo == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
                    new Object[] { new PropertyDisplayName(CLASSNAME, "federatableInfo") },
                    new PropertyChangeEvent(this, "federatableInfo", federatableInfo, _federatableInfo));
        }
    }

    /**
     * Resolves the reference on each call, like getContainerTemplate. Returns null when no
     * reference is held.
     */
    public WTContainer getContainer() {
        return (containerReference != null) ? (WTContainer) containerReference.getObject() : null;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    /**
     * A null container becomes a null reference, which containerReferenceValidate refuses, so
     * setContainer(null) always throws. A non-null container is wrapped in a new WTContainerRef
     * first.
     */
    public void setContainer(WTContainer container) throws WTPropertyVetoException, WTException {
        setContainerReference(((container == null) ? null : WTContainerRef.newWTContainerRef(container)));
    }

    public void setContainerReference(WTContainerRef _containerReference) throws WTPropertyVetoException {
        containerReferenceValidate(_containerReference);
        containerReference = _containerReference;
    }

    void containerReferenceValidate(WTContainerRef _containerReference) throws WTPropertyVetoException {
        // Uses IdentityHelper.isChangeable, not the persistence test used for containerInfo and
        // the template. Whether a saved object can still change its container is decided by that
        // helper.
        if (!IdentityHelper.isChangeable(this)) {
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE,
                    new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference") },
                    new PropertyChangeEvent(this, "containerReference", containerReference, _containerReference));
        }
        // Same shape as the template check. Null, or a reference with no known class, gets the
        // required-attribute veto. A class not assignable to WTContainer gets the wrong-type veto.
        if (_containerReference != null && _containerReference.getReferencedClass() != null) {
            if (_containerReference != null && _containerReference.getReferencedClass() != null
                    && !(WTContainer.class.isAssignableFrom(_containerReference.getReferencedClass()))) {
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
                        new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef" },
                        new PropertyChangeEvent(this, "containerReference", containerReference, _containerReference));
            }
        } else {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE,
                    new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference") },
                    new PropertyChangeEvent(this, "containerReference", containerReference, _containerReference));
        }
    }

    /**
     * The name is taken from the reference without resolving the container. Returns null when no
     * reference is set.
     */
    public String getContainerName() {
        try {
            return getContainerReference().getName();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public WTPrincipalReference getOrganizationReference() {
        return organizationReference;
    }

    public void setOrganizationReference(WTPrincipalReference _organizationReference) throws WTPropertyVetoException {
        organizationReferenceValidate(_organizationReference);
        organizationReference = _organizationReference;
    }

    void organizationReferenceValidate(WTPrincipalReference _organizationReference) throws WTPropertyVetoException {
        // Identity is checked first, then null. Both vetoes fire before the assignment, so a
        // refused value never replaces the current one.
        if (!IdentityHelper.isChangeable(this)) {
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE,
                    new Object[] { new PropertyDisplayName(CLASSNAME, "organizationReference") },
                    new PropertyChangeEvent(this, "organizationReference", organizationReference, _organizationReference));
        }
        if (_organizationReference == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
                    new Object[] { new PropertyDisplayName(CLASSNAME, "organizationReference") },
                    new PropertyChangeEvent(this, "organizationReference", organizationReference, _organizationReference));
        }
    }

    /**
     * Any null along the chain is caught and gives null, whether there is no organization or the
     * organization has no identifier.
     */
    public String getOrganizationUniqueIdentifier() {
        try {
            return getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    public String getOrganizationCodingSystem() {
        try {
            return getOrganization().getOrganizationIdentifier().getCodingSystem();
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Read from the stored reference, not the resolved organization, unlike the two getters above.
     */
    public String getOrganizationName() {
        try {
            return getOrganizationReference().getName();
        } catch (NullPointerException npe) {
            return null;
        }
    }
    static int EVENT_SET_UPPER_LIMIT = -1;
    /**
     * In the persistent store it is kept as a string and rebuilt from that string on read. Java
     * streams carry it as an object.
     */
    WTStringSet eventSet;
    SecurityLabels securityLabels;
    TypeDefinitionReference typeDefinitionReference;
    /**
     * Like federatableInfo, it travels only in non-PDS Java streams and is never written to the
     * store.
     */
    AttributeContainer theAttributeContainer;

    public WTStringSet getEventSet() {
        return eventSet;
    }

    public void setEventSet(WTStringSet eventSet) {
        this.eventSet = eventSet;
    }

    public SecurityLabels getSecurityLabels() {
        return securityLabels;
    }

    public void setSecurityLabels(SecurityLabels securityLabels) {
        this.securityLabels = securityLabels;
    }

    public TypeDefinitionReference getTypeDefinitionReference() {
        return typeDefinitionReference;
    }

    /**
     * Null is refused, like the other required references.
     */
    public void setTypeDefinitionReference(TypeDefinitionReference _typeDefinitionReference) throws WTPropertyVetoException {
        typeDefinitionReferenceValidate(_typeDefinitionReference);
        typeDefinitionReference = _typeDefinitionReference;
    }

    void typeDefinitionReferenceValidate(TypeDefinitionReference _typeDefinitionReference) throws WTPropertyVetoException {
        if (_typeDefinitionReference == null) {
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
                    new Object[] { new PropertyDisplayName(CLASSNAME, "typeDefinitionReference") },
                    new PropertyChangeEvent(this, "typeDefinitionReference", typeDefinitionReference, _typeDefinitionReference));
        }
    }

    public AttributeContainer getAttributeContainer() {
        return theAttributeContainer;
    }

    public void setAttributeContainer(AttributeContainer theAttributeContainer) {
        this.theAttributeContainer = theAttributeContainer;
    }
    /**
     * Created along with the object, so it is non-null until a setter or a read replaces it.
     */
    WTLibraryTypeInfo typeInfoWTLibrary = new WTLibraryTypeInfo();

    public WTLibraryTypeInfo getTypeInfoWTLibrary() {
        return typeInfoWTLibrary;
    }

    public void setTypeInfoWTLibrary(WTLibraryTypeInfo typeInfoWTLibrary) {
        this.typeInfoWTLibrary = typeInfoWTLibrary;
    }
    static int INDEXER_SET_UPPER_LIMIT = -1;
    /**
     * Stored as a string and rebuilt from it, like eventSet.
     */
    IndexerSet indexerSet;

    public IndexerSet getIndexerSet() {
        return indexerSet;
    }

    public void setIndexerSet(IndexerSet indexerSet) {
        this.indexerSet = indexerSet;
    }

    /**
     * Returns the WTLibrary name, so getClassInfo and getType describe the concrete class rather
     * than this base.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * When introspection fails, falls back to WTStringUtilities.tail of the class name with '.' as
     * separator. A type name is still returned without class info.
     */
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException cie) {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }
    /**
     * Written first in every Java stream. readVersion compares the number read back with this
     * value to choose a reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -8807331820031688011L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // Must stay first, because readExternal reads this long before anything else.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        // Superclass state follows the version and comes before this class's fields. The current
        // reader reads it at the same point unless superCalled is true.
        super.writeExternal(output);
        // Fields go in alphabetical order, and readVersion_8807331820031688011L reads them in
        // exactly this order with matching methods. Adding, removing or reordering a field needs
        // the same change there; otherwise streams of two layouts share one version number.
        output.writeObject(administrativeLock);
        output.writeObject(containerInfo);
        output.writeObject(containerReference);
        output.writeObject(containerTeamManagedInfo);
        output.writeObject(containerTemplateReference);
        output.writeObject(domainRef);
        output.writeObject(entrySet);
        output.writeObject(eventSet);
        output.writeObject(indexerSet);
        // Written with writeBoolean, so the reader must use readBoolean at the same position.
        output.writeBoolean(inheritedDomain);
        output.writeObject(organizationReference);
        output.writeObject(securityLabels);
        output.writeObject(typeDefinitionReference);
        output.writeObject(typeInfoWTLibrary);
        // PDS streams skip these two fields. The reader makes the same instanceof test on its
        // input, so both sides agree on whether the fields are present.
        if (!(output instanceof PDSObjectOutput)) {
            output.writeObject(federatableInfo);
            output.writeObject(theAttributeContainer);
        }
    }

    /**
     * Lets subclasses reach WTObject's stream writer directly, skipping this class's fields, since
     * a subclass calling its own super.writeExternal reaches the override here.
     */
    protected void super_writeExternal_WTLibrary(ObjectOutput output) throws IOException {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Reads the version that writeExternal wrote first. Passing superCalled as false makes the
        // chosen reader read the superclass state itself.
        long localEVUID = input.readLong();
        readVersion((WTLibrary) this, input, localEVUID, false, false);
    }

    /**
     * Lets subclasses reach WTObject's stream reader directly, bypassing this class's version
     * dispatch.
     */
    protected void super_readExternal_WTLibrary(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);

    }


    /**
     * Store path: each field is written under a column name and read back by the same name in
     * readExternal(PersistentRetrieveIfc). federatableInfo and theAttributeContainer are not
     * written here.
     */
    public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
        super.writeExternal(store);
        // The final flag is false only for administrativeLock. The reader passes the same flag for
        // each field, and a change on one side needs the same change on the other.
        store.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
        store.writeObject("containerInfo", containerInfo, WTContainerInfo.class, true);
        store.writeObject("containerReference", containerReference, WTContainerRef.class, true);
        store.writeObject("containerTeamManagedInfo", containerTeamManagedInfo, ContainerTeamManagedInfo.class, true);
        store.writeObject("containerTemplateReference", containerTemplateReference, WTContainerTemplateRef.class, true);
        store.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
        // The ACL set is written inline under a pair of names, a column and a blob column, and
        // read back with the same pair.
        store.setInlineObject("entrySet", "blob$entrySet", entrySet);
        // Both sets are flattened with toString, and a null set writes a null string. The reader
        // rebuilds them from these strings.
        store.setString("eventSet", eventSet == null ? null : eventSet.toString());
        store.setString("indexerSet", indexerSet == null ? null : indexerSet.toString());
        store.setBoolean("inheritedDomain", inheritedDomain);
        store.writeObject("organizationReference", organizationReference, WTPrincipalReference.class, true);
        store.writeObject("securityLabels", securityLabels, SecurityLabels.class, true);
        store.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
        store.writeObject("typeInfoWTLibrary", typeInfoWTLibrary, WTLibraryTypeInfo.class, true);
    }

    /**
     * Mirrors the store writer by column name, starting with the superclass columns as the writer
     * does.
     */
    public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
        super.readExternal(retrieve);
        administrativeLock = (AdministrativeLock) retrieve.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
        containerInfo = (WTContainerInfo) retrieve.readObject("containerInfo", containerInfo, WTContainerInfo.class, true);
        containerReference = (WTContainerRef) retrieve.readObject("containerReference", containerReference, WTContainerRef.class, true);
        containerTeamManagedInfo = (ContainerTeamManagedInfo) retrieve.readObject("containerTeamManagedInfo", containerTeamManagedInfo,
                ContainerTeamManagedInfo.class, true);
        containerTemplateReference = (WTContainerTemplateRef) retrieve.readObject("containerTemplateReference", containerTemplateReference,
                WTContainerTemplateRef.class, true);
        domainRef = (AdminDomainRef) retrieve.readObject("domainRef", domainRef, AdminDomainRef.class, true);
        entrySet = (AclEntrySet) retrieve.getInlineObject("entrySet", "blob$entrySet");
        // A new set is built from the stored string whatever it holds. These two fields therefore
        // hold fresh objects after a store read whenever the constructors return, even if null was
        // written.
        eventSet = new WTStringSet(retrieve.getString("eventSet"));
        indexerSet = new IndexerSet(retrieve.getString("indexerSet"));
        inheritedDomain = retrieve.getBoolean("inheritedDomain");
        organizationReference = (WTPrincipalReference) retrieve.readObject("organizationReference", organizationReference,
                WTPrincipalReference.class, true);
        securityLabels = (SecurityLabels) retrieve.readObject("securityLabels", securityLabels, SecurityLabels.class, true);
        typeDefinitionReference = (TypeDefinitionReference) retrieve.readObject("typeDefinitionReference", typeDefinitionReference,
                TypeDefinitionReference.class, true);
        typeInfoWTLibrary = (WTLibraryTypeInfo) retrieve.readObject("typeInfoWTLibrary", typeInfoWTLibrary, WTLibraryTypeInfo.class, true);
    }

    /**
     * Reader for the current stream layout. It casts each object to its field's type, so an object
     * in the wrong slot either fails with ClassCastException or, when types coincide, loads into
     * the wrong field. It always returns true.
     */
    boolean readVersion_8807331820031688011L(ObjectInput input, long version, boolean superCalled) throws IOException, ClassNotFoundException {
        boolean readEvoObject = true;
        // The superCalled argument skips the superclass read. readVersion passes its
        // superCalled flag here, so a caller that has already read the superclass state must pass
        // true, or that state is read twice.
        if (!superCalled) {
            super.readExternal(input);
        }
        {
            // From here the order must match writeExternal(ObjectOutput) exactly, one read for
            // each write.
            administrativeLock = (AdministrativeLock) input.readObject();
            containerInfo = (WTContainerInfo) input.readObject();
            containerReference = (WTContainerRef) input.readObject();
            containerTeamManagedInfo = (ContainerTeamManagedInfo) input.readObject();
            containerTemplateReference = (WTContainerTemplateRef) input.readObject();
            domainRef = (AdminDomainRef) input.readObject();
            entrySet = (AclEntrySet) input.readObject();
            eventSet = (WTStringSet) input.readObject();
            indexerSet = (IndexerSet) input.readObject();
            // readBoolean pairs with writeBoolean; reading this slot with readObject would
            // misalign every field after it.
            inheritedDomain = input.readBoolean();
            organizationReference = (WTPrincipalReference) input.readObject();
            securityLabels = (SecurityLabels) input.readObject();
            typeDefinitionReference = (TypeDefinitionReference) input.readObject();
            typeInfoWTLibrary = (WTLibraryTypeInfo) input.readObject();
            // Same stream-kind test as the writer, so non-PDS streams are expected to hold these
            // two objects and PDS streams not.
            if (!(input instanceof PDSObjectInput)) {
                federatableInfo = (FederatableInfo) input.readObject();
                theAttributeContainer = (AttributeContainer) input.readObject();
            }
        }
        return readEvoObject;
    }

    /**
     * Picks a reader by the stream's version number. The current number is read here, two other
     * known numbers go to readers defined on WTLibrary and reached through a cast, and any other
     * number goes to readOldVersion.
     */
    protected boolean readVersion(WTLibrary thisObject, ObjectInput input, long localEVUID, boolean isExternalizable, boolean superCalled)
            throws IOException, ClassNotFoundException {
        int listVersion = 1;
        boolean ready = false;
        if (localEVUID == EXTERNALIZATION_VERSION_UID) {
            ready = readVersion_8807331820031688011L(input, localEVUID, superCalled);
        } else if (localEVUID == -7275467261071235728L) {
            ready = ((WTLibrary) this).readVersion_7275467261071235728L(input, localEVUID, superCalled);
        } else if (localEVUID == -8589222570009642722L) {
            ready = ((WTLibrary) this).readVersion_8589222570009642722L(input, localEVUID, superCalled);
        } else {
            // As defined in this class, readOldVersion always throws, so the rewrite request below
            // runs only when that method returns normally.
            ready = readOldVersion(input, localEVUID, isExternalizable, superCalled);
            if (input instanceof PDSObjectInput) {
                // Only for PDS input: asks EvolvableHelper for a rewrite of the evolved blobbed
                // object.
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return ready;
    }

    /**
     * Gives subclasses the superclass version dispatch, bypassing the version choice made in this
     * class.
     */
    protected boolean super_readVersion_WTLibrary(_WTLibrary thisObject, ObjectInput input, long localEVUID, boolean isExternalizable, boolean superCalled)
            throws IOException, ClassNotFoundException {
        return super.readVersion(thisObject, input, localEVUID, isExternalizable, superCalled);
    }

    boolean readOldVersion(ObjectInput input, long localEVUID, boolean isExternalizable, boolean superCalled) throws IOException, ClassNotFoundException {
        // An unknown version ends here with InvalidClassException. The message reports both the
        // stream's number and EXTERNALIZATION_VERSION_UID.
        throw new InvalidClassException("wt.inf.library.WTLibrary",
                "Local class not compatible: stream classdesc externalizationVersionUID=" + localEVUID + " local class externalizationVersionUID="
                        + EXTERNALIZATION_VERSION_UID);
    }
}
