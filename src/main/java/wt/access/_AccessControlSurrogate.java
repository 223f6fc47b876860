package wt.access;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.iba.value.AttributeContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleState;
import wt.locks.Lock;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.ControlBranch;
import wt.vc.IterationInfo;
import wt.vc.Mastered;
import wt.vc.VersionInfo;
import wt.vc.Versioned;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.fc.adminlock.AdministrativeLock;
import wt.fc.adminlock.AdministrativelyLockable;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.Workable;

public abstract class _AccessControlSurrogate implements AdHocControlled, AccessControlled, DomainAdministered, Ownable,
      LifeCycleManaged, Typed, SecurityLabeled, PolicyAccessControlled, WTContained, Workable, Versioned, ViewManageable,
      AdministrativelyLockable, Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.access.accessResource";
   static final String CLASSNAME = AccessControlSurrogate.class.getName();
   public static final long EXTERNALIZATION_VERSION_UID = 2737674947209949279L;
   public static final String TARGET_CLASS_NAME = "targetClassName";
   static int TARGET_CLASS_NAME_UPPER_LIMIT = -1;

   String targetClassName;
   AdministrativeLock administrativeLock;
   CheckoutInfo checkoutInfo;
   WTContainerRef containerReference;
   AdminDomainRef domainRef;
   AclEntrySet entrySet;
   boolean inheritedDomain;
   IterationInfo iterationInfo;
   Lock lock;
   ObjectReference masterReference;
   Ownership ownership;
   SecurityLabels securityLabels;
   LifeCycleState state;
   TeamReference teamId;
   TeamTemplateReference teamTemplateId;
   PersistInfo thePersistInfo = new PersistInfo();
   TypeDefinitionReference typeDefinitionReference;
   Variation1 variation1;
   Variation2 variation2;
   VersionInfo versionInfo;
   ViewReference view;
   ControlBranch controlBranch;
   AttributeContainer theAttributeContainer;

   public String getTargetClassName() {
      return targetClassName;
   }
   public void setTargetClassName(String targetClassName) throws WTPropertyVetoException {
      targetClassNameValidate(targetClassName);
      this.targetClassName = targetClassName;
   }
   void targetClassNameValidate(String targetClassName) throws WTPropertyVetoException {
      if (TARGET_CLASS_NAME_UPPER_LIMIT < 1) {
         try {
            TARGET_CLASS_NAME_UPPER_LIMIT = ((Integer)(WTIntrospector.getClassInfo(CLASSNAME)).getPropertyDescriptor(TARGET_CLASS_NAME).getValue("UpperLimit")).intValue();
         }
         catch (WTIntrospectionException wte) {
            TARGET_CLASS_NAME_UPPER_LIMIT = 200;
         }
      }
      if (null!=targetClassName && !PersistenceHelper.checkStoredLength(targetClassName, TARGET_CLASS_NAME_UPPER_LIMIT, true)) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new PropertyDisplayName (CLASSNAME, TARGET_CLASS_NAME), String.valueOf(Math.min(TARGET_CLASS_NAME_UPPER_LIMIT, (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, new PropertyChangeEvent (this, TARGET_CLASS_NAME, this.targetClassName, targetClassName));
      }
   }

   public TeamReference getTeamId() {
      return teamId;
   }
   public void setTeamId(TeamReference teamId) throws WTPropertyVetoException {
      this.teamId = teamId;
   }
   public TeamTemplateReference getTeamTemplateId() {
      return teamTemplateId;
   }
   public void setTeamTemplateId(TeamTemplateReference teamTemplateId) throws WTPropertyVetoException {
      this.teamTemplateId = teamTemplateId;
   }
   public AclEntrySet getEntrySet() {
      return entrySet;
   }
   public void setEntrySet(AclEntrySet entrySet) {
      this.entrySet = entrySet;
   }
   public AdminDomainRef getDomainRef() {
      return domainRef;
   }
   public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException {
      this.domainRef = domainRef;
   }
   public boolean isInheritedDomain() {
      return inheritedDomain;
   }
   public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
      this.inheritedDomain = inheritedDomain;
   }
   public Ownership getOwnership() {
      return ownership;
   }
   public void setOwnership(Ownership ownership) {
      this.ownership = ownership;
   }
   public Lock getLock() {
      return lock;
   }
   public void setLock(Lock lock) throws WTPropertyVetoException {
      this.lock = lock;
   }
   public wt.org.WTPrincipalReference getLocker() {
      return (lock == null) ? null : lock.getLocker();
   }
   public LifeCycleState getState() {
      return state;
   }
   public void setState(LifeCycleState state) throws WTPropertyVetoException {
      this.state = state;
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
   public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) {
      this.typeDefinitionReference = typeDefinitionReference;
   }
   public AttributeContainer getAttributeContainer() {
      return theAttributeContainer;
   }
   public void setAttributeContainer(AttributeContainer theAttributeContainer) {
      this.theAttributeContainer = theAttributeContainer;
   }
   public WTContainerRef getContainerReference() {
      return containerReference;
   }
   public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
      this.containerReference = containerReference;
   }
   public WTContainer getContainer() {
      return (containerReference != null) ? (WTContainer) containerReference.getObject() : null;
   }
   public String getContainerName() {
      return (containerReference != null) ? containerReference.getName() : null;
   }
   public Mastered getMaster() {
      return masterReference == null ? null : (Mastered) masterReference.getObject();
   }
   public void setMaster(Mastered master) throws WTPropertyVetoException, WTException {
      setMasterReference(master == null ? null : ObjectReference.newObjectReference(master));
   }
   public ObjectReference getMasterReference() {
      return masterReference;
   }
   public void setMasterReference(ObjectReference masterReference) throws WTPropertyVetoException {
      this.masterReference = masterReference;
   }
   public IterationInfo getIterationInfo() {
      return iterationInfo;
   }
   public void setIterationInfo(IterationInfo iterationInfo) throws WTPropertyVetoException {
      this.iterationInfo = iterationInfo;
   }
   public long getBranchIdentifier() {
      return iterationInfo == null ? 0L : iterationInfo.getBranchId();
   }
   public boolean isLatestIteration() {
      return iterationInfo != null && iterationInfo.isLatest();
   }
   public AdministrativeLock getAdministrativeLock() {
      return administrativeLock;
   }
   public void setAdministrativeLock(AdministrativeLock administrativeLock) throws WTPropertyVetoException {
      this.administrativeLock = administrativeLock;
   }
   public CheckoutInfo getCheckoutInfo() {
      return checkoutInfo;
   }
   public void setCheckoutInfo(CheckoutInfo checkoutInfo) throws WTPropertyVetoException {
      this.checkoutInfo = checkoutInfo;
   }
   public VersionInfo getVersionInfo() {
      return versionInfo;
   }
   public void setVersionInfo(VersionInfo versionInfo) throws WTPropertyVetoException {
      this.versionInfo = versionInfo;
   }
   public ViewReference getView() {
      return view;
   }
   public void setView(ViewReference view) throws WTPropertyVetoException {
      this.view = view;
   }
   public Variation1 getVariation1() {
      return variation1;
   }
   public void setVariation1(Variation1 variation1) throws WTPropertyVetoException {
      this.variation1 = variation1;
   }
   public Variation2 getVariation2() {
      return variation2;
   }
   public void setVariation2(Variation2 variation2) throws WTPropertyVetoException {
      this.variation2 = variation2;
   }

   public PersistInfo getPersistInfo() {
      return thePersistInfo;
   }
   public void setPersistInfo(PersistInfo persistInfo) {
      thePersistInfo = persistInfo;
   }
   public String toString() {
      return getConceptualClassname();
   }
   public String getConceptualClassname() {
      return CLASSNAME;
   }
   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }
   public String getType() {
      try {
         return getClassInfo().getDisplayName();
      }
      catch (WTIntrospectionException wte) {
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }
   public boolean equals(Object theObj) {
      return PersistenceHelper.equals(this, theObj);
   }
   public int hashCode() {
      return PersistenceHelper.hashCode(this);
   }

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      output.writeObject(checkoutInfo);
      output.writeObject(containerReference);
      output.writeObject(domainRef);
      output.writeObject(entrySet);
      output.writeBoolean(inheritedDomain);
      output.writeObject(iterationInfo);
      output.writeObject(lock);
      output.writeObject(masterReference);
      output.writeObject(ownership);
      output.writeObject(securityLabels);
      output.writeObject(state);
      output.writeObject(targetClassName);
      output.writeObject(teamId);
      output.writeObject(teamTemplateId);
      output.writeObject(thePersistInfo);
      output.writeObject(typeDefinitionReference);
      output.writeObject(variation1 == null ? null : variation1.getStringValue());
      output.writeObject(variation2 == null ? null : variation2.getStringValue());
      output.writeObject(versionInfo);
      output.writeObject(view);
      if (!(output instanceof wt.pds.PDSObjectOutput)) {
         output.writeObject(controlBranch);
         output.writeObject(theAttributeContainer);
      }
   }
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long sUID = input.readLong();
      readVersion((AccessControlSurrogate) this, input, sUID, false, false);
   }

   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      output.writeObject(CHECKOUT_INFO, checkoutInfo, CheckoutInfo.class, true);
      output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
      output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
      output.setInlineObject("entrySet", "blob$entrySet", entrySet);
      output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
      output.writeObject(ITERATION_INFO, iterationInfo, IterationInfo.class, true);
      output.writeObject("lock", lock, Lock.class, true);
      output.writeObject(MASTER_REFERENCE, masterReference, ObjectReference.class, true);
      output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
      output.writeObject("securityLabels", securityLabels, SecurityLabels.class, true);
      output.writeObject(STATE, state, LifeCycleState.class, true);
      output.setString(TARGET_CLASS_NAME, targetClassName);
      output.writeObject("teamId", teamId, TeamReference.class, true);
      output.writeObject("teamTemplateId", teamTemplateId, TeamTemplateReference.class, true);
      output.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
      output.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
      output.setString(VARIATION1, variation1 == null ? null : variation1.getStringValue());
      output.setString(VARIATION2, variation2 == null ? null : variation2.getStringValue());
      output.writeObject(VERSION_INFO, versionInfo, VersionInfo.class, true);
      output.writeObject(VIEW, view, ViewReference.class, true);
   }
   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      checkoutInfo = (CheckoutInfo) input.readObject(CHECKOUT_INFO, checkoutInfo, CheckoutInfo.class, true);
      containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
      domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
      entrySet = (AclEntrySet) input.getInlineObject("entrySet", "blob$entrySet");
      inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
      iterationInfo = (IterationInfo) input.readObject(ITERATION_INFO, iterationInfo, IterationInfo.class, true);
      lock = (Lock) input.readObject("lock", lock, Lock.class, true);
      masterReference = (ObjectReference) input.readObject(MASTER_REFERENCE, masterReference, ObjectReference.class, true);
      ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
      securityLabels = (SecurityLabels) input.readObject("securityLabels", securityLabels, SecurityLabels.class, true);
      state = (LifeCycleState) input.readObject(STATE, state, LifeCycleState.class, true);
      targetClassName = input.getString(TARGET_CLASS_NAME);
      teamId = (TeamReference) input.readObject("teamId", teamId, TeamReference.class, true);
      teamTemplateId = (TeamTemplateReference) input.readObject("teamTemplateId", teamTemplateId, TeamTemplateReference.class, true);
      thePersistInfo = (PersistInfo) input.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
      typeDefinitionReference = (TypeDefinitionReference) input.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
      try {
         variation1 = (Variation1) EnumeratedTypeUtil.toEnumeratedType(input.getString(VARIATION1));
         variation2 = (Variation2) EnumeratedTypeUtil.toEnumeratedType(input.getString(VARIATION2));
      }
      catch (WTInvalidParameterException e) {
         throw new DatastoreException(e);
      }
      versionInfo = (VersionInfo) input.readObject(VERSION_INFO, versionInfo, VersionInfo.class, true);
      view = (ViewReference) input.readObject(VIEW, view, ViewReference.class, true);
   }

   protected boolean readVersion(AccessControlSurrogate thisObject, ObjectInput input, long sUID, boolean passSuper, boolean localOnly) throws IOException, ClassNotFoundException {
      boolean success;
      if (sUID == EXTERNALIZATION_VERSION_UID) {
         return thisObject.readVersion2737674947209949279L(input, sUID, localOnly);
      }
      else if (sUID == 1124729986252992591L) {
         success = thisObject.readVersion1124729986252992591L(input, sUID, localOnly);
      }
      else if (sUID == -4200698915386177077L) {
         success = thisObject.readVersion_4200698915386177077L(input, sUID, localOnly);
      }
      else {
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + sUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      }
      if (input instanceof PDSObjectInput) {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return success;
   }
}
