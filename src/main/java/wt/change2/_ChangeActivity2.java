package wt.change2;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.folder.CabinetMember;
import wt.folder.CabinetReference;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.electronicIdentity.ElectronicallySignable;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.baseline.Baselineable;
import wt.workflow.forum.IteratedSubjectOfForum;

/**
 * Base for ChangeActivity2. It holds the change activity's own fields on top of
 * VersionableChangeItem and reads and writes them both as a stream and to the persistent store.
 */
public abstract class _ChangeActivity2 extends VersionableChangeItem
  implements ChangeActivityIfc, WTContained, Baselineable, IteratedSubjectOfForum, ContentHolder, ElectronicallySignable, CabinetMember, Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.change2.change2Resource";
  static final String CLASSNAME = ChangeActivity2.class.getName();
  public static final String REVIEW_REQUIRED = "reviewRequired";
  public static final long EXTERNALIZATION_VERSION_UID = 7480210879766952250L;
  public static final String EXECUTION_MODE = "theExecutionMode";
  public static final String NUMBER = "master>number";
  public static final String NAME = "master>name";
  
  /**
   * A new activity requires review and starts with the default execution mode until a setter
   * changes it.
   */
  boolean reviewRequired = true;
  ExecutionMode theExecutionMode = ExecutionMode.getExecutionModeDefault();
  WTContainerRef containerReference;
  Vector contentVector;
  boolean hasContents;
  HttpContentOperation operation;
  Vector httpVector;
  CabinetReference cabinet;
  
  public boolean isReviewRequired()
  {
    return this.reviewRequired;
  }
  
  public void setReviewRequired(boolean paramBoolean)
    throws WTPropertyVetoException
  {
    reviewRequiredValidate(paramBoolean);
    this.reviewRequired = paramBoolean;
  }
  
  void reviewRequiredValidate(boolean paramBoolean)
    throws WTPropertyVetoException
  {}
  
  public ExecutionMode getExecutionMode()
  {
    return this.theExecutionMode;
  }
  
  public void setExecutionMode(ExecutionMode paramExecutionMode)
    throws WTPropertyVetoException
  {
    theExecutionModeValidate(paramExecutionMode);
    this.theExecutionMode = paramExecutionMode;
  }
  
  /**
   * A null mode is vetoed, and the event carries the current mode as the old value.
   */
  void theExecutionModeValidate(ExecutionMode paramExecutionMode)
    throws WTPropertyVetoException
  {
    if (paramExecutionMode == null) {
      throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "theExecutionMode") }, new PropertyChangeEvent(this, "theExecutionMode", this.theExecutionMode, paramExecutionMode));
    }
  }
  
  /**
   * Number and name live on the master. Any NullPointerException, for example from a missing
   * master, makes the getter return null. The setters have no such guard.
   */
  public String getNumber()
  {
    try
    {
      return ((ChangeActivity2Master)getMaster()).getNumber();
    }
    catch (NullPointerException localNullPointerException) {}
    return null;
  }
  
  public void setNumber(String paramString)
    throws WTPropertyVetoException
  {
    ((ChangeActivity2Master)getMaster()).setNumber(paramString);
  }
  
  public String getName()
  {
    try
    {
      return ((ChangeActivity2Master)getMaster()).getName();
    }
    catch (NullPointerException localNullPointerException) {}
    return null;
  }
  
  public void setName(String paramString)
    throws WTPropertyVetoException
  {
    ((ChangeActivity2Master)getMaster()).setName(paramString);
  }
  
  /**
   * Returns null when no container reference is set.
   */
  public String getContainerName()
  {
    try
    {
      return getContainerReference().getName();
    }
    catch (NullPointerException localNullPointerException) {}
    return null;
  }
  
  public WTContainer getContainer()
  {
    return this.containerReference != null ? (WTContainer)this.containerReference.getObject() : null;
  }
  
  public WTContainerRef getContainerReference()
  {
    return this.containerReference;
  }
  
  /**
   * A null container becomes a null reference, which containerReferenceValidate rejects, so this
   * setter cannot clear the container.
   */
  public void setContainer(WTContainer paramWTContainer)
    throws WTPropertyVetoException, WTException
  {
    setContainerReference(paramWTContainer == null ? null : WTContainerRef.newWTContainerRef(paramWTContainer));
  }
  
  public void setContainerReference(WTContainerRef paramWTContainerRef)
    throws WTPropertyVetoException
  {
    containerReferenceValidate(paramWTContainerRef);
    this.containerReference = paramWTContainerRef;
  }
  
  /**
   * A reference is accepted only if it is non-null, names a referenced class, and that class is a
   * WTContainer.
   */
  void containerReferenceValidate(WTContainerRef paramWTContainerRef)
    throws WTPropertyVetoException
  {
    if ((paramWTContainerRef == null) || (paramWTContainerRef.getReferencedClass() == null)) {
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference") }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
    }
    if ((paramWTContainerRef != null) && (paramWTContainerRef.getReferencedClass() != null) && (!WTContainer.class.isAssignableFrom(paramWTContainerRef.getReferencedClass()))) {
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", "35", new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef" }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
    }
  }
  
  public Vector getContentVector()
  {
    return this.contentVector;
  }
  
  public void setContentVector(Vector paramVector)
    throws WTPropertyVetoException
  {
    contentVectorValidate(paramVector);
    this.contentVector = paramVector;
  }
  
  void contentVectorValidate(Vector paramVector)
    throws WTPropertyVetoException
  {}
  
  public boolean isHasContents()
  {
    return this.hasContents;
  }
  
  public void setHasContents(boolean paramBoolean)
    throws WTPropertyVetoException
  {
    hasContentsValidate(paramBoolean);
    this.hasContents = paramBoolean;
  }
  
  void hasContentsValidate(boolean paramBoolean)
    throws WTPropertyVetoException
  {}
  
  public HttpContentOperation getOperation()
  {
    return this.operation;
  }
  
  public void setOperation(HttpContentOperation paramHttpContentOperation)
    throws WTPropertyVetoException
  {
    operationValidate(paramHttpContentOperation);
    this.operation = paramHttpContentOperation;
  }
  
  void operationValidate(HttpContentOperation paramHttpContentOperation)
    throws WTPropertyVetoException
  {}
  
  public Vector getHttpVector()
  {
    return this.httpVector;
  }
  
  public void setHttpVector(Vector paramVector)
    throws WTPropertyVetoException
  {
    httpVectorValidate(paramVector);
    this.httpVector = paramVector;
  }
  
  void httpVectorValidate(Vector paramVector)
    throws WTPropertyVetoException
  {}
  
  public CabinetReference getCabinet()
  {
    return this.cabinet;
  }
  
  /**
   * Unlike the other setters, this has no validation hook and never vetoes.
   */
  public void setCabinet(CabinetReference paramCabinetReference)
  {
    this.cabinet = paramCabinetReference;
  }
  
  public String getConceptualClassname()
  {
    return CLASSNAME;
  }
  
  public ClassInfo getClassInfo()
    throws WTIntrospectionException
  {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }
  
  /**
   * If introspection fails, the text after the last '.' is used, e.g. "wt.change2.ChangeActivity2"
   * gives "ChangeActivity2".
   */
  public String getType()
  {
    try
    {
      return getClassInfo().getDisplayName();
    }
    catch (WTIntrospectionException localWTIntrospectionException) {}
    return WTStringUtilities.tail(getConceptualClassname(), '.');
  }
  
  /**
   * The write order is UID, superclass state, cabinet, container, reviewRequired, then mode.
   * readVersion7480210879766952250L reads in the same order. Change both together along with the
   * UID.
   */
  public void writeExternal(ObjectOutput paramObjectOutput)
    throws IOException
  {
    paramObjectOutput.writeLong(7480210879766952250L);
    super.writeExternal(paramObjectOutput);
    paramObjectOutput.writeObject(this.cabinet);
    paramObjectOutput.writeObject(this.containerReference);
    paramObjectOutput.writeBoolean(this.reviewRequired);
    // The mode is written as its string value, or null when unset.
    paramObjectOutput.writeObject(this.theExecutionMode == null ? null : this.theExecutionMode.getStringValue());
    // content data is only streamed outside of the persistence layer
    if (!(paramObjectOutput instanceof PDSObjectOutput))
    {
      paramObjectOutput.writeObject(this.contentVector);
      paramObjectOutput.writeBoolean(this.hasContents);
      paramObjectOutput.writeObject(this.httpVector);
      paramObjectOutput.writeObject(this.operation);
    }
  }
  
  /**
   * Lets ChangeActivity2 reach the VersionableChangeItem stream writer, skipping this class's
   * override.
   */
  protected void super_writeExternal_ChangeActivity2(ObjectOutput paramObjectOutput)
    throws IOException
  {
    super.writeExternal(paramObjectOutput);
  }
  
  public void readExternal(ObjectInput paramObjectInput)
    throws IOException, ClassNotFoundException
  {
    long l = paramObjectInput.readLong();
    readVersion((ChangeActivity2)this, paramObjectInput, l, false, false);
  }
  
  protected void super_readExternal_ChangeActivity2(ObjectInput paramObjectInput)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(paramObjectInput);
  }
  
  /**
   * Content fields are not stored here, only cabinet, container, review flag and mode.
   */
  public void writeExternal(PersistentStoreIfc paramPersistentStoreIfc)
    throws SQLException, DatastoreException
  {
    super.writeExternal(paramPersistentStoreIfc);
    paramPersistentStoreIfc.writeObject("cabinet", this.cabinet, CabinetReference.class, false);
    paramPersistentStoreIfc.writeObject("containerReference", this.containerReference, WTContainerRef.class, true);
    paramPersistentStoreIfc.setBoolean("reviewRequired", this.reviewRequired);
    paramPersistentStoreIfc.setString("theExecutionMode", this.theExecutionMode == null ? null : this.theExecutionMode.toString());
  }
  
  public void readExternal(PersistentRetrieveIfc paramPersistentRetrieveIfc)
    throws SQLException, DatastoreException
  {
    super.readExternal(paramPersistentRetrieveIfc);
    this.cabinet = ((CabinetReference)paramPersistentRetrieveIfc.readObject("cabinet", this.cabinet, CabinetReference.class, false));
    this.containerReference = ((WTContainerRef)paramPersistentRetrieveIfc.readObject("containerReference", this.containerReference, WTContainerRef.class, true));
    this.reviewRequired = paramPersistentRetrieveIfc.getBoolean("reviewRequired");
    // A null column leaves the mode as it was before the read.
    String str = paramPersistentRetrieveIfc.getString("theExecutionMode");
    if (str != null)
    {
      // The constrained-enum lookup is tried first. A null result falls back to
      // ExecutionMode.toExecutionMode.
      this.theExecutionMode = ((ExecutionMode)ClassInfo.getConstrainedEnum(getClass(), "theExecutionMode", str));
      if (this.theExecutionMode == null) {
        this.theExecutionMode = ExecutionMode.toExecutionMode(str);
      }
    }
  }
  
  /**
   * If the flag is true, superclass state is not read here. Content fields are read only from
   * non-PDS streams, matching writeExternal.
   */
  boolean readVersion7480210879766952250L(ObjectInput paramObjectInput, long paramLong, boolean paramBoolean)
    throws IOException, ClassNotFoundException
  {
    if (!paramBoolean) {
      super.readExternal(paramObjectInput);
    }
    this.cabinet = ((CabinetReference)paramObjectInput.readObject());
    this.containerReference = ((WTContainerRef)paramObjectInput.readObject());
    this.reviewRequired = paramObjectInput.readBoolean();
    String str = (String)paramObjectInput.readObject();
    try
    {
      // A string EnumeratedTypeUtil rejects is retried through ExecutionMode.toExecutionMode.
      this.theExecutionMode = ((ExecutionMode)EnumeratedTypeUtil.toEnumeratedType(str));
    }
    catch (WTInvalidParameterException localWTInvalidParameterException)
    {
      this.theExecutionMode = ExecutionMode.toExecutionMode(str);
    }
    if (!(paramObjectInput instanceof PDSObjectInput))
    {
      this.contentVector = ((Vector)paramObjectInput.readObject());
      this.hasContents = paramObjectInput.readBoolean();
      this.httpVector = ((Vector)paramObjectInput.readObject());
      this.operation = ((HttpContentOperation)paramObjectInput.readObject());
    }
    return true;
  }
  
  protected boolean readVersion(ChangeActivity2 paramChangeActivity2, ObjectInput paramObjectInput, long paramLong, boolean paramBoolean1, boolean paramBoolean2)
    throws IOException, ClassNotFoundException
  {
    boolean bool = true;
    
    // Three UIDs are accepted. The current one is read here, and the two older ones are handled by
    // ChangeActivity2's own readers.
    if (paramLong == 7480210879766952250L) {
      return readVersion7480210879766952250L(paramObjectInput, paramLong, paramBoolean2);
    }
    if (paramLong == -404884282274587679L) {
      return ((ChangeActivity2)this).readVersion_404884282274587679L(paramObjectInput, paramLong, paramBoolean2);
    }
    if (paramLong == 198161546457721241L) {
      return ((ChangeActivity2)this).readVersion198161546457721241L(paramObjectInput, paramLong, paramBoolean2);
    }
    
    // unknown stream version: try the old-version reader and ask for the blob to be rewritten
    bool = readOldVersion(paramObjectInput, paramLong, paramBoolean1, paramBoolean2);
    if ((paramObjectInput instanceof PDSObjectInput))
    {
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return bool;
  }
  
  /**
   * Gives ChangeActivity2 access to the superclass version dispatch, bypassing this class's
   * readVersion.
   */
  protected boolean super_readVersion_ChangeActivity2(_ChangeActivity2 param_ChangeActivity2, ObjectInput paramObjectInput, long paramLong, boolean paramBoolean1, boolean paramBoolean2)
    throws IOException, ClassNotFoundException
  {
    return super.readVersion(param_ChangeActivity2, paramObjectInput, paramLong, paramBoolean1, paramBoolean2);
  }
  
  boolean readOldVersion(ObjectInput paramObjectInput, long paramLong, boolean paramBoolean1, boolean paramBoolean2)
    throws IOException, ClassNotFoundException
  {
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + paramLong + " local class externalizationVersionUID=" + 7480210879766952250L);
  }
}
