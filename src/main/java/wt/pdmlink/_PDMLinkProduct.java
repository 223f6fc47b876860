/*
 * Holds the state of an abstract product container and exposes it through bean-style getters and
 * setters. Many properties are not stored in their own fields but pass through two delegate
 * objects, the container info and the team-managed info. Those delegates must be set before their
 * pass-through setters are used, while the pass-through getters return null or false when a
 * delegate is missing. Setters for required or identity-bound fields run a package-private
 * validator first, which throws WTPropertyVetoException before the field changes. State is saved
 * and restored in two forms: a versioned object stream chosen by a leading version number, and
 * named columns in the persistent store.
 */
package wt.pdmlink;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.sql.Timestamp;

import wt.access.AclEntrySet;
import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.fc.EvolvableHelper;
import wt.fc.IdentityHelper;
import wt.fc.ObjectReference;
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
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Declared abstract, so only subclasses are instantiated; readExternal casts this to
 * PDMLinkProduct, so any instance read from a stream must be of that type.
 */
public abstract class _PDMLinkProduct extends WTObject implements ContainerTeamManaged, Typed, WTContainer, PDMLinkProductTypeInterface, OptionSetAssignable, Indexable, Externalizable {
	static final long serialVersionUID = 1L;
	static final String RESOURCE = "wt.pdmlink.pdmlinkResource";
	/**
	 * Holds the PDMLinkProduct class name, not this class's name; it labels every veto message and
	 * is the key that getClassInfo and getType hand to introspection.
	 */
	static final String CLASSNAME = PDMLinkProduct.class.getName();

	public static final String PART = "part";
	WTPart part;
	/**
	 * The '>' form names attributes that getProductNumber and getProductName read through the
	 * product reference rather than from fields of this class.
	 */
	public static final String PRODUCT_NUMBER = "product>number";
	public static final String PRODUCT_NAME = "product>name";
	public static final String PRODUCT = "product";
	public static final String PRODUCT_REFERENCE = "productReference";
	/**
	 * May be null; when set, it must point at a WTPartMaster or carry no referenced class, as
	 * productReferenceValidate enforces.
	 */
	ObjectReference productReference;
	/**
	 * Delegate for the team-managed properties read by the getters from getCtmState to
	 * isExtendable.
	 */
	ContainerTeamManagedInfo containerTeamManagedInfo;
	/**
	 * Delegate for most container properties; it can only be assigned while the object is not yet
	 * persistent.
	 */
	WTContainerInfo containerInfo;
	WTContainerTemplateRef containerTemplateReference;
	AclEntrySet entrySet;
	AdministrativeLock administrativeLock;
	/**
	 * Primitive, so it defaults to false and is streamed with writeBoolean and setBoolean rather
	 * than as an object.
	 */
	boolean inheritedDomain;
	AdminDomainRef domainRef;
	/**
	 * Like part and theAttributeContainer, this is not written to the persistent store and travels
	 * only in object streams that are not PDS streams.
	 */
	FederatableInfo federatableInfo;
	WTContainerRef containerReference;
	WTPrincipalReference organizationReference;

	protected WTPart getPart() {
		return part;
	}
	/**
	 * Null is rejected, but the field starts out null, so getPart can still return null on an
	 * instance whose part was never set.
	 */
	protected void setPart(WTPart part) throws WTPropertyVetoException {
		partValidate(part);
		this.part = part;
	}
	void partValidate(WTPart part) throws WTPropertyVetoException {
		if (part == null) {
			// The event carries the current value and the rejected one, so the veto reports both
			// the old and the proposed part.
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object [] { new PropertyDisplayName(CLASSNAME,"part") }, new PropertyChangeEvent (this,"part",this.part,part));
		}
	}
	/**
	 * Returns null when there is no product reference; the catch also covers a reference whose
	 * getObject yields null, and any NullPointerException raised inside getNumber.
	 */
	public String getProductNumber() {
		try {
			return getProduct().getNumber();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public String getProductName() {
		try {
			return getProduct().getName();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	/**
	 * Resolves the reference on every call and casts the result; the validator keeps the cast
	 * sound unless the reference was accepted with no referenced class.
	 */
	public WTPartMaster getProduct() {
		return (productReference != null)  ?  (WTPartMaster) productReference.getObject() : null;
	}
	public ObjectReference getProductReference() {
		return productReference;
	}
	/**
	 * Wraps the master in a new ObjectReference and passes null straight through, so clearing the
	 * product is allowed; building the reference can throw WTException.
	 */
	public void setProduct(WTPartMaster product) throws WTPropertyVetoException, WTException {
		setProductReference((product == null)  ?  null : ObjectReference.newObjectReference(product));
	}
	public void setProductReference(ObjectReference productReference) throws WTPropertyVetoException {
		productReferenceValidate(productReference);
		this.productReference = productReference;
	}
	void productReferenceValidate(ObjectReference productReference) throws WTPropertyVetoException {
		// Three cases pass: a null reference, a reference whose referenced class is null, and one
		// whose class is WTPartMaster or a subclass of it; any other class fails with WRONG_TYPE.
		if (productReference != null && productReference.getReferencedClass() != null
				&& !WTPartMaster.class.isAssignableFrom(productReference.getReferencedClass())) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object [] { new PropertyDisplayName(CLASSNAME,"productReference"), "ObjectReference" }, new PropertyChangeEvent (this,"productReference",this.productReference,this.productReference));
		}
	}
	public ContainerTeamManagedInfo getContainerTeamManagedInfo() {
		return containerTeamManagedInfo;
	}
	public void setContainerTeamManagedInfo(ContainerTeamManagedInfo containerTeamManagedInfo) throws WTPropertyVetoException {
		// Null is vetoed, so once assigned the team info can only be swapped for another non-null
		// instance.
		containerTeamManagedInfoValidate(containerTeamManagedInfo);
		this.containerTeamManagedInfo = containerTeamManagedInfo;
	}
	void containerTeamManagedInfoValidate(ContainerTeamManagedInfo containerTeamManagedInfo) throws WTPropertyVetoException {
		if (containerTeamManagedInfo == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object [] { new PropertyDisplayName(CLASSNAME,"containerTeamManagedInfo") }, new PropertyChangeEvent (this,"containerTeamManagedInfo",this.containerTeamManagedInfo,containerTeamManagedInfo));
		}
	}
	/**
	 * The catch turns a missing team info into null instead of an exception; each team getter
	 * below follows this pattern, returning false for the boolean ones.
	 */
	public ContainerTeamManagedState getCtmState() {
		try {
			return getContainerTeamManagedInfo().getState();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public boolean isSendInvitations() {
		try {
			return getContainerTeamManagedInfo().isSendInvitations();
		} catch(NullPointerException npe) {
			return false;
		}
	}
	public boolean isAllowUserToConfigureAccess() {
		try {
			return getContainerTeamManagedInfo().isAllowUserToConfigureAccess();
		} catch(NullPointerException npe) {
			return false;
		}
	}
	public String getInvitationMsg() {
		try {
			return getContainerTeamManagedInfo().getInvitationMsg();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setInvitationMsg(String invitationMessage) throws WTPropertyVetoException {
		// There is no null guard here: calling this before setContainerTeamManagedInfo throws
		// NullPointerException, and any veto comes from the info object itself.
		getContainerTeamManagedInfo().setInvitationMsg(invitationMessage);
	}
	public boolean isActiveFlag() {
		try {
			return getContainerTeamManagedInfo().isActiveFlag();
		} catch(NullPointerException npe) {
			return false;
		}
	}
	public Timestamp getActualStart() {
		try {
			return getContainerTeamManagedInfo().getActualStart();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public Timestamp getActualEnd() {
		try {
			return getContainerTeamManagedInfo().getActualEnd();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public ContainerTeamReference getContainerTeamReference() {
		try {
			// Exposes the info's container team id under a reference-style name;
			// getSharedTeamReference does the same with the shared team id.
			return getContainerTeamManagedInfo().getContainerTeamId();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public ContainerTeamReference getSharedTeamReference() {
		try {
			return getContainerTeamManagedInfo().getSharedTeamId();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public boolean isExtendable() {
		try {
			return getContainerTeamManagedInfo().isExtendable();
		} catch(NullPointerException npe) {
			return false;
		}
	}
	public WTContainerInfo getContainerInfo() {
		return containerInfo;
	}
	/**
	 * Protected, so only subclasses and the package can install the container info, and only
	 * before the object is persisted.
	 */
	protected void setContainerInfo(WTContainerInfo containerInfo) throws WTPropertyVetoException {
		containerInfoValidate(containerInfo);
		this.containerInfo = containerInfo;
	}
	void containerInfoValidate(WTContainerInfo containerInfo) throws WTPropertyVetoException {
		// The persistence check runs first, so a stored object is refused with
		// IDENTITY_NOT_CHANGEABLE even when the new value is null; only a transient object reaches
		// the null check.
		if (PersistenceHelper.isPersistent(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object [] { new PropertyDisplayName(CLASSNAME,"containerInfo") }, new PropertyChangeEvent (this,"containerInfo",this.containerInfo,containerInfo));
		}
		if (containerInfo == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object [] { new PropertyDisplayName(CLASSNAME,"containerInfo") }, new PropertyChangeEvent (this,"containerInfo",this.containerInfo,containerInfo));
		}
	}
	/**
	 * The getters from here to getSystemDomainReference read through containerInfo and yield null,
	 * or false for booleans, while it is unset.
	 */
	public WTGroup getAdministrators() {
		try {
			return getContainerInfo().getAdministrators();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setAdministrators(WTGroup administrators) throws WTPropertyVetoException, WTException {
		// The pass-through setters have no guard: containerInfo must already be set, and any
		// validation of the new value is left to the WTContainerInfo method.
		getContainerInfo().setAdministrators(administrators);
	}
	public WTPrincipalReference getAdministratorsReference() {
		try {
			return getContainerInfo().getAdministratorsRef();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setAdministratorsReference(WTPrincipalReference administratorsReference) throws WTPropertyVetoException {
		getContainerInfo().setAdministratorsRef(administratorsReference);
	}
	public boolean isBusinessNamespace() {
		try {
			return getContainerInfo().isBusinessNamespace();
		} catch(NullPointerException npe) {
			return false;
		}
	}
	/**
	 * Protected, unlike most pass-through setters, so callers outside the package and subclasses
	 * cannot change the namespace flag.
	 */
	protected void setBusinessNamespace(boolean businessNamespace) throws WTPropertyVetoException {
		getContainerInfo().setBusinessNamespace(businessNamespace);
	}
	public WTPrincipal getCreator() {
		try {
			return getContainerInfo().getCreator();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setCreator(WTPrincipal creator) throws WTPropertyVetoException, WTException {
		getContainerInfo().setCreator(creator);
	}
	public WTPrincipalReference getCreatorReference() {
		try {
			return getContainerInfo().getCreatorRef();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setCreatorReference(WTPrincipalReference creatorReference) throws WTPropertyVetoException {
		getContainerInfo().setCreatorRef(creatorReference);
	}
	public Cabinet getDefaultCabinet() {
		try {
			return getContainerInfo().getDefaultCabinet();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setDefaultCabinet(Cabinet defaultCabinet) throws WTPropertyVetoException, WTException {
		getContainerInfo().setDefaultCabinet(defaultCabinet);
	}
	public CabinetReference getDefaultCabinetReference() {
		try {
			return getContainerInfo().getDefaultCabinetRef();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setDefaultCabinetReference(CabinetReference defaultCabinetRef) throws WTPropertyVetoException {
		getContainerInfo().setDefaultCabinetRef(defaultCabinetRef);
	}
	public AdministrativeDomain getDefaultDomain() {
		try {
			return getContainerInfo().getDefaultDomain();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setDefaultDomain(AdministrativeDomain defaultDomain) throws WTPropertyVetoException, WTException {
		getContainerInfo().setDefaultDomain(defaultDomain);
	}
	public AdminDomainRef getDefaultDomainReference() {
		try {
			return getContainerInfo().getDefaultDomainRef();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setDefaultDomainReference(AdminDomainRef defaultDomainRef) throws WTPropertyVetoException {
		getContainerInfo().setDefaultDomainRef(defaultDomainRef);
	}
	public String getDescription() {
		try {
			return getContainerInfo().getDescription();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setDescription(String description) throws WTPropertyVetoException {
		getContainerInfo().setDescription(description);
	}
	public String getInternetDomain() throws WTException {
		// Unlike the pass-through getters, this asks the container service and can throw
		// WTException rather than returning null.
		return WTContainerHelper.service.getInternetDomain(this);
	}
	public String getName() {
		try {
			return getContainerInfo().getName();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setName(String name) throws WTPropertyVetoException {
		// Passes this container along with the name, so the info object receives the owner of the
		// name being set.
		getContainerInfo().setName(this, name);
	}
	public WTPrincipal getOwner() {
		try {
			return getContainerInfo().getOwner();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setOwner(WTPrincipal owner) throws WTPropertyVetoException, WTException {
		getContainerInfo().setOwner(owner);
	}
	public WTPrincipalReference getOwnerReference() {
		try {
			return getContainerInfo().getOwnerRef();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setOwnerReference(WTPrincipalReference ownerReference) throws WTPropertyVetoException {
		getContainerInfo().setOwnerRef(ownerReference);
	}
	/**
	 * Private access, the public parent domain and its reference are read-only here: no setter is
	 * offered for them.
	 */
	public boolean isPrivateAccess() {
		try {
			return getContainerInfo().isPrivateAccess();
		} catch(NullPointerException npe) {
			return false;
		}
	}
	public AdministrativeDomain getPublicParentDomain() {
		try {
			return getContainerInfo().getPublicParentDomain();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public AdminDomainRef getPublicParentDomainReference() {
		try {
			return getContainerInfo().getPublicParentDomainRef();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public boolean isSharingEnabled() {
		try {
			return getContainerInfo().isSharingEnabled();
		} catch(NullPointerException npe) {
			return false;
		}
	}
	public void setSharingEnabled(boolean sharingEnabled) throws WTPropertyVetoException {
		getContainerInfo().setSharingEnabled(sharingEnabled);
	}
	public Cabinet getSystemCabinet() {
		try {
			return getContainerInfo().getSystemCabinet();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setSystemCabinet(Cabinet systemCabinet) throws WTPropertyVetoException, WTException {
		getContainerInfo().setSystemCabinet(systemCabinet);
	}
	public CabinetReference getSystemCabinetReference() {
		try {
			return getContainerInfo().getSystemCabinetRef();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setSystemCabinetReference(CabinetReference systemCabinetRef) throws WTPropertyVetoException {
		getContainerInfo().setSystemCabinetRef(systemCabinetRef);
	}
	public AdministrativeDomain getSystemDomain() {
		try {
			return getContainerInfo().getSystemDomain();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setSystemDomain(AdministrativeDomain systemDomain) throws WTPropertyVetoException, WTException {
		getContainerInfo().setSystemDomain(systemDomain);
	}
	public AdminDomainRef getSystemDomainReference() {
		try {
			return getContainerInfo().getSystemDomainRef();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public void setSystemDomainReference(AdminDomainRef systemDomainRef) throws WTPropertyVetoException {
		getContainerInfo().setSystemDomainRef(systemDomainRef);
	}
	public WTContainerTemplate getContainerTemplate() {
		// Resolves the template through its reference each call; it returns null only when no
		// reference has been set.
		return (containerTemplateReference != null)  ?  (WTContainerTemplate) containerTemplateReference.getObject() : null;
	}
	public WTContainerTemplateRef getContainerTemplateReference() {
		return containerTemplateReference;
	}
	public void setContainerTemplate(WTContainerTemplate containerTemplate) throws WTPropertyVetoException, WTException {
		// Null passes through to setContainerTemplateReference, where the validator rejects it, so
		// the template cannot be cleared, and it cannot be changed at all once the object is
		// persistent.
		setContainerTemplateReference((containerTemplate == null)  ?  null : WTContainerTemplateRef.newWTContainerTemplateRef(containerTemplate));
	}
	public void setContainerTemplateReference(WTContainerTemplateRef containerTemplateReference) throws WTPropertyVetoException {
		containerTemplateReferenceValidate(containerTemplateReference);
		this.containerTemplateReference = containerTemplateReference;
	}
	void containerTemplateReferenceValidate(WTContainerTemplateRef containerTemplateReference) throws WTPropertyVetoException {
		// The checks run in order: persistence, then a missing reference or referenced class, then
		// type. For example, a transient object given null gets REQUIRED_ATTRIBUTE, while a
		// persistent one gets IDENTITY_NOT_CHANGEABLE even for a valid template.
		if (PersistenceHelper.isPersistent(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object [] { new PropertyDisplayName(CLASSNAME,"containerTemplateReference") }, new PropertyChangeEvent (this,"containerTemplateReference",this.containerTemplateReference,this.containerTemplateReference));
		}
		if (containerTemplateReference == null || containerTemplateReference.getReferencedClass() == null) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object [] { new PropertyDisplayName(CLASSNAME,"containerTemplateReference") }, new PropertyChangeEvent (this,"containerTemplateReference",this.containerTemplateReference,this.containerTemplateReference));
		}
		if (!WTContainerTemplate.class.isAssignableFrom(containerTemplateReference.getReferencedClass())) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object [] { new PropertyDisplayName(CLASSNAME,"containerTemplateReference"), "WTContainerTemplateRef" }, new PropertyChangeEvent (this,"containerTemplateReference",this.containerTemplateReference,this.containerTemplateReference));
		}
	}
	public AclEntrySet getEntrySet() {
		return entrySet;
	}
	public void setEntrySet(AclEntrySet entrySet) {
		// No validator runs, so any value including null is stored, and no veto exception is
		// declared.
		this.entrySet = entrySet;
	}
	public AdministrativeLock getAdministrativeLock() {
		return administrativeLock;
	}
	public void setAdministrativeLock(AdministrativeLock administrativeLock) throws WTPropertyVetoException {
		administrativeLockValidate(administrativeLock);
		this.administrativeLock = administrativeLock;
	}
	/**
	 * No check runs, so any lock value including null is accepted.
	 */
	void administrativeLockValidate(AdministrativeLock administrativeLock) throws WTPropertyVetoException {
	}
	public boolean isInheritedDomain() {
		return inheritedDomain;
	}
	public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
		inheritedDomainValidate(inheritedDomain);
		this.inheritedDomain = inheritedDomain;
	}
	void inheritedDomainValidate(boolean inheritedDomain) throws WTPropertyVetoException {
	}
	public AdminDomainRef getDomainRef() {
		return domainRef;
	}
	public void setDomainRef(AdminDomainRef domainRef) {
		// Stored as given, with no validation; the persistent store keeps it as its own column.
		this.domainRef = domainRef;
	}
	public FederatableInfo getFederatableInfo() {
		return federatableInfo;
	}
	public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
		// Null is vetoed, although the field itself starts as null on a new instance.
		federatableInfoValidate(federatableInfo);
		this.federatableInfo = federatableInfo;
	}
	void federatableInfoValidate(FederatableInfo federatableInfo) throws WTPropertyVetoException {
		if (federatableInfo == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object [] { new PropertyDisplayName(CLASSNAME,"federatableInfo") }, new PropertyChangeEvent (this,"federatableInfo",this.federatableInfo,federatableInfo));
		}
	}
	public WTContainer getContainer() {
		// Resolves the parent container on every call; it returns null only when no reference is
		// set.
		return (containerReference != null)  ?  (WTContainer) containerReference.getObject() : null;
	}
	public WTContainerRef getContainerReference() {
		return containerReference;
	}
	public void setContainer(WTContainer container) throws WTPropertyVetoException, WTException {
		// A null container becomes a null reference, which the validator then rejects as
		// REQUIRED_ATTRIBUTE, so the parent container cannot be cleared.
		setContainerReference((container == null)  ?  null : WTContainerRef.newWTContainerRef(container));
	}
	public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
		containerReferenceValidate(containerReference);
		this.containerReference = containerReference;
	}
	void containerReferenceValidate(WTContainerRef containerReference) throws WTPropertyVetoException {
		// The change rule comes from IdentityHelper.isChangeable rather than from persistence
		// alone, so that helper decides whether an existing object may move to another container.
		if (!IdentityHelper.isChangeable(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object [] { new PropertyDisplayName(CLASSNAME,"containerReference") }, new PropertyChangeEvent (this,"containerReference",this.containerReference,this.containerReference));
		}
		if (containerReference == null || containerReference.getReferencedClass() == null) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object [] { new PropertyDisplayName(CLASSNAME,"containerReference") }, new PropertyChangeEvent (this,"containerReference",this.containerReference,this.containerReference));
		}
		if (!WTContainer.class.isAssignableFrom(containerReference.getReferencedClass())) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object [] { new PropertyDisplayName(CLASSNAME,"containerReference"), "WTContainerRef" }, new PropertyChangeEvent (this,"containerReference",this.containerReference,this.containerReference));
		}
	}
	public String getContainerName() {
		try {
			// Reads the name from the reference itself without resolving the container object, and
			// returns null when no reference is set.
			return getContainerReference().getName();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public WTPrincipalReference getOrganizationReference() {
		return organizationReference;
	}
	public void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
		organizationReferenceValidate(organizationReference);
		this.organizationReference = organizationReference;
	}
	void organizationReferenceValidate(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
		// Same order as for the container reference: the changeability check comes first, then the
		// null check, so an unchangeable object is refused even for null.
		if (!IdentityHelper.isChangeable(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object [] { new PropertyDisplayName(CLASSNAME,"organizationReference") }, new PropertyChangeEvent (this,"organizationReference",this.organizationReference,organizationReference));
		}
		if (organizationReference == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object [] { new PropertyDisplayName(CLASSNAME,"organizationReference") }, new PropertyChangeEvent (this,"organizationReference",this.organizationReference,organizationReference));
		}
	}
	public String getOrganizationUniqueIdentifier() {
		try {
			// Walks from the organization to its identifier to the unique identifier; a null at
			// any step yields null rather than an exception.
			return getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public String getOrganizationCodingSystem() {
		try {
			return getOrganization().getOrganizationIdentifier().getCodingSystem();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	public String getOrganizationName() {
		try {
			// Takes the name from the principal reference without resolving the organization, so
			// it can work even when getOrganization would give null.
			return getOrganizationReference().getName();
		} catch(NullPointerException npe) {
			return null;
		}
	}
	static int EVENT_SET_UPPER_LIMIT = -1;
	WTStringSet eventSet;
	SecurityLabels securityLabels;
	TypeDefinitionReference typeDefinitionReference;
	AttributeContainer theAttributeContainer;
	/**
	 * The event set, security labels and attribute container are stored as given, with no
	 * validation and no veto.
	 */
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
	public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
		// Null is vetoed, though the field starts null; the store reader assigns it directly
		// without this check.
		typeDefinitionReferenceValidate(typeDefinitionReference);
		this.typeDefinitionReference = typeDefinitionReference;
	}
	void typeDefinitionReferenceValidate(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
		if (typeDefinitionReference == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object [] { new PropertyDisplayName(CLASSNAME,"typeDefinitionReference") }, new PropertyChangeEvent (this,"typeDefinitionReference",this.typeDefinitionReference,typeDefinitionReference));
		}
	}
	public AttributeContainer getAttributeContainer() {
		return theAttributeContainer;
	}
	public void setAttributeContainer(AttributeContainer theAttributeContainer) {
		this.theAttributeContainer = theAttributeContainer;
	}
	/**
	 * The field initializer gives every instance its own type info, so the getter is non-null
	 * until a setter or a read replaces it.
	 */
	PDMLinkProductTypeInfo typeInfoPDMLinkProduct = new PDMLinkProductTypeInfo();
	public PDMLinkProductTypeInfo getTypeInfoPDMLinkProduct() {
		return typeInfoPDMLinkProduct;
	}

	public void setTypeInfoPDMLinkProduct(PDMLinkProductTypeInfo typeInfoPDMLinkProduct) {
		this.typeInfoPDMLinkProduct = typeInfoPDMLinkProduct;
	}
	static int INDEXER_SET_UPPER_LIMIT = -1;
	IndexerSet indexerSet;
	public IndexerSet getIndexerSet() {
		return indexerSet;
	}
	public void setIndexerSet(IndexerSet indexerSet) {
		this.indexerSet = indexerSet;
	}
	public String getConceptualClassname() {
		// Returns the PDMLinkProduct name for every instance, so introspection describes that
		// class, whatever the runtime subclass is.
		return CLASSNAME;
	}
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}
	/**
	 * Prefers the introspected display name; if the class lookup fails, it falls back to
	 * WTStringUtilities.tail of the class name at '.', so callers get a string instead of an
	 * exception.
	 */
	public String getType() {
		String type = null;
		try {
			type = getClassInfo().getDisplayName();
		} catch(WTIntrospectionException wte) {
			type = WTStringUtilities.tail(getConceptualClassname(), '.');
		}
		return type;
	}

	/**
	 * Identifies the current stream layout; writeExternal writes it first and readVersion compares
	 * it to choose the matching reader.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -646881011032776514L;

	@Override
	public void writeExternal(java.io.ObjectOutput output) throws IOException {
		// The version comes first so that readExternal can pick a matching reader before it
		// consumes any field.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		// Superclass state precedes this class's fields, and readVersion_646881011032776514L
		// mirrors this unless superDone says it was already read.
		super.writeExternal(output);
		// The fields are written in a fixed alphabetical order that the reader repeats one for
		// one; any change here changes the layout that the current version UID stands for.
		output.writeObject(administrativeLock);
		output.writeObject(containerInfo);
		output.writeObject(containerReference);
		output.writeObject(containerTeamManagedInfo);
		output.writeObject(containerTemplateReference);
		output.writeObject(domainRef);
		output.writeObject(entrySet);
		output.writeObject(eventSet);
		output.writeObject(indexerSet);
		output.writeBoolean(inheritedDomain);
		output.writeObject(organizationReference);
		output.writeObject(productReference);
		output.writeObject(securityLabels);
		output.writeObject(typeDefinitionReference);
		output.writeObject(typeInfoPDMLinkProduct);
		// PDS outputs omit these three fields, and the reader skips them under the matching
		// PDSObjectInput check, so both sides stay aligned.
		if (!(output instanceof PDSObjectOutput)) {
			output.writeObject(federatableInfo);
			output.writeObject(part);
			output.writeObject(theAttributeContainer);
		}
	}

	/**
	 * Gives subclasses a way to reach the parent's writeExternal directly, skipping this class's
	 * override and its version header.
	 */
	protected void super_writeExternal_PDMLinkProduct(java.io.ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	@Override
	public void readExternal(java.io.ObjectInput input) throws IOException, ClassNotFoundException {
		// The version is read before anything else; passThrough and superDone are both false, so
		// the chosen reader also consumes the superclass state.
		long externalizationVersionUID = input.readLong();
		readVersion((PDMLinkProduct)this, input, externalizationVersionUID, false, false);
	}

	protected void super_readExternal_PDMLinkProduct(java.io.ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	@Override
	public void writeExternal(wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
		// In the store form no version header is written: the superclass columns come first, then
		// each field by name, and federatableInfo, part and theAttributeContainer are left out.
		super.writeExternal(store);
		store.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
		store.writeObject("containerInfo", containerInfo, WTContainerInfo.class, true);
		store.writeObject("containerReference", containerReference, WTContainerRef.class, true);
		store.writeObject("containerTeamManagedInfo", containerTeamManagedInfo, ContainerTeamManagedInfo.class, true);
		store.writeObject("containerTemplateReference", containerTemplateReference, WTContainerTemplateRef.class, true);
		store.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
		// The ACL set is stored inline under both its attribute name and a blob column name.
		store.setInlineObject("entrySet", "blob$entrySet", entrySet);
		// Both string sets are stored as their toString text, and readExternal rebuilds them from
		// that text.
		store.setString("eventSet", (eventSet == null)  ?  null : eventSet.toString());
		store.setString("indexerSet", (indexerSet == null)  ?  null : indexerSet.toString());
		store.setBoolean("inheritedDomain", inheritedDomain);
		store.writeObject("organizationReference", organizationReference, WTPrincipalReference.class, true);
		store.writeObject("productReference", productReference, ObjectReference.class, true);
		store.writeObject("securityLabels", securityLabels, SecurityLabels.class, true);
		store.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
		store.writeObject("typeInfoPDMLinkProduct", typeInfoPDMLinkProduct, PDMLinkProductTypeInfo.class, true);
	}

	@Override
	public void readExternal(wt.pds.PersistentRetrieveIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(store);
		// Each field is read back by the name it was written under; the current field value is
		// passed along with the expected class.
		administrativeLock = (AdministrativeLock)store.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
		containerInfo = (WTContainerInfo)store.readObject("containerInfo", containerInfo, WTContainerInfo.class, true);
		containerReference = (WTContainerRef)store.readObject("containerReference", containerReference, WTContainerRef.class, true);
		containerTeamManagedInfo = (ContainerTeamManagedInfo)store.readObject("containerTeamManagedInfo", containerTeamManagedInfo, ContainerTeamManagedInfo.class, true);
		containerTemplateReference = (WTContainerTemplateRef)store.readObject("containerTemplateReference", containerTemplateReference, WTContainerTemplateRef.class, true);
		domainRef = (AdminDomainRef)store.readObject("domainRef", domainRef, AdminDomainRef.class, true);
		entrySet = (AclEntrySet)store.getInlineObject("entrySet", "blob$entrySet");
		// A new set is built from the stored string every time, so after a store read these fields
		// are never null, whatever was written.
		eventSet = new WTStringSet(store.getString("eventSet"));
		indexerSet = new IndexerSet(store.getString("indexerSet"));
		inheritedDomain = store.getBoolean("inheritedDomain");
		organizationReference = (WTPrincipalReference)store.readObject("organizationReference", organizationReference, WTPrincipalReference.class, true);
		productReference = (ObjectReference)store.readObject("productReference", productReference, ObjectReference.class, true);
		securityLabels = (SecurityLabels)store.readObject("securityLabels", securityLabels, SecurityLabels.class, true);
		typeDefinitionReference = (TypeDefinitionReference)store.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
		typeInfoPDMLinkProduct = (PDMLinkProductTypeInfo)store.readObject("typeInfoPDMLinkProduct", typeInfoPDMLinkProduct, PDMLinkProductTypeInfo.class, true);
	}

	boolean readVersion_646881011032776514L(java.io.ObjectInput input, long readerVersionUID, boolean superDone) throws IOException, ClassNotFoundException {
		// When superDone is true the caller has already consumed the superclass state; reading it
		// again would shift every following field by one.
		if(!superDone) {
			super.readExternal(input);
		}
		administrativeLock = (AdministrativeLock)input.readObject();
		containerInfo = (WTContainerInfo)input.readObject();
		containerReference = (WTContainerRef)input.readObject();
		containerTeamManagedInfo = (ContainerTeamManagedInfo)input.readObject();
		containerTemplateReference = (WTContainerTemplateRef)input.readObject();
		domainRef = (AdminDomainRef)input.readObject();
		entrySet = (AclEntrySet)input.readObject();
		eventSet = (WTStringSet)input.readObject();
		indexerSet = (IndexerSet)input.readObject();
		inheritedDomain = input.readBoolean();
		organizationReference = (WTPrincipalReference)input.readObject();
		productReference = (ObjectReference)input.readObject();
		securityLabels = (SecurityLabels)input.readObject();
		typeDefinitionReference = (TypeDefinitionReference)input.readObject();
		typeInfoPDMLinkProduct = (PDMLinkProductTypeInfo)input.readObject();
		// This must stay the same test as in writeExternal; otherwise a PDS stream would be read
		// past its end or a plain stream would be left with unread fields.
		if (!(input instanceof PDSObjectInput)) {
			federatableInfo = (FederatableInfo)input.readObject();
			part = (WTPart)input.readObject();
			theAttributeContainer = (AttributeContainer)input.readObject();
		}
		// True reports that this reader consumed this class's part of the stream.
		return true;
	}

	/**
	 * Dispatch by version: the current UID goes to this class's reader, two older UIDs go to
	 * readers on PDMLinkProduct, and any other value falls through to readOldVersion.
	 */
	protected boolean readVersion(PDMLinkProduct thePDMLinkProduct, java.io.ObjectInput input, long readerVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		int whichRead = 1;
		if(readerVersionUID == EXTERNALIZATION_VERSION_UID) {
			return readVersion_646881011032776514L(input, readerVersionUID, superDone);
		} else if(readerVersionUID == -5726858767724347394L) {
			// The cast is needed because the readers for older layouts are methods of
			// PDMLinkProduct, not of this class.
			return ((PDMLinkProduct)this).readVersion_5726858767724347394L(input, readerVersionUID, superDone);
		} else if(readerVersionUID == -1243533430039436512L) {
			return ((PDMLinkProduct)this).readVersion_1243533430039436512L(input, readerVersionUID, superDone);
		}

		// As written here, readOldVersion always throws InvalidClassException, so the following
		// lines run only if a replacement returns normally.
		boolean doesSerializeRead = readOldVersion(input, readerVersionUID, passThrough, superDone);

		// For PDS input read through an older layout, EvolvableHelper is asked to rewrite the
		// stored blob so it is saved again in the current form.
		if(input instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}

		return doesSerializeRead;
	}

	/**
	 * Gives subclasses access to the parent's readVersion, bypassing this class's version
	 * dispatch.
	 */
	protected boolean super_readVersion_PDMLinkProduct(_PDMLinkProduct thePDMLinkProduct, java.io.ObjectInput input, long readerVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		return super.readVersion(thePDMLinkProduct, input, readerVersionUID, passThrough, superDone);
	}

	boolean readOldVersion(java.io.ObjectInput input, long readerVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {

		// The message includes both the stream's version UID and the local one, so a mismatch can
		// be traced to the layout that wrote it.
		throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + readerVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
