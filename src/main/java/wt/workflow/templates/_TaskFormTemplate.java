package wt.workflow.templates;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import wt.access.PolicyAccessControlled;
import wt.admin.AdminDomainRef;
import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.fc.adminlock.AdministrativeLock;
import wt.fc.fcResource;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.locks.Lock;
import wt.notify.Notifiable;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.ControlBranch;
import wt.vc.IterationIdentifier;
import wt.vc.IterationInfo;
import wt.vc.Mastered;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.Workable;

public abstract class _TaskFormTemplate extends WTObject implements TaskFormDefinition, ContentHolder, Notifiable, Workable, WTContained, PolicyAccessControlled, TypeManaged, Externalizable {


   //----------------------------------------------------------------------------
   //---                           Class Fields                               ---
   //----------------------------------------------------------------------------
   static final long serialVersionUID = 1;

   static final String RESOURCE = "wt.workflow.templates.templatesResource";
   /**
    * Names the concrete TaskFormTemplate class, and this name is used in veto messages, in
    * introspection and in the version-mismatch error.
    */
   static final String CLASSNAME = TaskFormTemplate.class.getName();

   /**
    * Identifier for the creator
   **/
   public static final String CREATOR = "creator";
   /**
    * @serial creator
   **/
   WTPrincipalReference creator;

   // Role 'master'
   /**
    *  Name of the template, held by the master.
   **/
   public static final String NAME = "master>name";
   /**
    *  Description of the task element.
   **/
   public static final String DESCRIPTION = "master>description";
   /**
    *  Flag that indicates whether template has been enabled for use. 
   **/
   public static final String ENABLED = "master>enabled";
   /**
    *  String identifying a locale.
   **/
   public static final String LOCALE = "master>locale";
   /**
    *  Indicates type of taskForm.
   **/
   public static final String TASK_TYPE = "master>taskType";
   /**
    *  Type format of template form 
   **/
   public static final String TYPE_FORMAT = "master>typeFormat";
   /**
    *  Class Name of object from which localized PBO is instantiated
   **/
   public static final String PBO_CLASS = "master>pboClass";

   /**
    * @serial masterReference
   **/
   TaskFormTemplateMasterReference masterReference;

   // Role 'contentHolderLink'
   /**
    * This is a transient field and does not need to be stored in the database.
   **/
   Vector contentVector;

   // Role 'contentHolderLink'
   /**
    * This is a transient field and does not need to be stored in the database.
   **/
   boolean hasContents;

   // Role 'contentHolderLink'
   /**
    * This is a transient field and does not need to be stored in the database.
   **/
   HttpContentOperation operation;

   // Role 'contentHolderLink'
   /**
    * This is a transient field and does not need to be stored in the database.
   **/
   Vector httpVector;

   //----------------------------------------------------------------------------
   //---                           Class Methods                              ---
   //----------------------------------------------------------------------------

   // Role 'creator'

   public WTPrincipalReference getCreator() {
      return creator;
   }

   public void setCreator(WTPrincipalReference _creator) throws WTPropertyVetoException {
      creatorValidate(_creator);
      creator = _creator;
   }

   void creatorValidate(WTPrincipalReference _creator) throws WTPropertyVetoException {
      if( _creator == null ) {

         // A null creator is vetoed; the current value stays unchanged.
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
          new Object [] { new PropertyDisplayName(CLASSNAME,CREATOR) },
          new PropertyChangeEvent(this,CREATOR,creator,_creator));

      }
   }

   // Role 'master'

   public String getName() {
      // The master-held properties below all catch NullPointerException, so a missing master
      // reference or missing master object reads as null (false for isEnabled). The setters have
      // no such guard and throw NullPointerException when there is no master.
      try {
         return ((TaskFormTemplateMaster)getMaster()).getName();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   /**
    * Delegates to the master; this object stores no copy of the name.
    */
   public void setName(String _name) throws WTPropertyVetoException {
      ((TaskFormTemplateMaster)getMaster()).setName(_name);
   }

   /**
    *  Description of the task element.
   **/
   public String getDescription() {
      try {
         return ((TaskFormTemplateMaster)getMaster()).getDescription();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public void setDescription(String _description) throws WTPropertyVetoException {
      ((TaskFormTemplateMaster)getMaster()).setDescription(_description);
   }

   /**
    *  Flag that indicates whether template has been enabled for use. 
   **/
   public boolean isEnabled() {
      try {
         return ((TaskFormTemplateMaster)getMaster()).isEnabled();
      }
      catch (NullPointerException NPE) {
         return false;
      }
   }

   public void setEnabled(boolean _enabled) throws WTPropertyVetoException {
      ((TaskFormTemplateMaster)getMaster()).setEnabled(_enabled);
   }

   /**
    *  Always returns null.
   **/
   public String getLocale() {
      return null;
   }

   /**
    *  Ignores the given value.
   **/
   public void setLocale(String _locale) throws WTPropertyVetoException {

   }

   /**
    *  Indicates type of taskForm.
   **/
   public String getTaskType() {
      try {
         return ((TaskFormTemplateMaster)getMaster()).getTaskType();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public void setTaskType(String _taskType) throws WTPropertyVetoException {
      ((TaskFormTemplateMaster)getMaster()).setTaskType(_taskType);
   }

   /**
    *  Type format of template form 
   **/
   public String getTypeFormat() {
      try {
         return ((TaskFormTemplateMaster)getMaster()).getTypeFormat();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public void setTypeFormat(String _typeFormat) throws WTPropertyVetoException {
      ((TaskFormTemplateMaster)getMaster()).setTypeFormat(_typeFormat);
   }

   /**
    *  Class Name of object from which localized PBO is instantiated
   **/
   public String getPboClass() {
      try {
         return ((TaskFormTemplateMaster)getMaster()).getPboClass();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public void setPboClass(String _pboClass) throws WTPropertyVetoException {
      ((TaskFormTemplateMaster)getMaster()).setPboClass(_pboClass);
   }

   public Mastered getMaster() {
      // Null when no master reference is set; otherwise the referenced object is resolved through
      // the reference.
      return masterReference == null ? null : (Mastered)masterReference.getObject();
   }

   // Role 'masterReference'

   public ObjectReference getMasterReference() {
      return masterReference;
   }

   public void setMaster(Mastered _master) throws WTPropertyVetoException, WTException { 
      // Passing null here still reaches masterReferenceValidate, which vetoes null, so the master
      // cannot be cleared this way. A non-null master must be a TaskFormTemplateMaster or the cast
      // throws ClassCastException.
      setMasterReference(_master == null ? null :
                         TaskFormTemplateMasterReference.newTaskFormTemplateMasterReference((TaskFormTemplateMaster)_master));
   }

   public void setMasterReference(ObjectReference _masterReference) throws WTPropertyVetoException {
      masterReferenceValidate(_masterReference);
      // The cast requires a TaskFormTemplateMasterReference; a different ObjectReference that
      // passes validation would throw ClassCastException here.
      masterReference = (TaskFormTemplateMasterReference)_masterReference;
   }

   void masterReferenceValidate(ObjectReference _masterReference) throws WTPropertyVetoException {
      // Rejects a null reference and one whose referenced class is null; the empty if-branch means
      // "valid", and the veto is thrown from the else branch.
      if( _masterReference != null && _masterReference.getReferencedClass() != null ) {
      }
      else {

         // The event passes the current masterReference as both the old and the new value, not the
         // rejected argument.
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE,
          new Object [] { new PropertyDisplayName(CLASSNAME,"masterReference") },
          new PropertyChangeEvent(this,"masterReference",masterReference,masterReference));

      }
      // A non-null reference must also point to a Mastered class, or the second veto is thrown.
      if( _masterReference != null && _masterReference.getReferencedClass() != null && ! Mastered.class.isAssignableFrom(_masterReference.getReferencedClass()) ) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
          new Object [] { new PropertyDisplayName(CLASSNAME,"masterReference"), "TaskFormTemplateMasterReference" },
          new PropertyChangeEvent(this,"masterReference",masterReference,masterReference));
      }
   }

   // Role 'contentHolderLink'

   public Vector getContentVector() {
      return contentVector;
   }

   /**
    * This is a transient field and does not need to be stored in the database.
   **/
   public void setContentVector(Vector _contentVector) throws WTPropertyVetoException {

      contentVectorValidate(_contentVector);
      contentVector = _contentVector;
   }

   /**
    * This is a transient field and does not need to be stored in the database.
   **/
   void contentVectorValidate(Vector _contentVector) throws WTPropertyVetoException {

   }

   // Role 'contentHolderLink'

   public boolean isHasContents() {
      return hasContents;
   }

   /**
    * This is a transient field and does not need to be stored in the database.
   **/
   public void setHasContents(boolean _hasContents) throws WTPropertyVetoException {

      hasContentsValidate(_hasContents);
      hasContents = _hasContents;
   }

   /**
    * This is a transient field and does not need to be stored in the database.
   **/
   void hasContentsValidate(boolean _hasContents) throws WTPropertyVetoException {

   }

   // Role 'contentHolderLink'

   public HttpContentOperation getOperation() {
      return operation;
   }

   /**
    * This is a transient field and does not need to be stored in the database.
   **/
   public void setOperation(HttpContentOperation _operation) throws WTPropertyVetoException {

      operationValidate(_operation);
      operation = _operation;
   }

   /**
    * This is a transient field and does not need to be stored in the database.
   **/
   void operationValidate(HttpContentOperation _operation) throws WTPropertyVetoException {

   }

   // Role 'contentHolderLink'

   public Vector getHttpVector() {
      return httpVector;
   }

   /**
    * This is a transient field and does not need to be stored in the database.
   **/
   public void setHttpVector(Vector _httpVector) throws WTPropertyVetoException {

      httpVectorValidate(_httpVector);
      httpVector = _httpVector;
   }

   /**
    * This is a transient field and does not need to be stored in the database.
   **/
   void httpVectorValidate(Vector _httpVector) throws WTPropertyVetoException {

   }


   //----------------------------------------------------------------------------
   //---                         Inherited Fields                             ---
   //----------------------------------------------------------------------------

   static int EVENT_SET_UPPER_LIMIT = -1;

   /**
    * Only plain get and set with no validation; null is allowed.
    */
   WTStringSet eventSet;

   /**
    * Value is the latest, immediate checkoutInfo for this branch.
   **/
   CheckoutInfo checkoutInfo;

   /**
    * The controlBranch identifies a branch of the versionHistory.
   **/
   ControlBranch controlBranch;

   /**
    * The previous, latest, and immediate iterationInfo objects for this revision
   **/
   IterationInfo iterationInfo;

   /**
    * This holds the lock information for this object
   **/
   Lock lock;

   /**
    * Ownership meta data
   **/
   Ownership ownership;

   /**
    * The container in which this object resides 
   **/
   WTContainerRef containerReference;

   boolean inheritedDomain;

   /**
    * The Admin Domain to which this object is assigned or inherited from
    * 
   **/
   AdminDomainRef domainRef;

   AdministrativeLock administrativeLock;

   // Role 'eventSet'

   public WTStringSet getEventSet() {
      return eventSet;
   }

   /**
    * No validation: null is accepted, unlike the validated setters in this class.
    */
   public void setEventSet(WTStringSet _eventSet) {
      eventSet = _eventSet;
   }

   // Role 'checkoutInfo'

   public CheckoutInfo getCheckoutInfo() {
      return checkoutInfo;
   }

   /**
    * Value is the latest, immediate checkoutInfo for this branch.
   **/
   public void setCheckoutInfo(CheckoutInfo _checkoutInfo) throws WTPropertyVetoException {

      checkoutInfoValidate(_checkoutInfo);
      checkoutInfo = _checkoutInfo;
   }

   /**
    * Value is the latest, immediate checkoutInfo for this branch.
   **/
   void checkoutInfoValidate(CheckoutInfo _checkoutInfo) throws WTPropertyVetoException {

   }

   // Role 'controlBranch'

   public ControlBranch getControlBranch() {
      return controlBranch;
   }

   /**
    * The controlBranch identifies a branch of the versionHistory.
   **/
   public void setControlBranch(ControlBranch _controlBranch) throws WTPropertyVetoException {

      controlBranchValidate(_controlBranch);
      controlBranch = _controlBranch;
   }

   /**
    * The controlBranch identifies a branch of the versionHistory.
   **/
   void controlBranchValidate(ControlBranch _controlBranch) throws WTPropertyVetoException {

   }

   // Role 'iterationInfo'

   public IterationInfo getIterationInfo() {
      return iterationInfo;
   }

   /**
    * The previous, latest, and immediate iterationInfo objects for this revision
   **/
   public void setIterationInfo(IterationInfo _iterationInfo) throws WTPropertyVetoException {

      iterationInfoValidate(_iterationInfo);
      iterationInfo = _iterationInfo;
   }

   /**
    * The previous, latest, and immediate iterationInfo objects for this revision
   **/
   void iterationInfoValidate(IterationInfo _iterationInfo) throws WTPropertyVetoException {
      // iterationInfo may not be set to null, although it can be null before it is first set,
      // which is why the derived getters guard against NullPointerException.
      if( _iterationInfo == null ) {

         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
          new Object [] { new PropertyDisplayName(CLASSNAME,"iterationInfo") },
          new PropertyChangeEvent(this,"iterationInfo",iterationInfo,_iterationInfo));

      }
   }

   /**
    * The derived iteration, creator, modifier and lock getters below treat any null link in the
    * chain as "no value" by catching NullPointerException.
    */
   public String getIterationNote() {
      try {
         return getIterationInfo().getNote();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public String getCreatorEMail() {
      try {
         return getCreator().getEMail();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public String getCreatorName() {
      try {
         return getCreator().getName();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public String getCreatorFullName() {
      try {
         return getCreator().getFullName();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public WTPrincipalReference getModifier() {
      try {
         return getIterationInfo().getModifier();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public String getModifierEMail() {
      try {
         return getIterationInfo().getModifier().getEMail();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public String getModifierName() {
      try {
         return getIterationInfo().getModifier().getName();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public String getModifierFullName() {
      try {
         return getIterationInfo().getModifier().getFullName();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public IterationIdentifier getIterationIdentifier() {
      try {
         return getIterationInfo().getIdentifier();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   /**
    * With no iterationInfo the branch id reads as 0.
    */
   public long getBranchIdentifier() {
      try {
         return getIterationInfo().getBranchId();
      }
      catch (NullPointerException NPE) {
         return 0L;
      }
   }

   public boolean isLatestIteration() {
      try {
         return getIterationInfo().isLatest();
      }
      catch (NullPointerException NPE) {
         return false;
      }
   }

   // Role 'lock'

   public Lock getLock() {
      return lock;
   }

   /**
    * This holds the lock information for this object
   **/
   public void setLock(Lock _lock) throws WTPropertyVetoException {

      lockValidate(_lock);
      lock = _lock;
   }

   /**
    * This holds the lock information for this object
   **/
   void lockValidate(Lock _lock) throws WTPropertyVetoException {
      // lock may not be set to null through this setter; isLocked reports false while it is unset.
      if( _lock == null ) {

         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
          new Object [] { new PropertyDisplayName(CLASSNAME,"lock") },
          new PropertyChangeEvent(this,"lock",lock,_lock));

      }
   }

   /**
    * False both when there is no lock and when the lock is not seized.
    */
   public boolean isLocked() {
      try {
         return getLock().isSeized();
      }
      catch (NullPointerException NPE) {
         return false;
      }
   }

   public Timestamp getLockDate() {
      try {
         return getLock().getDate();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public String getLockNote() {
      try {
         return getLock().getNote();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public WTPrincipalReference getLocker() {
      try {
         return getLock().getLocker();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public String getLockerEMail() {
      try {
         return getLock().getLocker().getEMail();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public String getLockerName() {
      try {
         return getLock().getLocker().getName();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   public String getLockerFullName() {
      try {
         return getLock().getLocker().getFullName();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   // Role 'ownership'

   public Ownership getOwnership() {
      return ownership;
   }

   /**
    * Ownership meta data
   **/
   public void setOwnership(Ownership _ownership) {
      ownership = _ownership;
   }

   // Role 'container'

   public String getContainerName() {
      try {
         return getContainerReference().getName();
      }
      catch (NullPointerException NPE) {
         return null;
      }
   }

   /**
    * Null when no container reference is set; otherwise the container is resolved through the
    * reference.
    */
   public WTContainer getContainer() {
      return containerReference == null ? null : (WTContainer)containerReference.getObject();
   }

   public WTContainerRef getContainerReference() {
      return containerReference;
   }

   /**
    * The container in which this object resides 
   **/
   public void setContainer(WTContainer _container) throws WTPropertyVetoException, WTException { 
      setContainerReference(_container == null ? null :
                            WTContainerRef.newWTContainerRef(_container));
   }

   /**
    * The container in which this object resides 
   **/
   public void setContainerReference(WTContainerRef _containerReference) throws WTPropertyVetoException {
      containerReferenceValidate(_containerReference);
      containerReference = _containerReference;
   }

   /**
    * The container in which this object resides 
   **/
   void containerReferenceValidate(WTContainerRef _containerReference) throws WTPropertyVetoException {
      // Same rule as masterReferenceValidate: null, or a reference with no referenced class, is
      // vetoed, so setContainer(null) always throws.
      if( _containerReference != null && _containerReference.getReferencedClass() != null ) {
      }
      else {

         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE,
          new Object [] { new PropertyDisplayName(CLASSNAME,"containerReference") },
          new PropertyChangeEvent(this,"containerReference",containerReference,_containerReference));

      }
      // The referenced class must also be a WTContainer.
      if( _containerReference != null && _containerReference.getReferencedClass() != null && ! WTContainer.class.isAssignableFrom(_containerReference.getReferencedClass()) ) {
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
          new Object [] { new PropertyDisplayName(CLASSNAME,"containerReference"), "WTContainerRef" },
          new PropertyChangeEvent(this,"containerReference",containerReference,_containerReference));
      }
   }

   public boolean isInheritedDomain() {
      return inheritedDomain;
   }

   public void setInheritedDomain(boolean _inheritedDomain) throws WTPropertyVetoException {

      inheritedDomainValidate(_inheritedDomain);
      inheritedDomain = _inheritedDomain;
   }

   void inheritedDomainValidate(boolean _inheritedDomain) throws WTPropertyVetoException {

   }

   /**
    * The Admin Domain to which this object is assigned or inherited from
    * 
   **/
   public AdminDomainRef getDomainRef() {
      return domainRef;
   }

   /**
    * The Admin Domain to which this object is assigned or inherited from
    * 
   **/
   public void setDomainRef(AdminDomainRef _domainRef) {
      domainRef = _domainRef;
   }

   // Role 'administrativeLock'

   public AdministrativeLock getAdministrativeLock() {
      return administrativeLock;
   }

   public void setAdministrativeLock(AdministrativeLock _administrativeLock) throws WTPropertyVetoException {

      administrativeLockValidate(_administrativeLock);
      administrativeLock = _administrativeLock;
   }

   void administrativeLockValidate(AdministrativeLock _administrativeLock) throws WTPropertyVetoException {

   }
   /**
    * Always the TaskFormTemplate class name, not the runtime class of this object; getClassInfo
    * and getType look up metadata by this name.
    */
   public String getConceptualClassname() {
      return CLASSNAME;
   }
   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }
   /**
    * Falls back to the last dot-separated segment of CLASSNAME when introspection fails, so this
    * never throws a WTIntrospectionException.
    */
   public String getType() {
      try {
         return getClassInfo().getDisplayName();
      }
      catch (WTIntrospectionException e) {
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   //---------------------------------------------------------------------------
   //---                           Externalization                           ---
   //---------------------------------------------------------------------------

   public static final long EXTERNALIZATION_VERSION_UID = 5944858637341017792L;

   /**
    * Called to write a version of this object to the specified output
    * stream in byte form.  The externalization version is written first.
    * Must be paired with a call to readExternal.
    *
    * @param output the stream to write to
   **/
   public void writeExternal(ObjectOutput output) throws IOException {
      // The version is written before anything else so readExternal can read it first and dispatch
      // on it; changing the field list or order here without a new EXTERNALIZATION_VERSION_UID
      // makes old streams unreadable by readOldVersion's rejection.
      output.writeLong(EXTERNALIZATION_VERSION_UID);

      // After the version the superclass state comes next, then this class's fields in
      // alphabetical order; readVersion5944858637341017792L reads them back in exactly this order,
      // so any change must be made in both methods.
      super.writeExternal(output);
      output.writeObject(administrativeLock);
      output.writeObject(checkoutInfo);
      output.writeObject(containerReference);
      output.writeObject(creator);
      output.writeObject(domainRef);
      output.writeObject(eventSet);
      output.writeBoolean(inheritedDomain);
      output.writeObject(iterationInfo);
      output.writeObject(lock);
      output.writeObject(masterReference);
      output.writeObject(ownership);
      // Fields written only when the stream is not a PDSObjectOutput;
      // readVersion5944858637341017792L skips the same five fields under the matching
      // PDSObjectInput check, so both conditions must stay in step or the reader will misalign on
      // the next field.
      if (!(output instanceof PDSObjectOutput)) {
         output.writeObject(contentVector);
         output.writeObject(controlBranch);
         output.writeBoolean(hasContents);
         output.writeObject(httpVector);
         output.writeObject(operation);
      }
   }

   /**
    * Writes only the superclass state, without a version number.
   **/
   protected void super_writeExternal_TaskFormTemplate(ObjectOutput output)
   throws IOException {
      super.writeExternal(output);
   }

   /**
    * Called to initialize this object from the stream specified.
    * Must be paired with a call to writeExternal.
    *
    * @param input the stream to read from
   **/
   public void readExternal(ObjectInput input)
   throws IOException, ClassNotFoundException {
      // The leading long is the externalization version written by writeExternal; it decides which
      // reader runs.
      long version = input.readLong();
      readVersion((TaskFormTemplate)this, input, version, false, false);

   }

   /**
    * Reads only the superclass state, without a version number.
   **/
   protected void super_readExternal_TaskFormTemplate(ObjectInput input)
   throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   //---------------------------------------------------------------------------
   //---                           PDS Externalization                       ---
   //---------------------------------------------------------------------------

   /**
    * Called to write the object to the BLOB mechanism.
    * @param store the PersistentStoreIfc to write to.
   **/
   public void writeExternal(PersistentStoreIfc store)
   throws SQLException, DatastoreException {
      // Column names and the order here match readExternal(PersistentRetrieveIfc); the transient
      // content fields and controlBranch are not written to the store at all.
      super.writeExternal(store);
      // The last argument is false for administrativeLock and checkoutInfo and true for the other
      // object columns, and the reader passes the same flag for each name; keep each pair matched.
      store.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
      store.writeObject("checkoutInfo", checkoutInfo, CheckoutInfo.class, false);
      store.writeObject("containerReference", containerReference, WTContainerRef.class, true);
      store.writeObject("creator", creator, WTPrincipalReference.class, true);
      store.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
      // eventSet is stored as its string form, and null is stored as a null string;
      // readExternal(PersistentRetrieveIfc) rebuilds it from that string.
      store.setString("eventSet", (eventSet == null) ? null : eventSet.toString());
      store.setBoolean("inheritedDomain", inheritedDomain);
      store.writeObject("iterationInfo", iterationInfo, IterationInfo.class, true);
      store.writeObject("lock", lock, Lock.class, true);
      store.writeObject("masterReference", masterReference, TaskFormTemplateMasterReference.class, true);
      store.writeObject("ownership", ownership, Ownership.class, true);
   }

   /**
    * Called to read the object from the BLOB mechanism.
    * @param retrieve The PersistentRetrieveIfc to read from.
   **/
   public void readExternal(PersistentRetrieveIfc retrieve) 
   throws SQLException, DatastoreException {
      super.readExternal(retrieve);
      administrativeLock = (AdministrativeLock)retrieve.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
      checkoutInfo = (CheckoutInfo)retrieve.readObject("checkoutInfo", checkoutInfo, CheckoutInfo.class, false);
      containerReference = (WTContainerRef)retrieve.readObject("containerReference", containerReference, WTContainerRef.class, true);
      creator = (WTPrincipalReference)retrieve.readObject("creator", creator, WTPrincipalReference.class, true);
      domainRef = (AdminDomainRef)retrieve.readObject("domainRef", domainRef, AdminDomainRef.class, true);
      // The column is always wrapped in a new WTStringSet, so a null eventSet written by
      // writeExternal(PersistentStoreIfc) may come back as a set object rather than null.
      eventSet = new WTStringSet(retrieve.getString("eventSet"));
      inheritedDomain = retrieve.getBoolean("inheritedDomain");
      iterationInfo = (IterationInfo)retrieve.readObject("iterationInfo", iterationInfo, IterationInfo.class, true);
      lock = (Lock)retrieve.readObject("lock", lock, Lock.class, true);
      masterReference = (TaskFormTemplateMasterReference)retrieve.readObject("masterReference", masterReference, TaskFormTemplateMasterReference.class, true);
      ownership = (Ownership)retrieve.readObject("ownership", ownership, Ownership.class, true);
   }

   /**
    * Reads the field layout written by writeExternal(ObjectOutput) for this version; ignoreSuper
    * lets a caller that has already read the superclass state skip it. Always returns true.
    */
   boolean readVersion5944858637341017792L(ObjectInput input, long version, boolean ignoreSuper)
   throws IOException , ClassNotFoundException {
      if (!ignoreSuper) {
         super.readExternal(input);
      }
      administrativeLock = (AdministrativeLock)input.readObject();
      checkoutInfo = (CheckoutInfo)input.readObject();
      containerReference = (WTContainerRef)input.readObject();
      creator = (WTPrincipalReference)input.readObject();
      domainRef = (AdminDomainRef)input.readObject();
      eventSet = (WTStringSet)input.readObject();
      inheritedDomain = input.readBoolean();
      iterationInfo = (IterationInfo)input.readObject();
      lock = (Lock)input.readObject();
      masterReference = (TaskFormTemplateMasterReference)input.readObject();
      ownership = (Ownership)input.readObject();
      // Mirror of the non-PDS branch in writeExternal: the same five fields in the same order
      // (contentVector, controlBranch, hasContents, httpVector, operation), read only when the
      // input is not a PDSObjectInput.
      if (!(input instanceof PDSObjectInput)) {
         contentVector = (Vector)input.readObject();
         controlBranch = (ControlBranch)input.readObject();
         hasContents = input.readBoolean();
         httpVector = (Vector)input.readObject();
         operation = (HttpContentOperation)input.readObject();
      }
      return true;
   }

   /**
    * @param ignoreSuper when true, the superclass state is not read
   **/
   protected boolean readVersion(TaskFormTemplate self, ObjectInput input, long version, boolean passCount, boolean ignoreSuper)
   throws IOException, ClassNotFoundException {
      // Only the current version is read field by field; any other value goes to readOldVersion,
      // which in this class always throws InvalidClassException.
      if (version == EXTERNALIZATION_VERSION_UID) {
         return readVersion5944858637341017792L(input, version, ignoreSuper);
      }
      else {
         boolean result = readOldVersion(input, version, passCount, ignoreSuper);
         // Reached only if readOldVersion returns instead of throwing; for a blobbed PDS read the
         // evolved object is then flagged to be rewritten in the current format.
         if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
         return result;
      }
   }

   protected boolean super_readVersion_TaskFormTemplate(_TaskFormTemplate self, ObjectInput input, long version, boolean passCount, boolean ignoreSuper)
   throws IOException, ClassNotFoundException {
      return super.readVersion(self,input, version, passCount, ignoreSuper);
   }

   /**
    * Rejects any stream version other than the current one.
   **/
   boolean readOldVersion(ObjectInput input, long version, boolean passCount, boolean ignoreSuper)
   throws IOException, ClassNotFoundException {
      throw new InvalidClassException(CLASSNAME,
         "Local class not compatible:" +
         " stream classdesc externalizationVersionUID=" + version +
         " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }	
}
