package wt.inf.container;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.InvalidClassException;

import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.util.WTPropertyVetoException;

/**
 * Base class of ExchangeContainer. Most container properties are delegated to its WTContainerInfo.
 * <PRE> <b>Persistent Attributes:</b></PRE>
 * 
 * <DL>
 * 
 * <DT>administrativeLock<DD>reference to a lock&nbsp;[wt.fc.adminlock.AdministrativeLock]
 * <DT>classicReference<DD>reference to internal WTContainer&nbsp;[wt.inf.container.WTContainerRef]
 * <DT>containerInfo<DD>additional information about this container&nbsp;[wt.inf.container.WTContainerInfo]
 * <DT>containerReference<DD>reference to principal container&nbsp;[wt.inf.container.WTContainerRef]
 * <DT>containerTemplateReference<DD>template upon which this container is based&nbsp;[wt.inf.container.WTContainerTemplateRef]
 * <DT>domainRef<DD>admin domain reference&nbsp;[wt.admin.AdminDomainRef]
 * <DT>entrySet<DD>stored inline&nbsp;[wt.access.AclEntrySet]
 * <DT>eventSet<DD>stored as a string&nbsp;[wt.fc.WTStringSet]
 * <DT>inheritedDomain<DD>&nbsp;[boolean]
 * <DT>organizationReference<DD>the principal identifying the Organization that owns this container&nbsp;[wt.org.WTPrincipalReference]
 * <DT>securityLabels<DD>&nbsp;[wt.access.SecurityLabels]
 * </DL>
 * 
 * <P><B>Extends:</B>
 * <OL>
 * <LI>wt.team.WTRoleHolder2</LI>
 * </OL>
 * 
 * 
 * @see wt.team.WTRoleHolder2
 * @see wt.inf.container.ExchangeContainer
 */
@SuppressWarnings("serial")
public abstract class _ExchangeContainer extends wt.team.WTRoleHolder2 implements wt.inf.container.WTContainer, wt.option.OptionSetAssignable, Externalizable {

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.inf.container.containerResource";
	static final String CLASSNAME = wt.inf.container.ExchangeContainer.class.getName();
	public static final String CLASSIC = "classic";

	/**
	 * Constant description for property classicReference.
	 *
	 **/
	public static final String CLASSIC_REFERENCE = "classicReference";
	wt.inf.container.WTContainerRef classicReference;
	wt.inf.container.WTContainerInfo containerInfo;
	wt.inf.container.WTContainerTemplateRef containerTemplateReference;
	wt.access.AclEntrySet entrySet;
	wt.fc.adminlock.AdministrativeLock administrativeLock;
	boolean inheritedDomain;
	wt.admin.AdminDomainRef domainRef;
	wt.ufid.FederatableInfo federatableInfo;
	wt.inf.container.WTContainerRef containerReference;
	wt.org.WTPrincipalReference organizationReference;

	public _ExchangeContainer() {}

	/**
	 * Returns the object referenced by classicReference.
	 **/
	protected WTContainer getClassic() {
		// Resolves the reference on each call; null when none is set.
		return (classicReference != null) ? (WTContainer) classicReference.getObject() : null;
	}

	/**
	 * Returns the value of classicReference.
	 **/
	protected wt.inf.container.WTContainerRef getClassicReference() {
		return classicReference;
	}

	/**
	 * Sets the value of classicReference.
	 **/
	protected void setClassic(WTContainer theClassic) throws WTPropertyVetoException,wt.util.WTException {
		setClassicReference((theClassic == null) ? null : wt.inf.container.WTContainerRef.newWTContainerRef(theClassic));

	}

	/**
	 * Sets the value of classicReference.
	 **/
	protected void setClassicReference(wt.inf.container.WTContainerRef theClassicReference) throws WTPropertyVetoException {
		classicReferenceValidate(theClassicReference);
		this.classicReference = theClassicReference;
	}

	/**
	 *Class specific validation which attempts to ensure the value is valid.
	 *@param theClassicReference The new value for classicReference.
	 *@throws WTPropertyVetoException Thrown if the value is invalid.
	 **/
	void classicReferenceValidate(wt.inf.container.WTContainerRef theClassicReference) throws WTPropertyVetoException {
		// A null reference, or one with no referenced class, is rejected, so classicReference
		// cannot be cleared through the setter.
		if (!((theClassicReference != null && theClassicReference.getReferencedClass() != null))) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "classicReference") }, new PropertyChangeEvent(this, "classicReference", classicReference, classicReference));
		}
		// The referenced class must be a WTContainer; the null checks repeat the guard above and
		// are always true by this point.
		if (theClassicReference != null && theClassicReference.getReferencedClass() != null && !wt.inf.container.WTContainer.class.isAssignableFrom(theClassicReference.getReferencedClass())) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "classicReference"), "WTContainerRef" }, new PropertyChangeEvent(this, "classicReference", classicReference, classicReference));
		}
	}

	/**
	 * Returns the value of containerInfo.
	 **/
	@Override
	public wt.inf.container.WTContainerInfo getContainerInfo() {
		return containerInfo;
	}

	/**
	 * Sets the value of containerInfo.
	 **/
	protected void setContainerInfo(wt.inf.container.WTContainerInfo newContainerInfo) throws WTPropertyVetoException {
		containerInfoValidate(newContainerInfo);
		this.containerInfo = newContainerInfo;
	}

	/**
	 *Class specific validation which attempts to ensure the value is valid.
	 *@param newContainerInfo The new value for containerInfo.
	 *@throws WTPropertyVetoException Thrown if the value is invalid.
	 **/
	void containerInfoValidate(wt.inf.container.WTContainerInfo newContainerInfo) throws WTPropertyVetoException {
		// containerInfo may only be set before the object is persisted; once persisted, every
		// change, even to the same value, is vetoed.
		if (wt.fc.PersistenceHelper.isPersistent(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "36", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "containerInfo") }, new PropertyChangeEvent(this, "containerInfo", containerInfo, newContainerInfo));
		}
		// Null is refused, so the delegating getters below see a null containerInfo only before it
		// is first set.
		if (newContainerInfo == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "containerInfo") }, new PropertyChangeEvent(this, "containerInfo", containerInfo, newContainerInfo));
		}
	}

	/**
	 * Returns the value of administrators.
	 **/
	@Override
	public wt.org.WTGroup getAdministrators() {
		// Every delegating getter maps a NullPointerException to null or false, which covers an
		// unset containerInfo but would also hide an NPE thrown inside the WTContainerInfo call.
		try {
			return getContainerInfo().getAdministrators();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Sets the value of administrators.
	 **/
	@Override
	public void setAdministrators(wt.org.WTGroup administrators) throws WTPropertyVetoException,wt.util.WTException {
		// Setters do not guard against null: calling one before setContainerInfo throws
		// NullPointerException.
		getContainerInfo().setAdministrators(administrators);
	}

	/**
	 * Returns the value of administratorsReference.
	 **/
	@Override
	public wt.org.WTPrincipalReference getAdministratorsReference() {
		try {
			return getContainerInfo().getAdministratorsRef();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Sets the value of administratorsReference.
	 **/
	@Override
	public void setAdministratorsReference(wt.org.WTPrincipalReference administratorsRef) throws WTPropertyVetoException {
		getContainerInfo().setAdministratorsRef(administratorsRef);
	}

	/**
	 * Returns the value of businessNamespace.
	 **/
	@Override
	public boolean isBusinessNamespace() {
		try {
			return getContainerInfo().isBusinessNamespace();
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * Sets the value of businessNamespace.
	 **/
	protected void setBusinessNamespace(boolean businessNamespace) throws WTPropertyVetoException {
		getContainerInfo().setBusinessNamespace(businessNamespace);
	}

	/**
	 * Returns the value of creator.
	 **/
	@Override
	public wt.org.WTPrincipal getCreator() {
		try {
			return getContainerInfo().getCreator();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Sets the value of creator.
	 **/
	@Override
	public void setCreator(wt.org.WTPrincipal creator) throws WTPropertyVetoException,wt.util.WTException {
		getContainerInfo().setCreator(creator);
	}

	/**
	 * Returns the value of creatorReference.
	 **/
	@Override
	public WTPrincipalReference getCreatorReference() {
		try {
			return getContainerInfo().getCreatorRef();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Sets the value of creatorReference.
	 **/
	@Override
	public void setCreatorReference(WTPrincipalReference creatorRef) throws WTPropertyVetoException {
		getContainerInfo().setCreatorRef(creatorRef);
	}

	/**
	 * Returns the value of defaultCabinet.
	 **/
	@Override
	public wt.folder.Cabinet getDefaultCabinet() {
		try {
			return getContainerInfo().getDefaultCabinet();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Sets the value of defaultCabinet.
	 **/
	@Override
	public void setDefaultCabinet(wt.folder.Cabinet defaultCabinet) throws WTPropertyVetoException,wt.util.WTException {
		getContainerInfo().setDefaultCabinet(defaultCabinet);
	}

	/**
	 * Returns the value of defaultCabinetReference.
	 **/
	@Override
	public wt.folder.CabinetReference getDefaultCabinetReference() {
		try {
			return getContainerInfo().getDefaultCabinetRef();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Sets the value of defaultCabinetReference.
	 **/
	@Override
	public void setDefaultCabinetReference(wt.folder.CabinetReference defaultCabinetRef) throws WTPropertyVetoException {
		getContainerInfo().setDefaultCabinetRef(defaultCabinetRef);
	}

	/**
	 * Returns the value of defaultDomain.
	 **/
	@Override
	public wt.admin.AdministrativeDomain getDefaultDomain() {
		try {
			return getContainerInfo().getDefaultDomain();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Sets the value of defaultDomain.
	 **/
	@Override
	public void setDefaultDomain(wt.admin.AdministrativeDomain defaultDomain) throws WTPropertyVetoException,wt.util.WTException {
		getContainerInfo().setDefaultDomain(defaultDomain);
	}

	/**
	 * Returns the value of defaultDomainReference.
	 **/
	@Override
	public wt.admin.AdminDomainRef getDefaultDomainReference() {
		try {
			return getContainerInfo().getDefaultDomainRef();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Sets the value of defaultDomainReference.
	 **/
	@Override
	public void setDefaultDomainReference(wt.admin.AdminDomainRef defaultDomainRef) throws WTPropertyVetoException {
		getContainerInfo().setDefaultDomainRef(defaultDomainRef);
	}

	/**
	 * Returns the value of description.
	 **/
	@Override
	public String getDescription() {
		try {
			return getContainerInfo().getDescription();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Sets the value of description.
	 **/
	@Override
	public void setDescription(String description) throws WTPropertyVetoException {
		getContainerInfo().setDescription(description);
	}

	/**
	 * Returns the value of internetDomain.
	 **/
	@Override
	public String getInternetDomain() throws wt.util.WTException {
		// Unlike the other getters, this goes through the container service instead of
		// containerInfo, and its WTException is passed on.
		return wt.inf.container.WTContainerHelper.service.getInternetDomain(this);
	}

	/**
	 * Gets the name of the container.
	 * @return the name of the container.
	 **/
	@Override
	public  java.lang.String getName( ) {
		try {	
			return getContainerInfo().getName();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Sets the name of the container on its WTContainerInfo.
	 * @param name The new name.
	 **/
	@Override
	public  void setName( final java.lang.String name )
			throws wt.util.WTPropertyVetoException {
		// The container itself is passed so WTContainerInfo can act on the name change with this
		// owner in view.
		getContainerInfo().setName(this, name);
	}

	/**
	 * Returns the value of owner.
	 **/
	@Override
	public wt.org.WTPrincipal getOwner() {
		try {
			return getContainerInfo().getOwner();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Sets the value of owner.
	 **/
	@Override
	public void setOwner(wt.org.WTPrincipal owner) throws WTPropertyVetoException,wt.util.WTException {
		getContainerInfo().setOwner(owner);
	}

	/**
	 * Returns the value of ownerReference.
	 **/
	@Override
	public wt.org.WTPrincipalReference getOwnerReference() {
		try {
			return getContainerInfo().getOwnerRef();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Sets the value of ownerReference.
	 **/
	@Override
	public void setOwnerReference(wt.org.WTPrincipalReference ownerRef) throws WTPropertyVetoException {
		getContainerInfo().setOwnerRef(ownerRef);
	}

	/**
	 * Returns the value of privateAccess.
	 **/
	@Override
	public boolean isPrivateAccess() {
		try {
			return getContainerInfo().isPrivateAccess();
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * Returns the value of publicParentDomain.
	 **/
	@Override
	public wt.admin.AdministrativeDomain getPublicParentDomain() {
		try {
			return getContainerInfo().getPublicParentDomain();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Returns the value of publicParentDomainReference.
	 **/
	@Override
	public wt.admin.AdminDomainRef getPublicParentDomainReference() {
		try {
			return getContainerInfo().getPublicParentDomainRef();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Returns the value of sharingEnabled.
	 **/
	@Override
	public boolean isSharingEnabled() {
		try {
			return getContainerInfo().isSharingEnabled();
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * Sets the value of sharingEnabled.
	 **/
	@Override
	public void setSharingEnabled(boolean sharingEnabled) throws WTPropertyVetoException {
		getContainerInfo().setSharingEnabled(sharingEnabled);
	}

	/**
	 * Returns the value of systemCabinet.
	 **/
	@Override
	public wt.folder.Cabinet getSystemCabinet() {
		try {
			return getContainerInfo().getSystemCabinet();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Sets the value of systemCabinet.
	 **/
	@Override
	public void setSystemCabinet(wt.folder.Cabinet systemCabinet) throws WTPropertyVetoException,wt.util.WTException {
		getContainerInfo().setSystemCabinet(systemCabinet);
	}

	/**
	 * Returns the value of systemCabinetReference.
	 **/
	@Override
	public wt.folder.CabinetReference getSystemCabinetReference() {
		try {
			return getContainerInfo().getSystemCabinetRef();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Sets the value of systemCabinetReference.
	 **/
	@Override
	public void setSystemCabinetReference(wt.folder.CabinetReference systemCabinetRef) throws WTPropertyVetoException {
		getContainerInfo().setSystemCabinetRef(systemCabinetRef);
	}

	/**
	 * Returns the value of systemDomain.
	 **/
	@Override
	public wt.admin.AdministrativeDomain getSystemDomain() {
		try {
			return getContainerInfo().getSystemDomain();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Sets the value of systemDomain.
	 **/
	@Override
	public void setSystemDomain(wt.admin.AdministrativeDomain systemDomain) throws WTPropertyVetoException,wt.util.WTException {
		getContainerInfo().setSystemDomain(systemDomain);
	}

	/**
	 * Returns the value of systemDomainReference.
	 **/
	@Override
	public wt.admin.AdminDomainRef getSystemDomainReference() {
		try {
			return getContainerInfo().getSystemDomainRef();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Sets the value of systemDomainReference.
	 **/
	@Override
	public void setSystemDomainReference(wt.admin.AdminDomainRef systemDomainRef) throws WTPropertyVetoException {
		getContainerInfo().setSystemDomainRef(systemDomainRef);
	}

	/**
	 * Returns the object referenced by containerTemplateReference.
	 **/
	@Override
	public wt.inf.container.WTContainerTemplate getContainerTemplate() {
		// Resolves the template reference on each call; null when none is set.
		return (containerTemplateReference != null) ? (wt.inf.container.WTContainerTemplate) containerTemplateReference.getObject() : null;
	}

	/**
	 * Returns the value of containerTemplateReference.
	 **/
	@Override
	public wt.inf.container.WTContainerTemplateRef getContainerTemplateReference() {
		return containerTemplateReference;
	}

	/**
	 * Sets the value of containerTemplateReference.
	 **/
	@Override
	public void setContainerTemplate(WTContainerTemplate theContainerTemplate) throws WTPropertyVetoException,wt.util.WTException {
		setContainerTemplateReference((theContainerTemplate == null) ? null : wt.inf.container.WTContainerTemplateRef.newWTContainerTemplateRef(theContainerTemplate));

	}

	/**
	 * Sets the value of containerTemplateReference.
	 **/
	@Override
	public void setContainerTemplateReference(wt.inf.container.WTContainerTemplateRef theContainerTemplateReference) throws WTPropertyVetoException {
		containerTemplateReferenceValidate(theContainerTemplateReference);
		this.containerTemplateReference = theContainerTemplateReference;
	}

	/**
	 *Class specific validation which attempts to ensure the value is valid.
	 *@param theContainerTemplateReference The new value for containerTemplateReference.
	 *@throws WTPropertyVetoException Thrown if the value is invalid.
	 **/
	void containerTemplateReferenceValidate(wt.inf.container.WTContainerTemplateRef theContainerTemplateReference) throws WTPropertyVetoException {
		// The template reference is fixed once the object is persisted.
		if (wt.fc.PersistenceHelper.isPersistent(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "36", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "containerTemplateReference") }, new PropertyChangeEvent(this, "containerTemplateReference", containerTemplateReference, containerTemplateReference));
		}
		// Only a reference with a referenced class gets through; the inner check then requires
		// that class to be a WTContainerTemplate.
		if (!(theContainerTemplateReference == null || theContainerTemplateReference.getReferencedClass() == null)) {
			if (theContainerTemplateReference != null && theContainerTemplateReference.getReferencedClass() != null && !wt.inf.container.WTContainerTemplate.class.isAssignableFrom(theContainerTemplateReference.getReferencedClass())) {
				throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "containerTemplateReference"), "WTContainerTemplateRef" }, new PropertyChangeEvent(this, "containerTemplateReference", containerTemplateReference, containerTemplateReference));
			}
			return;
		}
		// Reached for a null reference or one without a referenced class, so the template cannot
		// be cleared.
		throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "containerTemplateReference") }, new PropertyChangeEvent(this, "containerTemplateReference", containerTemplateReference, containerTemplateReference));
	}

	/**
	 * Returns the value of entrySet.
	 **/
	@Override
	public wt.access.AclEntrySet getEntrySet() {
		return entrySet;
	}

	/**
	 * Sets the value of entrySet.
	 **/
	@Override
	public void setEntrySet(wt.access.AclEntrySet newEntrySet) {
		this.entrySet = newEntrySet;
	}

	/**
	 * Returns the value of administrativeLock.
	 **/
	@Override
	public wt.fc.adminlock.AdministrativeLock getAdministrativeLock() {
		return administrativeLock;
	}

	/**
	 * Sets the value of administrativeLock.
	 **/
	@Override
	public void setAdministrativeLock(wt.fc.adminlock.AdministrativeLock newAdministrativeLock) throws WTPropertyVetoException {
		administrativeLockValidate(newAdministrativeLock);
		this.administrativeLock = newAdministrativeLock;
	}

	/**
	 *Validation hook for administrativeLock; accepts any value.
	 *@param newAdministrativeLock The new value for administrativeLock.
	 **/
	void administrativeLockValidate(wt.fc.adminlock.AdministrativeLock newAdministrativeLock) throws WTPropertyVetoException {}

	/**
	 * Returns the value of inheritedDomain.
	 **/
	@Override
	public boolean isInheritedDomain() {
		return inheritedDomain;
	}

	/**
	 * Sets the value of inheritedDomain.
	 **/
	@Override
	public void setInheritedDomain(boolean newInheritedDomain) throws WTPropertyVetoException {
		inheritedDomainValidate(newInheritedDomain);
		this.inheritedDomain = newInheritedDomain;
	}

	/**
	 *Validation hook for inheritedDomain; accepts any value.
	 *@param newInheritedDomain The new value for inheritedDomain.
	 **/
	void inheritedDomainValidate(boolean newInheritedDomain) throws WTPropertyVetoException {}

	/**
	 * Returns the value of domainRef.
	 **/
	@Override
	public wt.admin.AdminDomainRef getDomainRef() {
		return domainRef;
	}

	/**
	 * Sets the value of domainRef.
	 **/
	@Override
	public void setDomainRef(wt.admin.AdminDomainRef newDomainRef) {
		this.domainRef = newDomainRef;
	}

	/**
	 * Returns the value of federatableInfo.
	 **/
	@Override
	public wt.ufid.FederatableInfo getFederatableInfo() {
		return federatableInfo;
	}

	/**
	 * Sets the value of federatableInfo.
	 **/
	@Override
	public void setFederatableInfo(wt.ufid.FederatableInfo newFederatableInfo) throws WTPropertyVetoException {
		federatableInfoValidate(newFederatableInfo);
		this.federatableInfo = newFederatableInfo;
	}

	/**
	 *Class specific validation which attempts to ensure the value is valid.
	 *@param newFederatableInfo The new value for federatableInfo.
	 *@throws WTPropertyVetoException Thrown if the value is invalid.
	 **/
	void federatableInfoValidate(wt.ufid.FederatableInfo newFederatableInfo) throws WTPropertyVetoException {
		// federatableInfo may not be set to null, but no persistence or changeability check
		// applies.
		if (newFederatableInfo == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "federatableInfo") }, new PropertyChangeEvent(this, "federatableInfo", federatableInfo, newFederatableInfo));
		}
	}

	/**
	 * Returns the object referenced by containerReference.
	 **/
	@Override
	public wt.inf.container.WTContainer getContainer() {
		// Resolves the container reference on each call; null when none is set.
		return (containerReference != null) ? (wt.inf.container.WTContainer) containerReference.getObject() : null;
	}

	/**
	 * Returns the value of containerReference.
	 **/
	@Override
	public wt.inf.container.WTContainerRef getContainerReference() {
		return containerReference;
	}

	/**
	 * Sets the value of containerReference.
	 **/
	@Override
	public void setContainer(WTContainer theContainer) throws WTPropertyVetoException,wt.util.WTException {
		setContainerReference((theContainer == null) ? null : wt.inf.container.WTContainerRef.newWTContainerRef(theContainer));

	}

	/**
	 * Sets the value of containerReference.
	 **/
	@Override
	public void setContainerReference(wt.inf.container.WTContainerRef theContainerReference) throws WTPropertyVetoException {
		containerReferenceValidate(theContainerReference);
		this.containerReference = theContainerReference;
	}

	/**
	 *Class specific validation which attempts to ensure the value is valid.
	 *@param theContainerReference The new value for containerReference.
	 *@throws WTPropertyVetoException Thrown if the value is invalid.
	 **/
	void containerReferenceValidate(wt.inf.container.WTContainerRef theContainerReference) throws WTPropertyVetoException {
		// Unlike the persistence checks above, this uses IdentityHelper.isChangeable, so the rule
		// follows the identity service rather than just whether the object is stored.
		if (!wt.fc.IdentityHelper.isChangeable(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "36", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference") }, new PropertyChangeEvent(this, "containerReference", containerReference, theContainerReference));
		}
		// Null and class-less references are rejected, so containerReference cannot be cleared.
		if (!(theContainerReference != null && theContainerReference.getReferencedClass() != null)) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference") }, new PropertyChangeEvent(this, "containerReference", containerReference, theContainerReference));
		}
		if (theContainerReference != null && theContainerReference.getReferencedClass() != null && !wt.inf.container.WTContainer.class.isAssignableFrom(theContainerReference.getReferencedClass())) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef" }, new PropertyChangeEvent(this, "containerReference", containerReference, theContainerReference));
		}
	}

	/**
	 * Returns the name of the referenced container.
	 **/
	@Override
	public  String getContainerName( ) {
		try {	
			// Returns null when containerReference is unset; the name comes from the reference
			// without fetching the container.
			return getContainerReference().getName();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Returns the value of organizationReference.
	 **/
	@Override
	public wt.org.WTPrincipalReference getOrganizationReference() {
		return organizationReference;
	}

	/**
	 * Sets the value of organizationReference.
	 **/
	@Override
	public void setOrganizationReference(wt.org.WTPrincipalReference organizationReference) throws WTPropertyVetoException {
		organizationReferenceValidate(organizationReference);
		this.organizationReference = organizationReference;
	}

	/**
	 *Class specific validation which attempts to ensure the value is valid.
	 *@param organizationReference The new value for organizationReference.
	 *@throws WTPropertyVetoException Thrown if the value is invalid.
	 **/
	void organizationReferenceValidate(wt.org.WTPrincipalReference organizationReference) throws WTPropertyVetoException {
		// Same changeability gate as containerReference; null is refused after it.
		if (!wt.fc.IdentityHelper.isChangeable(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "36", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "organizationReference") }, new PropertyChangeEvent(this, "organizationReference", this.organizationReference, organizationReference));
		}
		if (organizationReference == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "organizationReference") }, new PropertyChangeEvent(this, "organizationReference", this.organizationReference, organizationReference));
		}
	}

	/**
	 * Returns the value of organizationUniqueIdentifier.
	 **/
	@Override
	public  String getOrganizationUniqueIdentifier( ) {
		try {	
			// Any null link, from organization to identifier, yields null instead of an exception.
			return getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Returns the value of organizationCodingSystem.
	 **/
	@Override
	public  String getOrganizationCodingSystem( ) {
		try {	
			return getOrganization().getOrganizationIdentifier().getCodingSystem();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Returns the value of organizationName.
	 **/
	@Override
	public  String getOrganizationName( ) {
		try {	
			// Uses the reference's name, so the organization is not fetched.
			return getOrganizationReference().getName();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Not read anywhere in this class.
	 */
	static int EVENT_SET_UPPER_LIMIT = -1;
	wt.fc.WTStringSet eventSet;
	wt.access.SecurityLabels securityLabels;

	@Override
	public wt.fc.WTStringSet getEventSet( ) {
		return eventSet;
	}

	@Override
	public void setEventSet( final wt.fc.WTStringSet theEventSet )  {
		this.eventSet = theEventSet;
	}

	@Override
	public wt.access.SecurityLabels getSecurityLabels( )  {
		return securityLabels;
	}

	@Override
	public void setSecurityLabels( final wt.access.SecurityLabels theSecurityLabels )  {
		this.securityLabels = theSecurityLabels;
	}

	/**
	 * Returns the classname of the receiver's class according to the conceptual scheme.
	 * @return the conceptual classname as a string
	 *@see wt.introspection.ClassInfo#getConceptualClassname
	 **/
	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	/**
	 * Returns the ClassInfo object for the receiver's conceptual class.
	 * @return a ClassInfo for the receiver
	 * @throws wt.introspection.WTIntrospectionException if there is a problem locating the ClassInfo
	 *@see wt.introspection.ClassInfo
	 *@see wt.introspection.WTIntrospector#getClassInfo
	 **/
	@Override
	public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
		return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Returns the display name of the receiver's ClassInfo, or the unqualified
	 * conceptual classname if the ClassInfo cannot be found.
	 * @return the type identifier
	 **/
	@Override
	public String getType() {
		try {
			// If the ClassInfo lookup fails, the last dot-separated part of CLASSNAME is returned,
			// e.g. "ExchangeContainer" for wt.inf.container.ExchangeContainer.
			return getClassInfo().getDisplayName();		
		} catch (wt.introspection.WTIntrospectionException e) {
			return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	/**
	 * this is the externalized version UID for this Externalizable class
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -8204513839013698916L;

	@Override
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		// The version UID goes first so readExternal can pick the matching readVersion branch
		// before any field is read; the field order below must match
		// readVersion_8204513839013698916L exactly, or every later field is read into the wrong
		// slot.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(this.administrativeLock);
		output.writeObject(this.classicReference);
		output.writeObject(this.containerInfo);
		output.writeObject(this.containerReference);
		output.writeObject(this.containerTemplateReference);
		output.writeObject(this.domainRef);
		output.writeObject(this.entrySet);
		output.writeObject(this.eventSet); 
		output.writeBoolean(this.inheritedDomain);
		output.writeObject(this.organizationReference);
		output.writeObject(this.securityLabels); 
		//externalize federatableInfo only for object streams, not PDS
		if (!(output instanceof PDSObjectOutput)) {
			output.writeObject(this.federatableInfo);
		}
	}

	/**
	 * Gives subclasses a way to write only the superclass state, skipping this class's fields.
	 */
	protected void super_writeExternal_ExchangeContainer(java.io.ObjectOutput output) throws java.io.IOException {
		super.writeExternal(output);
	}

	@Override
	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
		// The leading long selects the layout; it must be consumed before readVersion sees the
		// rest of the stream.
		long version_UID = input.readLong();
		readVersion((ExchangeContainer)this, input, version_UID, false, false);
	}

	/**
	 * Gives subclasses a way to read only the superclass state, skipping this class's fields.
	 */
	protected void super_readExternal_ExchangeContainer(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	@Override
	public void writeExternal(wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.writeExternal(store);
		// The last argument is false only for administrativeLock; every other object column here
		// passes true.
		store.writeObject("administrativeLock", this.administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false);
		store.writeObject("classicReference", this.classicReference, wt.inf.container.WTContainerRef.class, true);
		store.writeObject("containerInfo", this.containerInfo, wt.inf.container.WTContainerInfo.class, true);
		store.writeObject("containerReference", this.containerReference, wt.inf.container.WTContainerRef.class, true);
		store.writeObject("containerTemplateReference", this.containerTemplateReference, wt.inf.container.WTContainerTemplateRef.class, true);
		store.writeObject("domainRef", this.domainRef, wt.admin.AdminDomainRef.class, true);
		// entrySet is stored inline in a blob column rather than as a reference.
		store.setInlineObject("entrySet", "blob$entrySet", this.entrySet);
		// eventSet is stored as its string form, with null kept as null.
		store.setString("eventSet", this.eventSet == null ? null :this.eventSet.toString()); 
		store.setBoolean("inheritedDomain", this.inheritedDomain);
		store.writeObject("organizationReference", this.organizationReference, wt.org.WTPrincipalReference.class, true);
		store.writeObject("securityLabels", this.securityLabels, wt.access.SecurityLabels.class, true);
	}

	@Override
	public void readExternal(wt.pds.PersistentRetrieveIfc retrieve) throws java.sql.SQLException, wt.pom.DatastoreException {
		super.readExternal(retrieve);
		this.administrativeLock = (wt.fc.adminlock.AdministrativeLock)retrieve.readObject("administrativeLock", this.administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false);
		this.classicReference = (wt.inf.container.WTContainerRef)retrieve.readObject("classicReference", this.classicReference, wt.inf.container.WTContainerRef.class, true);
		this.containerInfo = (wt.inf.container.WTContainerInfo)retrieve.readObject("containerInfo", this.containerInfo, wt.inf.container.WTContainerInfo.class, true);
		this.containerReference = (wt.inf.container.WTContainerRef)retrieve.readObject("containerReference", this.containerReference, wt.inf.container.WTContainerRef.class, true);
		this.containerTemplateReference = (wt.inf.container.WTContainerTemplateRef)retrieve.readObject("containerTemplateReference", this.containerTemplateReference, wt.inf.container.WTContainerTemplateRef.class, true);
		this.domainRef = (wt.admin.AdminDomainRef)retrieve.readObject("domainRef", this.domainRef, wt.admin.AdminDomainRef.class, true);
		this.entrySet = (wt.access.AclEntrySet)retrieve.getInlineObject("entrySet", "blob$entrySet");
		// A WTStringSet is always built here, even when the stored string is null, so after a
		// database read eventSet is never null, unlike after setEventSet(null).
		this.eventSet = new wt.fc.WTStringSet(retrieve.getString("eventSet"));
		this.inheritedDomain = retrieve.getBoolean("inheritedDomain");
		this.organizationReference = (wt.org.WTPrincipalReference)retrieve.readObject("organizationReference", this.organizationReference, wt.org.WTPrincipalReference.class, true);
		this.securityLabels = (wt.access.SecurityLabels)retrieve.readObject("securityLabels", this.securityLabels, wt.access.SecurityLabels.class, true);
	}

	boolean readVersion_8204513839013698916L(java.io.ObjectInput input, long version_UID, boolean calledFromExtension) throws java.io.IOException, ClassNotFoundException {
		// When called from an extension, the superclass fields have already been read, so reading
		// them again would shift the stream.
		if (!calledFromExtension) {
			super.readExternal(input);
		}
		this.administrativeLock = (wt.fc.adminlock.AdministrativeLock)input.readObject();
		this.classicReference = (wt.inf.container.WTContainerRef)input.readObject();
		this.containerInfo = (wt.inf.container.WTContainerInfo)input.readObject();
		this.containerReference = (wt.inf.container.WTContainerRef)input.readObject();
		this.containerTemplateReference = (wt.inf.container.WTContainerTemplateRef)input.readObject();
		this.domainRef = (wt.admin.AdminDomainRef)input.readObject();
		this.entrySet = (wt.access.AclEntrySet)input.readObject();
		this.eventSet = (wt.fc.WTStringSet)input.readObject(); 
		this.inheritedDomain = input.readBoolean();
		this.organizationReference = (wt.org.WTPrincipalReference)input.readObject();
		this.securityLabels = (wt.access.SecurityLabels)input.readObject(); 
		//externalize federatableInfo only for object streams, not PDS
		if (!(input instanceof PDSObjectInput)) {
				this.federatableInfo = (wt.ufid.FederatableInfo)input.readObject();
		}
		return true;
	}

	protected boolean readVersion(ExchangeContainer localThis, java.io.ObjectInput input, long version_UID, boolean calledFromExt, boolean calledFromSuperExt) throws java.io.IOException, ClassNotFoundException {
		// The current UID reads the layout written by writeExternal; two older UIDs are routed to
		// subclass readers, and any other value falls through to readOldVersion.
		if (version_UID == EXTERNALIZATION_VERSION_UID) {
			return readVersion_8204513839013698916L(input, version_UID, calledFromSuperExt);
		} else if (version_UID == 4795368419084734798L) {
			return ((ExchangeContainer) this).readVersion4795368419084734798L(input, version_UID, calledFromSuperExt);
		} else if (version_UID == -7168228185336743257L) {
			return ((ExchangeContainer) this).readVersion_7168228185336743257L(input, version_UID, calledFromSuperExt);
		} else {
			// readOldVersion always throws InvalidClassException here, so an unknown UID ends the
			// read unless a subclass overrides it.
			boolean success = readOldVersion(input, version_UID, calledFromExt, calledFromSuperExt);
			// For a blobbed PDS object read in an older layout, a rewrite is requested so it is
			// stored again in the current layout.
			if (input instanceof PDSObjectInput) {
				wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
			return success;
		}
	}

	/**
	 * Lets a subclass hand version dispatch straight to the superclass, skipping this class's
	 * checks.
	 */
	protected boolean super_readVersion_ExchangeContainer(_ExchangeContainer localThis, java.io.ObjectInput input, long version_UID, boolean calledFromExt, boolean calledFromSuperExt) throws java.io.IOException, ClassNotFoundException {
		return super.readVersion(localThis, input, version_UID, calledFromExt, calledFromSuperExt);
	}

	/**
	 * Rejects any stream UID this class does not recognise; the message reports both the stream
	 * UID and the local one.
	 */
	boolean readOldVersion(java.io.ObjectInput input, long version_UID, boolean calledFromExt, boolean calledFromSuperExt) throws java.io.IOException, ClassNotFoundException{
		throw new InvalidClassException(CLASSNAME, "Local class not compatible:" + " stream classdesc externalizationVersionUID=" + version_UID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

}
