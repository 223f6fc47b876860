package wt.inf.container;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTStringSet;
import wt.fc.fcResource;
import wt.introspection.introspectionResource;
import wt.team.WTRoleHolder2;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Abstract base for OrgContainer; the casts of this to OrgContainer in several methods assume
 * every instance is an OrgContainer and would raise ClassCastException otherwise.
 */
public abstract class _OrgContainer extends WTRoleHolder2 implements wt.inf.container.WTContainer, wt.inf.container.OrgContainerIfc, wt.type.TypeManaged, wt.option.OptionSetAssignable, java.io.Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.inf.container.containerResource";
   /**
    * Names the concrete OrgContainer class rather than this one, so veto messages and
    * getConceptualClassname both report OrgContainer.
    */
   static final String CLASSNAME = OrgContainer.class.getName();
   public static final String RESTRICTED_DIRECTORY_SEARCH_SCOPE = "restrictedDirectorySearchScope";
   /**
    * New instances start with a restricted search scope; both readExternal paths overwrite this
    * default with the saved value.
    */
   boolean restrictedDirectorySearchScope = true;
   public static final String SUBSCRIBER = "subscriber";
   boolean subscriber;
   public static final String CREATORS_MAP = "creatorsMap";
   /**
    * Filled on demand by getCreatorsMap; it travels only in streams that are not PDSObjectOutput
    * and is never written to the persistent store, so it is null after a store read until fetched
    * again.
    */
   CreatorsMap creatorsMap;
   public static final String CONFERENCING_IDENTIFIER = "organization>conferencingIdentifier";
   public static final String CONFERENCING_URL = "organization>conferencingURL";
   /**
    * These property names have no field of their own; their values are read through the
    * organization returned by getOrganization.
    */
   public static final String CONTEXT_PROVIDER = "organization";
   public static final String PRIVATE_DOMAIN = "privateDomain";
   public static final String PRIVATE_DOMAIN_REFERENCE = "privateDomainReference";
   wt.admin.AdminDomainRef privateDomainReference;
   /**
    * Backing object for the delegated container properties; it must be set through
    * setContainerInfo before any delegated setter is called.
    */
   wt.inf.container.WTContainerInfo containerInfo;
   wt.inf.container.WTContainerTemplateRef containerTemplateReference;
   wt.access.AclEntrySet entrySet;
   wt.fc.adminlock.AdministrativeLock administrativeLock;
   boolean inheritedDomain;
   wt.admin.AdminDomainRef domainRef;
   /**
    * Required to be non-null by federatableInfoValidate, yet like creatorsMap it only travels in
    * non-PDS streams and is not written to the persistent store.
    */
   wt.ufid.FederatableInfo federatableInfo;
   wt.inf.container.WTContainerRef containerReference;
   wt.org.WTPrincipalReference organizationReference;

   public _OrgContainer() {
   }

   public boolean isRestrictedDirectorySearchScope() {
      return this.restrictedDirectorySearchScope;
   }

   /**
    * Protected, so only this class hierarchy and the package can change the search scope.
    */
   protected void setRestrictedDirectorySearchScope(boolean value) throws WTPropertyVetoException {
      restrictedDirectorySearchScopeValidate(value);
      this.restrictedDirectorySearchScope = value;
   }

   /**
    * No checks here, so any boolean is accepted; the method exists so the setter keeps the same
    * validate-then-assign order as the others.
    */
   void restrictedDirectorySearchScopeValidate(boolean value) throws WTPropertyVetoException {
   }

   public boolean isSubscriber() throws WTException {
      return this.subscriber;
   }

   public void setSubscriber(boolean value) throws WTPropertyVetoException {
      subscriberValidate(value);
      this.subscriber = value;
   }

   /**
    * Accepts any value; kept so setSubscriber follows the validate-then-assign pattern.
    */
   void subscriberValidate(boolean value) throws WTPropertyVetoException {
   }

   /**
    * Fetches the map from the container service on first use and caches it in the field. If the
    * service returns null, the field stays null and each later call asks the service again.
    */
   public CreatorsMap getCreatorsMap() throws WTException {
      if (this.creatorsMap == null) {
         this.creatorsMap = WTContainerHelper.service.getCreatorsMap((OrgContainer) this);
      }
      return this.creatorsMap;
   }

   protected void setCreatorsMap(CreatorsMap value) throws WTPropertyVetoException {
      creatorsMapValidate(value);
      this.creatorsMap = value;
   }

   /**
    * Rejects null with a NULL_VALUE veto whose event carries the current map and the proposed
    * null, so a loaded map cannot be cleared through the setter.
    */
   void creatorsMapValidate(CreatorsMap value) throws WTPropertyVetoException {
      if ((value == null)) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, CREATORS_MAP) }, new PropertyChangeEvent(this, CREATORS_MAP, this.creatorsMap, value));
      }

   }

   /**
    * Reads the identifier from the container's organization; any NullPointerException in that
    * chain, for example when getOrganization returns null, gives null instead of an exception.
    */
   public String getConferencingIdentifier() throws WTException {
      String retValue = null;
      try {
         retValue = ((OrgContainer)this).getOrganization().getConferencingIdentifier();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * Same pattern as getConferencingIdentifier: null when no organization is reachable.
    */
   public java.net.URL getConferencingURL() throws WTException {
      java.net.URL retValue = null;
      try {
         retValue = ((OrgContainer)this).getOrganization().getConferencingURL();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * Gets the organization that is the DirectoryContextProvider
    * for this container.
    * @return The organization of this container, or null if there is none.
    * @see wt.org.DirectoryContextProvider
    */
   public wt.org.DirectoryContextProvider getContextProvider() throws WTException {
      wt.org.DirectoryContextProvider retValue = null;
      try {
         // The organization itself serves as the directory context provider; only a
         // NullPointerException is turned into null, and a WTException from the lookup still
         // propagates.
         retValue = ((OrgContainer)this).getOrganization();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   public wt.admin.AdministrativeDomain getPrivateDomain() {
      wt.admin.AdministrativeDomain retValue = null;
      // Resolves the stored reference to the domain object; a null reference gives null without
      // any lookup.
      retValue = (privateDomainReference != null) ? (wt.admin.AdministrativeDomain)privateDomainReference.getObject() : null;
      return retValue;
   }

   public wt.admin.AdminDomainRef getPrivateDomainReference() {
      return privateDomainReference;
   }

   public void setPrivateDomain(wt.admin.AdministrativeDomain domain) throws WTPropertyVetoException, WTException {
      // A null domain becomes a null reference, which privateDomainReferenceValidate vetoes. For
      // example, setPrivateDomain(null) ends in a REQUIRED_ATTRIBUTE veto, so the private domain
      // cannot be cleared this way.
      setPrivateDomainReference((domain==null?null:wt.admin.AdminDomainRef.newAdminDomainRef(domain)));
   }

   public void setPrivateDomainReference(wt.admin.AdminDomainRef value) throws WTPropertyVetoException {
      privateDomainReferenceValidate(value);
      this.privateDomainReference = value;
   }

   /**
    * Two checks in order: a reference is required and must name a class, then that class must be
    * an AdministrativeDomain or a subtype. The veto event reports the current reference as both
    * old and new value, because the proposed one is not applied.
    */
   void privateDomainReferenceValidate(wt.admin.AdminDomainRef value) throws WTPropertyVetoException {
      if ((value == null) || (value.getReferencedClass() == null)) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, PRIVATE_DOMAIN_REFERENCE) }, new PropertyChangeEvent(this, PRIVATE_DOMAIN_REFERENCE, this.privateDomainReference, this.privateDomainReference));
      }
      // The null tests repeat the first check, so this line only matters for a non-null reference
      // to a class outside AdministrativeDomain, which gives WRONG_TYPE.
      if ((value != null) && (value.getReferencedClass() != null) && !(wt.admin.AdministrativeDomain.class.isAssignableFrom(value.getReferencedClass()))) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, PRIVATE_DOMAIN_REFERENCE), "AdminDomainRef" }, new PropertyChangeEvent(this, PRIVATE_DOMAIN_REFERENCE, this.privateDomainReference, this.privateDomainReference));
      }

   }

   public wt.inf.container.WTContainerInfo getContainerInfo() {
      return containerInfo;
   }

   /**
    * Protected; the containerInfo can be set only while the object is not yet persistent, as
    * containerInfoValidate enforces.
    */
   protected void setContainerInfo(wt.inf.container.WTContainerInfo value) throws WTPropertyVetoException {
      containerInfoValidate(value);
      this.containerInfo = value;
   }

   /**
    * The persistence test comes first, so a persistent container gets IDENTITY_NOT_CHANGEABLE even
    * when the value is also null. Only a non-persistent container with a non-null value passes.
    */
   void containerInfoValidate(wt.inf.container.WTContainerInfo value) throws WTPropertyVetoException {
      if (wt.fc.PersistenceHelper.isPersistent(this)) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerInfo") }, new PropertyChangeEvent(this, "containerInfo", this.containerInfo, value));
      }
      if ((value == null)) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerInfo") }, new PropertyChangeEvent(this, "containerInfo", this.containerInfo, value));
      }

   }

   public wt.org.WTGroup getAdministrators() {
      wt.org.WTGroup retValue = null;
      try {
         // When containerInfo is null, the NullPointerException is caught and null is returned;
         // this pattern repeats in every delegated getter below.
         retValue = getContainerInfo().getAdministrators();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * Sets the new administrators for this container.
    */
   public void setAdministrators(wt.org.WTGroup value) throws WTPropertyVetoException, WTException {
      // No catch here, unlike the getter, so calling this before setContainerInfo throws
      // NullPointerException; the same holds for every delegated setter.
      getContainerInfo().setAdministrators(value);
   }

   public wt.org.WTPrincipalReference getAdministratorsReference() {
      wt.org.WTPrincipalReference retValue = null;
      try {
         retValue = getContainerInfo().getAdministratorsRef();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   public void setAdministratorsReference(wt.org.WTPrincipalReference value) throws WTPropertyVetoException {
      getContainerInfo().setAdministratorsRef(value);
   }

   /**
    * Returns whether or not this container's namespace is the <I>business</I>
    * name space.
    * @return true is the namespace is the <I>business</I> name space.
    *         Otherwise, it is the <I>system</I> namespace.
    */
   public boolean isBusinessNamespace() {
      boolean retValue;
      try {
         // Any NullPointerException, including one from an unset containerInfo, yields false, so
         // callers cannot tell an unset info from a system namespace.
         retValue = getContainerInfo().isBusinessNamespace();
      } catch (NullPointerException npe) {
         retValue =false;
      }
      return retValue;
   }

   /**
    * Set whether this is the business name space.
    * @param value false if this is a system name space.
    */
   protected void setBusinessNamespace(boolean value) throws WTPropertyVetoException {
      getContainerInfo().setBusinessNamespace(value);
   }

   /**
    * Returns the creator of this container.
    */
   public wt.org.WTPrincipal getCreator() {
      wt.org.WTPrincipal retValue = null;
      try {
         // Delegates to containerInfo; null when no info is set.
         retValue = getContainerInfo().getCreator();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * Set the specified WTPrincipal as the creator of this container.
    * @param value the WTPrincipal to be set as the creator.
    * @exception wt.util.WTPropertyVetoException
    */
   public void setCreator(wt.org.WTPrincipal value) throws WTPropertyVetoException, WTException {
      getContainerInfo().setCreator(value);
   }

   /**
    * Returns the WTPrincipalReference object for the user who created
    * this container.
    * @return The WTPrincipalReference object for the user who created
    * this container.
    * @see wt.org.WTPrincipalReference
    */
   public wt.org.WTPrincipalReference getCreatorReference() {
      wt.org.WTPrincipalReference retValue = null;
      try {
         // Returns the reference kept in containerInfo rather than resolving a principal, so it
         // gives null in the same cases as getCreator.
         retValue = getContainerInfo().getCreatorRef();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * Sets the WTPrincipalReference object for the user who created
    * this container.
    * @param value The WTPrincipalReference object for the user who created
    * this container.
    */
   public void setCreatorReference(wt.org.WTPrincipalReference value) throws WTPropertyVetoException {
      getContainerInfo().setCreatorRef(value);
   }

   /**
    * Gets the default cabinet for this container.
    * @return The default cabinet for this container.
    */
   public wt.folder.Cabinet getDefaultCabinet() {
      wt.folder.Cabinet retValue = null;
      try {
         // Delegates to containerInfo; the default and system cabinets are held separately there.
         retValue = getContainerInfo().getDefaultCabinet();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * Sets the default cabinet for this container.
    * @param value The default cabinet for this container.
    */
   public void setDefaultCabinet(wt.folder.Cabinet value) throws WTPropertyVetoException, WTException {
      getContainerInfo().setDefaultCabinet(value);
   }

   /**
    * Gets a reference to the default Cabinet for the container.
    */
   public wt.folder.CabinetReference getDefaultCabinetReference() {
      wt.folder.CabinetReference retValue = null;
      try {
         retValue = getContainerInfo().getDefaultCabinetRef();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   public void setDefaultCabinetReference(wt.folder.CabinetReference value) throws WTPropertyVetoException {
      // Sets only the reference form in containerInfo; setDefaultCabinet takes the object form and
      // may also throw WTException.
      getContainerInfo().setDefaultCabinetRef(value);
   }

   /**
    * Returns the default security domain for this container.
    */
   public wt.admin.AdministrativeDomain getDefaultDomain() {
      wt.admin.AdministrativeDomain retValue = null;
      try {
         // Domain properties other than the private domain come from containerInfo; the private
         // domain is held directly in privateDomainReference.
         retValue = getContainerInfo().getDefaultDomain();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * Specifies the default domain for this container.
    * @param value The default domain for this container.
    */
   public void setDefaultDomain(wt.admin.AdministrativeDomain value) throws WTPropertyVetoException, WTException {
      getContainerInfo().setDefaultDomain(value);
   }

   /**
    * Returns a reference for the default domain for this container.
    */
   public wt.admin.AdminDomainRef getDefaultDomainReference() {
      wt.admin.AdminDomainRef retValue = null;
      try {
         retValue = getContainerInfo().getDefaultDomainRef();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * Defines the default domain for this container.
    */
   public void setDefaultDomainReference(wt.admin.AdminDomainRef value) throws WTPropertyVetoException {
      // Delegates straight to containerInfo with no validation at this level; any checks are those
      // of WTContainerInfo.
      getContainerInfo().setDefaultDomainRef(value);
   }

   /**
    * Returns the description of this container. Could be null.
    * @return The description of this container. Could be null.
    */
   public String getDescription() {
      String retValue = null;
      try {
         // Description may be null both when none was set and when containerInfo is missing.
         retValue = getContainerInfo().getDescription();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * Sets the description of this container.
    */
   public void setDescription(String value) throws WTPropertyVetoException {
      getContainerInfo().setDescription(value);
   }

   /**
    * Returns the internet domain of this container, as given by the container service.
    */
   public String getInternetDomain() throws WTException {
      // Not cached; each call asks the container service with this container as the argument.
      return WTContainerHelper.service.getInternetDomain(this);
   }

   public String getName() {
      String retValue = null;
      try {
         // Delegates to containerInfo; null when no info is set.
         retValue = getContainerInfo().getName();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   public void setName(String value) throws WTPropertyVetoException {
      // Unlike the other delegated setters, this passes the container itself along with the value,
      // so the info's name setter receives the owning object.
      getContainerInfo().setName(this, value);
   }

   /**
    * Returns the owner of this container. Could be null.
    * @return The owner of this container. Could be null.
    */
   public wt.org.WTPrincipal getOwner() {
      wt.org.WTPrincipal retValue = null;
      try {
         // Delegates to containerInfo; null when no info is set.
         retValue = getContainerInfo().getOwner();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * Sets the owner of this container.
    */
   public void setOwner(wt.org.WTPrincipal value) throws WTPropertyVetoException, WTException {
      getContainerInfo().setOwner(value);
   }

   /**
    * Returns the reference to the owner of this container. Could be null.
    */
   public wt.org.WTPrincipalReference getOwnerReference() {
      wt.org.WTPrincipalReference retValue = null;
      try {
         retValue = getContainerInfo().getOwnerRef();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * Sets the reference to the owner of this container.
    */
   public void setOwnerReference(wt.org.WTPrincipalReference value) throws WTPropertyVetoException {
      // Delegates to containerInfo without checks at this level.
      getContainerInfo().setOwnerRef(value);
   }

   /**
    * Returns true if access to this container is private.
    * @return true if private access; false if it is not or no container info is set.
    */
   public boolean isPrivateAccess() {
      boolean retValue;
      try {
         // False when containerInfo is unset, the same fallback as isBusinessNamespace and
         // isSharingEnabled.
         retValue = getContainerInfo().isPrivateAccess();
      } catch (NullPointerException npe) {
         retValue =false;
      }
      return retValue;
   }

   /**
    * Returns the public parent domain of this container.
    * @return The public parent domain of this container.
    */
   public wt.admin.AdministrativeDomain getPublicParentDomain() {
      wt.admin.AdministrativeDomain retValue = null;
      try {
         // This class only reads the public parent domain from containerInfo; it offers no setter
         // for it.
         retValue = getContainerInfo().getPublicParentDomain();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * Returns a reference to the public parent domain of this container.
    */
   public wt.admin.AdminDomainRef getPublicParentDomainReference() {
      wt.admin.AdminDomainRef retValue = null;
      try {
         retValue = getContainerInfo().getPublicParentDomainRef();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * Returns whether this container is sharing enabled.
    * @return True is this container is sharing enabled.
    */
   public boolean isSharingEnabled() {
      boolean retValue;
      try {
         // False when containerInfo is unset.
         retValue = getContainerInfo().isSharingEnabled();
      } catch (NullPointerException npe) {
         retValue =false;
      }
      return retValue;
   }

   /**
    * Sets whether this container is sharing enabled.
    * @param value True if this container is sharing enabled.
    */
   public void setSharingEnabled(boolean value) throws WTPropertyVetoException {
      getContainerInfo().setSharingEnabled(value);
   }

   /**
    * Gets the system cabinet for this container.
    * @return The system cabinet for this container.
    */
   public wt.folder.Cabinet getSystemCabinet() {
      wt.folder.Cabinet retValue = null;
      try {
         // Delegates to containerInfo; null when no info is set.
         retValue = getContainerInfo().getSystemCabinet();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * Sets the system cabinet for this container.
    * @param value The system cabinet for this container.
    */
   public void setSystemCabinet(wt.folder.Cabinet value) throws WTPropertyVetoException, WTException {
      getContainerInfo().setSystemCabinet(value);
   }

   /**
    * Gets a reference to the system Cabinet for the container.
    */
   public wt.folder.CabinetReference getSystemCabinetReference() {
      wt.folder.CabinetReference retValue = null;
      try {
         retValue = getContainerInfo().getSystemCabinetRef();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   public void setSystemCabinetReference(wt.folder.CabinetReference value) throws WTPropertyVetoException {
      // Delegates the reference form to containerInfo.
      getContainerInfo().setSystemCabinetRef(value);
   }

   /**
    * Returns the system domain of this container.
    */
   public wt.admin.AdministrativeDomain getSystemDomain() {
      wt.admin.AdministrativeDomain retValue = null;
      try {
         // Delegates to containerInfo; null when no info is set.
         retValue = getContainerInfo().getSystemDomain();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * Specifies the system domain of this container.
    * @param value The system domain for this container.
    */
   public void setSystemDomain(wt.admin.AdministrativeDomain value) throws WTPropertyVetoException, WTException {
      getContainerInfo().setSystemDomain(value);
   }

   /**
    * Returns the system domain of this container as a reference.
    */
   public wt.admin.AdminDomainRef getSystemDomainReference() {
      wt.admin.AdminDomainRef retValue = null;
      try {
         retValue = getContainerInfo().getSystemDomainRef();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * Specifies the system domain of this container as a reference.
    */
   public void setSystemDomainReference(wt.admin.AdminDomainRef value) throws WTPropertyVetoException {
      // Delegates the reference form to containerInfo.
      getContainerInfo().setSystemDomainRef(value);
   }

   /**
    * Gets the WTContainerTemplate instance used to create this WTContainer
    * instance.  This method returns null if no WTContainerTemplate instance
    * is linked to this WTContainer instance.
    */
   public wt.inf.container.WTContainerTemplate getContainerTemplate() {
      wt.inf.container.WTContainerTemplate retValue = null;
      // Resolves the template through its reference; null when no reference is stored.
      retValue = (containerTemplateReference != null) ? (wt.inf.container.WTContainerTemplate)containerTemplateReference.getObject() : null;
      return retValue;
   }

   /**
    * Gets the reference to the WTContainerTemplate instance used to create
    * this WTContainer instance.  This method returns null if no WTContainerTemplate
    * instance is linked to this WTContainer instance.
    */
   public wt.inf.container.WTContainerTemplateRef getContainerTemplateReference() {
      return containerTemplateReference;
   }

   /**
    * Sets the WTContainerTemplate instance used to create this WTContainer
    * instance.  This method throws a WTPropertyVetoException if this
    * WTContainer instance is already persistent.
    */
   public void setContainerTemplate(wt.inf.container.WTContainerTemplate value) throws WTPropertyVetoException, WTException {
      // A null template becomes a null reference, which containerTemplateReferenceValidate vetoes,
      // so the template cannot be cleared.
      setContainerTemplateReference((value==null?null:wt.inf.container.WTContainerTemplateRef.newWTContainerTemplateRef(value)));
   }

   /**
    * Sets the reference to the WTContainerTemplate instance used to create
    * this WTContainer instance.  This method throws a WTPropertyVetoException
    * if this WTContainer instance is already persistent.
    */
   public void setContainerTemplateReference(wt.inf.container.WTContainerTemplateRef value) throws WTPropertyVetoException {
      containerTemplateReferenceValidate(value);
      this.containerTemplateReference = value;
   }

   /**
    * Three checks in order: the container must not yet be persistent, the reference must be
    * non-null and name a class, and that class must be a WTContainerTemplate or a subtype. A
    * persistent container fails the first check whatever the value is.
    */
   void containerTemplateReferenceValidate(wt.inf.container.WTContainerTemplateRef value) throws WTPropertyVetoException {
      if (wt.fc.PersistenceHelper.isPersistent(this)) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerTemplateReference") }, new PropertyChangeEvent(this, "containerTemplateReference", this.containerTemplateReference, this.containerTemplateReference));
      }
      if ((value == null) || (value.getReferencedClass() == null)) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerTemplateReference") }, new PropertyChangeEvent(this, "containerTemplateReference", this.containerTemplateReference, this.containerTemplateReference));
      }
      if ((value != null) && (value.getReferencedClass() != null) && !(wt.inf.container.WTContainerTemplate.class.isAssignableFrom(value.getReferencedClass()))) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerTemplateReference"), "WTContainerTemplateRef" }, new PropertyChangeEvent(this, "containerTemplateReference", this.containerTemplateReference, this.containerTemplateReference));
      }

   }

   /**
    * Held directly and saved to the store as an inline blob; the setter accepts any value,
    * including null.
    */
   public wt.access.AclEntrySet getEntrySet() {
      return entrySet;
   }

   public void setEntrySet(wt.access.AclEntrySet value) {
      this.entrySet = value;
   }

   public wt.fc.adminlock.AdministrativeLock getAdministrativeLock() {
      return administrativeLock;
   }

   /**
    * administrativeLockValidate performs no checks, so null is accepted.
    */
   public void setAdministrativeLock(wt.fc.adminlock.AdministrativeLock value) throws WTPropertyVetoException {
      administrativeLockValidate(value);
      this.administrativeLock = value;
   }

   void administrativeLockValidate(wt.fc.adminlock.AdministrativeLock value) throws WTPropertyVetoException {
   }

   public boolean isInheritedDomain() {
      return inheritedDomain;
   }

   /**
    * Any value is accepted; the flag is saved as a boolean column and a stream boolean.
    */
   public void setInheritedDomain(boolean value) throws WTPropertyVetoException {
      inheritedDomainValidate(value);
      this.inheritedDomain = value;
   }

   void inheritedDomainValidate(boolean value) throws WTPropertyVetoException {
   }

   public wt.admin.AdminDomainRef getDomainRef() {
      return domainRef;
   }

   /**
    * Assigned without validation, unlike privateDomainReference, which must be non-null and typed.
    */
   public void setDomainRef(wt.admin.AdminDomainRef value) {
      this.domainRef = value;
   }

   public wt.ufid.FederatableInfo getFederatableInfo() {
      return federatableInfo;
   }

   public void setFederatableInfo(wt.ufid.FederatableInfo value) throws WTPropertyVetoException {
      federatableInfoValidate(value);
      this.federatableInfo = value;
   }

   /**
    * Rejects only null; any non-null FederatableInfo is accepted.
    */
   void federatableInfoValidate(wt.ufid.FederatableInfo value) throws WTPropertyVetoException {
      if ((value == null)) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, "federatableInfo") }, new PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, value));
      }

   }

   /**
    * Returns the container this object lives in, or null if no reference is set.
    */
   public wt.inf.container.WTContainer getContainer() {
      wt.inf.container.WTContainer retValue = null;
      // Resolves the container through containerReference; null when no reference is set.
      retValue = (containerReference != null) ? (wt.inf.container.WTContainer)containerReference.getObject() : null;
      return retValue;
   }

   /**
    * Returns the container reference of the container.
    */
   public wt.inf.container.WTContainerRef getContainerReference() {
      return containerReference;
   }

   /**
    * Sets the container.
    */
   public void setContainer(wt.inf.container.WTContainer value) throws WTPropertyVetoException, WTException {
      // A null container becomes a null reference, which containerReferenceValidate vetoes with
      // REQUIRED_ATTRIBUTE.
      setContainerReference((value==null?null:wt.inf.container.WTContainerRef.newWTContainerRef(value)));
   }

   /**
    * Sets the reference to the container this object lives in.
    */
   public void setContainerReference(wt.inf.container.WTContainerRef value) throws WTPropertyVetoException {
      containerReferenceValidate(value);
      this.containerReference = value;
   }

   /**
    * Gated on IdentityHelper.isChangeable(this) rather than a persistence test, then requires a
    * typed reference to a WTContainer or a subtype, in the same order as the template check.
    */
   void containerReferenceValidate(wt.inf.container.WTContainerRef value) throws WTPropertyVetoException {
      if (!wt.fc.IdentityHelper.isChangeable(this)) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference") }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
      }
      if ((value == null) || (value.getReferencedClass() == null)) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference") }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
      }
      if ((value != null) && (value.getReferencedClass() != null) && !(wt.inf.container.WTContainer.class.isAssignableFrom(value.getReferencedClass()))) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef" }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
      }

   }

   /**
    * Returns the name of the container that owns this object.
    */
   public String getContainerName() {
      String retValue = null;
      try {
         // Reads the name from the reference itself; null when no reference is set.
         retValue = getContainerReference().getName();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * The reference to the organization owning this object.
    */
   public wt.org.WTPrincipalReference getOrganizationReference() {
      return organizationReference;
   }

   /**
    * Sets the reference to the organization.
    */
   public void setOrganizationReference(wt.org.WTPrincipalReference value) throws WTPropertyVetoException {
      organizationReferenceValidate(value);
      this.organizationReference = value;
   }

   /**
    * Gated on IdentityHelper.isChangeable(this) first, then rejects null; the type of the
    * principal is not checked here.
    */
   void organizationReferenceValidate(wt.org.WTPrincipalReference value) throws WTPropertyVetoException {
      if (!wt.fc.IdentityHelper.isChangeable(this)) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, "organizationReference") }, new PropertyChangeEvent(this, "organizationReference", this.organizationReference, value));
      }
      if ((value == null)) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME, "organizationReference") }, new PropertyChangeEvent(this, "organizationReference", this.organizationReference, value));
      }

   }

   /**
    * returns the unique identifier of the organization.
    */
   public String getOrganizationUniqueIdentifier() {
      String retValue = null;
      try {
         // Goes through the organization object, so it yields null when either the organization or
         // its identifier is missing.
         retValue = getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * returns the coding system of the organization's unique identifier.
    */
   public String getOrganizationCodingSystem() {
      String retValue = null;
      try {
         // Same path and null handling as getOrganizationUniqueIdentifier, but reads the coding
         // system.
         retValue = getOrganization().getOrganizationIdentifier().getCodingSystem();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   /**
    * returns the name of the referenced organization.
    */
   public String getOrganizationName() {
      String retValue = null;
      try {
         // Unlike the two methods above, this reads the name from the stored reference, not from
         // the organization object.
         retValue = getOrganizationReference().getName();
      } catch (NullPointerException npe) {
      }
      return retValue;
   }

   static int EVENT_SET_UPPER_LIMIT = -1;
   /**
    * Saved to the store as the set's string form and rebuilt from that string on read; it is a
    * plain object in streams.
    */
   WTStringSet eventSet;
   wt.access.SecurityLabels securityLabels;
   /**
    * Written first in every stream and compared by readVersion. If the set or order of streamed
    * fields changes while this value stays the same, older streams would be read against the new
    * layout.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -1024858345810747155L;

   public WTStringSet getEventSet() {
      return eventSet;
   }

   public void setEventSet(WTStringSet value) {
      this.eventSet = value;
   }

   public wt.access.SecurityLabels getSecurityLabels() {
      return securityLabels;
   }

   public void setSecurityLabels(wt.access.SecurityLabels value) {
      this.securityLabels = value;
   }

   /**
    * Returns the OrgContainer name, so introspection looks up the concrete class rather than this
    * abstract one.
    */
   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
      return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Uses the introspected display name. If introspection fails, it falls back to
    * WTStringUtilities.tail of the conceptual class name at '.'.
    */
   public String getType() {
      String str;
      try {
         str = getClassInfo().getDisplayName();
      }
      catch (wt.introspection.WTIntrospectionException wte) {
         str = wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
      }
      return str;
   }

   /**
    * Writes the version, the superclass state, then this class's fields in a fixed order that
    * readVersion_1024858345810747155L mirrors exactly. creatorsMap and federatableInfo are added
    * only when the output is not a PDSObjectOutput, which matches the PDSObjectInput check on
    * read.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(administrativeLock);
      output.writeObject(containerInfo);
      output.writeObject(containerReference);
      output.writeObject(containerTemplateReference);
      output.writeObject(domainRef);
      output.writeObject(entrySet);
      output.writeObject(eventSet);
      output.writeBoolean(inheritedDomain);
      output.writeObject(organizationReference);
      output.writeObject(privateDomainReference);
      output.writeBoolean(restrictedDirectorySearchScope);
      output.writeObject(securityLabels);
      output.writeBoolean(subscriber);
      if (!(output instanceof wt.pds.PDSObjectOutput)) {
         output.writeObject(creatorsMap);
         output.writeObject(federatableInfo);
      }
   }

   /**
    * Lets a subclass write its superclass state through WTRoleHolder2's writeExternal without this
    * class's fields.
    */
   protected void super_writeExternal_OrgContainer(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   /**
    * Reads the leading version long, then dispatches with passSuper and localOnly false, so the
    * superclass state is read from the stream as well.
    */
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long sUID = input.readLong();
      readVersion((OrgContainer)this, input, sUID,false,false);
   }

   /**
    * Lets a subclass read WTRoleHolder2 state directly, bypassing this class's version dispatch.
    */
   protected void super_readExternal_OrgContainer(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   /**
    * Store form: each field goes to a named column. entrySet goes inline under the blob$entrySet
    * name, eventSet as its string with null kept as null, and creatorsMap and federatableInfo are
    * not written at all.
    */
   public void writeExternal(wt.pds.PersistentStoreIfc output) throws SQLException, wt.pom.DatastoreException {
      super.writeExternal(output);
      output.writeObject("administrativeLock", administrativeLock, wt.fc.adminlock.AdministrativeLock.class,false);
      output.writeObject("containerInfo", containerInfo, wt.inf.container.WTContainerInfo.class,true);
      output.writeObject("containerReference", containerReference, wt.inf.container.WTContainerRef.class,true);
      output.writeObject("containerTemplateReference", containerTemplateReference, wt.inf.container.WTContainerTemplateRef.class,true);
      output.writeObject("domainRef", domainRef, wt.admin.AdminDomainRef.class,true);
      output.setInlineObject("entrySet", "blob$entrySet", entrySet);
      output.setString("eventSet", eventSet == null ? null : eventSet.toString());
      output.setBoolean("inheritedDomain", inheritedDomain);
      output.writeObject("organizationReference", organizationReference, wt.org.WTPrincipalReference.class,true);
      output.writeObject(PRIVATE_DOMAIN_REFERENCE, privateDomainReference, wt.admin.AdminDomainRef.class,true);
      output.setBoolean(RESTRICTED_DIRECTORY_SEARCH_SCOPE, restrictedDirectorySearchScope);
      output.writeObject("securityLabels", securityLabels, wt.access.SecurityLabels.class,true);
      output.setBoolean(SUBSCRIBER, subscriber);
   }

   /**
    * Mirrors the store write by name, so the order of calls matters less than in the stream form.
    * eventSet is always rebuilt as a new WTStringSet from the stored string, and creatorsMap and
    * federatableInfo keep whatever values they already held.
    */
   public void readExternal(wt.pds.PersistentRetrieveIfc input) throws SQLException, wt.pom.DatastoreException {
      super.readExternal(input);
      administrativeLock = (wt.fc.adminlock.AdministrativeLock)input.readObject("administrativeLock", administrativeLock, wt.fc.adminlock.AdministrativeLock.class,false);
      containerInfo = (wt.inf.container.WTContainerInfo)input.readObject("containerInfo", containerInfo, wt.inf.container.WTContainerInfo.class,true);
      containerReference = (wt.inf.container.WTContainerRef)input.readObject("containerReference", containerReference, wt.inf.container.WTContainerRef.class,true);
      containerTemplateReference = (wt.inf.container.WTContainerTemplateRef)input.readObject("containerTemplateReference", containerTemplateReference, wt.inf.container.WTContainerTemplateRef.class,true);
      domainRef = (wt.admin.AdminDomainRef)input.readObject("domainRef", domainRef, wt.admin.AdminDomainRef.class,true);
      entrySet = (wt.access.AclEntrySet)input.getInlineObject("entrySet", "blob$entrySet");
      eventSet = new WTStringSet(input.getString("eventSet"));
      inheritedDomain = input.getBoolean("inheritedDomain");
      organizationReference = (wt.org.WTPrincipalReference)input.readObject("organizationReference", organizationReference, wt.org.WTPrincipalReference.class,true);
      privateDomainReference = (wt.admin.AdminDomainRef)input.readObject(PRIVATE_DOMAIN_REFERENCE, privateDomainReference, wt.admin.AdminDomainRef.class,true);
      restrictedDirectorySearchScope = input.getBoolean(RESTRICTED_DIRECTORY_SEARCH_SCOPE);
      securityLabels = (wt.access.SecurityLabels)input.readObject("securityLabels", securityLabels, wt.access.SecurityLabels.class,true);
      subscriber = input.getBoolean(SUBSCRIBER);
   }

   /**
    * Reads fields in exactly the order writeExternal(ObjectOutput) writes them. localOnly true
    * skips the superclass state, and the method always returns true.
    */
   boolean readVersion_1024858345810747155L(ObjectInput input, long sUID, boolean localOnly) throws IOException, ClassNotFoundException {
      if (!localOnly) {
         super.readExternal(input);
      }
      administrativeLock = (wt.fc.adminlock.AdministrativeLock)input.readObject();
      containerInfo = (wt.inf.container.WTContainerInfo)input.readObject();
      containerReference = (wt.inf.container.WTContainerRef)input.readObject();
      containerTemplateReference = (wt.inf.container.WTContainerTemplateRef)input.readObject();
      domainRef = (wt.admin.AdminDomainRef)input.readObject();
      entrySet = (wt.access.AclEntrySet)input.readObject();
      eventSet = (WTStringSet)input.readObject();
      inheritedDomain = input.readBoolean();
      organizationReference = (wt.org.WTPrincipalReference)input.readObject();
      privateDomainReference = (wt.admin.AdminDomainRef)input.readObject();
      restrictedDirectorySearchScope = input.readBoolean();
      securityLabels = (wt.access.SecurityLabels)input.readObject();
      subscriber = input.readBoolean();
      // Must match the PDSObjectOutput test on write; otherwise the stream would be shifted by two
      // objects.
      if (!(input instanceof wt.pds.PDSObjectInput)) {
         creatorsMap = (CreatorsMap)input.readObject();
         federatableInfo = (wt.ufid.FederatableInfo)input.readObject();
      }
      return true;
   }

   /**
    * The current version UID uses this class's reader, and two further known UIDs are handed to
    * readers on OrgContainer. Any other value goes to readOldVersion, which in this class throws
    * InvalidClassException.
    */
   protected boolean readVersion(OrgContainer thisObject, ObjectInput input, long sUID, boolean passSuper, boolean localOnly) throws IOException, ClassNotFoundException {
      int passOne = 1;
      if (sUID == EXTERNALIZATION_VERSION_UID) {
         return readVersion_1024858345810747155L(input, sUID, localOnly);
      }
      if (sUID == -3451651727950443928L) {
         return ((OrgContainer)this).readVersion_3451651727950443928L(input, sUID, localOnly);
      }
      if (sUID == -2761535768819837786L) {
         return ((OrgContainer)this).readVersion_2761535768819837786L(input, sUID, localOnly);
      }
      boolean r = readOldVersion(input, sUID, passSuper, localOnly);
      // Reached only when an override of readOldVersion returns rather than throws; for store
      // input it then asks EvolvableHelper to rewrite the blob in the current form.
      if (input instanceof wt.pds.PDSObjectInput) {
         wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return r;
   }

   /**
    * Gives subclasses access to WTRoleHolder2's version dispatch.
    */
   protected boolean super_readVersion_OrgContainer(_OrgContainer thisObject, ObjectInput input, long sUID, boolean passSuper, boolean localOnly) throws IOException, ClassNotFoundException {
      return super.readVersion(thisObject, input, sUID, passSuper, localOnly);
   }

   /**
    * Always throws; the message carries both UIDs. For example, a stream with UID 5 reports stream
    * classdesc externalizationVersionUID=5 against the local -1024858345810747155.
    */
   boolean readOldVersion(ObjectInput input, long sUID, boolean passSuper, boolean localOnly) throws IOException, ClassNotFoundException {
      throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + sUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }

}
