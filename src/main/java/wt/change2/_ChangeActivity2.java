/*
 * Holds the state of ChangeActivity2 beyond VersionableChangeItem: a review flag, an execution
 * mode, container and cabinet references, and content-upload fields. Number and name are not
 * stored here; they are read and written on the ChangeActivity2Master returned by getMaster. Most
 * setters first call a package-private validate hook, and only the execution-mode and container
 * hooks actually reject values. State moves by two routes: a tagged object stream whose write and
 * read orders must match, and a column mapping through PersistentStoreIfc that carries cabinet,
 * container, review flag and mode but none of the content fields. Stream reads branch on the tag
 * through readVersion.
 */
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
import wt.fc.fcResource;
import wt.folder.CabinetMember;
import wt.folder.CabinetReference;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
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

public abstract class _ChangeActivity2 extends VersionableChangeItem
  implements ChangeActivityIfc, WTContained, Baselineable, IteratedSubjectOfForum, ContentHolder, ElectronicallySignable, CabinetMember, Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.change2.change2Resource";
  static final String CLASSNAME = ChangeActivity2.class.getName();
  /**
   * Property names used as attribute keys. NUMBER and NAME are paths that pass through the master.
   */
  public static final String REVIEW_REQUIRED = "reviewRequired";
  public static final long EXTERNALIZATION_VERSION_UID = 7480210879766952250L;
  public static final String EXECUTION_MODE = "theExecutionMode";
  public static final String NUMBER = "master>number";
  public static final String NAME = "master>name";
  
  /**
   * New instances require review until told otherwise.
   */
  boolean reviewRequired = true;
  ExecutionMode theExecutionMode = ExecutionMode.getExecutionModeDefault();
  WTContainerRef containerReference;
  /**
   * The four content fields travel only in a non-PDS stream and are absent from the column
   * mapping.
   */
  Vector contentVector;
  boolean hasContents;
  HttpContentOperation operation;
  Vector httpVector;
  /**
   * Unlike the other fields, this one is set without any validation hook.
   */
  CabinetReference cabinet;
  
  public boolean isReviewRequired()
  {
    return this.reviewRequired;
  }
  
  public void setReviewRequired(boolean value)
    throws WTPropertyVetoException
  {
    // The hook runs before the assignment, so a vetoed value leaves the old one in place.
    reviewRequiredValidate(value);
    this.reviewRequired = value;
  }
  
  void reviewRequiredValidate(boolean value)
    throws WTPropertyVetoException
  {}
  
  public ExecutionMode getExecutionMode()
  {
    return this.theExecutionMode;
  }
  
  public void setExecutionMode(ExecutionMode value)
    throws WTPropertyVetoException
  {
    theExecutionModeValidate(value);
    this.theExecutionMode = value;
  }
  
  void theExecutionModeValidate(ExecutionMode value)
    throws WTPropertyVetoException
  {
    // Null is vetoed with the NULL_VALUE message, and the event records the current mode as the
    // old value.
    if (value == null) {
      throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new PropertyDisplayName(CLASSNAME, "theExecutionMode") }, new PropertyChangeEvent(this, "theExecutionMode", this.theExecutionMode, value));
    }
  }
  
  /**
   * If the master is missing, the NullPointerException is caught and null is returned instead of
   * being thrown.
   */
  public String getNumber()
  {
    try
    {
      return ((ChangeActivity2Master)getMaster()).getNumber();
    }
    catch (NullPointerException e) {}
    return null;
  }
  
  /**
   * There is no null guard here, and the cast assumes the master is a ChangeActivity2Master.
   */
  public void setNumber(String number)
    throws WTPropertyVetoException
  {
    ((ChangeActivity2Master)getMaster()).setNumber(number);
  }
  
  public String getName()
  {
    try
    {
      return ((ChangeActivity2Master)getMaster()).getName();
    }
    catch (NullPointerException e) {}
    return null;
  }
  
  public void setName(String name)
    throws WTPropertyVetoException
  {
    ((ChangeActivity2Master)getMaster()).setName(name);
  }
  
  /**
   * A null containerReference produces the NullPointerException, which is caught and turned into
   * null.
   */
  public String getContainerName()
  {
    try
    {
      return getContainerReference().getName();
    }
    catch (NullPointerException e) {}
    return null;
  }
  
  public WTContainer getContainer()
  {
    // The container object is resolved through the reference on each call.
    return this.containerReference != null ? (WTContainer)this.containerReference.getObject() : null;
  }
  
  public WTContainerRef getContainerReference()
  {
    return this.containerReference;
  }
  
  public void setContainer(WTContainer container)
    throws WTPropertyVetoException, WTException
  {
    // Passing null produces a null reference, which containerReferenceValidate then vetoes as a
    // required attribute.
    setContainerReference(container == null ? null : WTContainerRef.newWTContainerRef(container));
  }
  
  public void setContainerReference(WTContainerRef value)
    throws WTPropertyVetoException
  {
    containerReferenceValidate(value);
    this.containerReference = value;
  }
  
  void containerReferenceValidate(WTContainerRef value)
    throws WTPropertyVetoException
  {
    // The reference must exist and name a class. The next check requires that class to be
    // WTContainer or a subtype of it, and otherwise raises WRONG_TYPE.
    if ((value == null) || (value.getReferencedClass() == null)) {
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference") }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
    }
    if ((value != null) && (value.getReferencedClass() != null) && (!WTContainer.class.isAssignableFrom(value.getReferencedClass()))) {
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] { new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef" }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
    }
  }
  
  public Vector getContentVector()
  {
    return this.contentVector;
  }
  
  public void setContentVector(Vector value)
    throws WTPropertyVetoException
  {
    contentVectorValidate(value);
    this.contentVector = value;
  }
  
  void contentVectorValidate(Vector value)
    throws WTPropertyVetoException
  {}
  
  public boolean isHasContents()
  {
    return this.hasContents;
  }
  
  public void setHasContents(boolean value)
    throws WTPropertyVetoException
  {
    hasContentsValidate(value);
    this.hasContents = value;
  }
  
  void hasContentsValidate(boolean value)
    throws WTPropertyVetoException
  {}
  
  public HttpContentOperation getOperation()
  {
    return this.operation;
  }
  
  public void setOperation(HttpContentOperation value)
    throws WTPropertyVetoException
  {
    operationValidate(value);
    this.operation = value;
  }
  
  void operationValidate(HttpContentOperation value)
    throws WTPropertyVetoException
  {}
  
  public Vector getHttpVector()
  {
    return this.httpVector;
  }
  
  public void setHttpVector(Vector value)
    throws WTPropertyVetoException
  {
    httpVectorValidate(value);
    this.httpVector = value;
  }
  
  void httpVectorValidate(Vector value)
    throws WTPropertyVetoException
  {}
  
  public CabinetReference getCabinet()
  {
    return this.cabinet;
  }
  
  public void setCabinet(CabinetReference value)
  {
    this.cabinet = value;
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
   * The display name comes from introspection. If introspection fails, the fallback is a tail of
   * the conceptual class name cut at '.'.
   */
  public String getType()
  {
    try
    {
      return getClassInfo().getDisplayName();
    }
    catch (WTIntrospectionException e) {}
    return WTStringUtilities.tail(getConceptualClassname(), '.');
  }
  
  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    // The stream order is: tag, superclass state, cabinet, container, review flag, mode string,
    // then the content fields. readVersion7480210879766952250L reads in exactly this order.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    output.writeObject(this.cabinet);
    output.writeObject(this.containerReference);
    output.writeBoolean(this.reviewRequired);
    // The mode is written as its string value, and a null mode is written as null.
    output.writeObject(this.theExecutionMode == null ? null : this.theExecutionMode.getStringValue());
    // content data is only streamed outside of the persistence layer
    if (!(output instanceof PDSObjectOutput))
    {
      output.writeObject(this.contentVector);
      output.writeBoolean(this.hasContents);
      output.writeObject(this.httpVector);
      output.writeObject(this.operation);
    }
  }
  
  /**
   * This lets ChangeActivity2 call VersionableChangeItem's writer directly, skipping this class's
   * override.
   */
  protected void super_writeExternal_ChangeActivity2(ObjectOutput output)
    throws IOException
  {
    super.writeExternal(output);
  }
  
  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    long readSerialVersionUID = input.readLong();
    // The cast requires the runtime object to be a ChangeActivity2.
    readVersion((ChangeActivity2)this, input, readSerialVersionUID, false, false);
  }
  
  protected void super_readExternal_ChangeActivity2(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(input);
  }
  
  public void writeExternal(PersistentStoreIfc output)
    throws SQLException, DatastoreException
  {
    super.writeExternal(output);
    output.writeObject("cabinet", this.cabinet, CabinetReference.class, false);
    // The mode column below takes toString, whereas the stream form uses getStringValue.
    output.writeObject("containerReference", this.containerReference, WTContainerRef.class, true);
    output.setBoolean("reviewRequired", this.reviewRequired);
    output.setString("theExecutionMode", this.theExecutionMode == null ? null : this.theExecutionMode.toString());
  }
  
  public void readExternal(PersistentRetrieveIfc input)
    throws SQLException, DatastoreException
  {
    super.readExternal(input);
    this.cabinet = ((CabinetReference)input.readObject("cabinet", this.cabinet, CabinetReference.class, false));
    this.containerReference = ((WTContainerRef)input.readObject("containerReference", this.containerReference, WTContainerRef.class, true));
    this.reviewRequired = input.getBoolean("reviewRequired");
    String modeValue = input.getString("theExecutionMode");
    // A null column leaves the mode at its current value, which is the default on a new instance.
    // Otherwise a constrained-enum lookup for this class's property is tried first, with
    // toExecutionMode as the fallback.
    if (modeValue != null)
    {
      this.theExecutionMode = ((ExecutionMode)ClassInfo.getConstrainedEnum(getClass(), "theExecutionMode", modeValue));
      if (this.theExecutionMode == null) {
        this.theExecutionMode = ExecutionMode.toExecutionMode(modeValue);
      }
    }
  }
  
  boolean readVersion7480210879766952250L(ObjectInput input, long readSerialVersionUID, boolean superDone)
    throws IOException, ClassNotFoundException
  {
    // When superDone is true, the caller has already consumed the superclass state. Reading it
    // again would shift every later field.
    if (!superDone) {
      super.readExternal(input);
    }
    this.cabinet = ((CabinetReference)input.readObject());
    this.containerReference = ((WTContainerRef)input.readObject());
    this.reviewRequired = input.readBoolean();
    String modeValue = (String)input.readObject();
    try
    {
      // If EnumeratedTypeUtil rejects the string, toExecutionMode is tried instead.
      this.theExecutionMode = ((ExecutionMode)EnumeratedTypeUtil.toEnumeratedType(modeValue));
    }
    catch (WTInvalidParameterException e)
    {
      this.theExecutionMode = ExecutionMode.toExecutionMode(modeValue);
    }
    // This must match the writer's condition, or a PDS stream would be asked for content bytes
    // that were never written.
    if (!(input instanceof PDSObjectInput))
    {
      this.contentVector = ((Vector)input.readObject());
      this.hasContents = input.readBoolean();
      this.httpVector = ((Vector)input.readObject());
      this.operation = ((HttpContentOperation)input.readObject());
    }
    return true;
  }
  
  protected boolean readVersion(ChangeActivity2 thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
    throws IOException, ClassNotFoundException
  {
    boolean success = true;
    
    // The current tag is checked first. The next two tags are known older layouts whose readers
    // live on ChangeActivity2.
    if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
      return readVersion7480210879766952250L(input, readSerialVersionUID, superDone);
    }
    if (readSerialVersionUID == -404884282274587679L) {
      return ((ChangeActivity2)this).readVersion_404884282274587679L(input, readSerialVersionUID, superDone);
    }
    if (readSerialVersionUID == 198161546457721241L) {
      return ((ChangeActivity2)this).readVersion198161546457721241L(input, readSerialVersionUID, superDone);
    }
    
    // unknown stream version: try the old-version reader and ask for the blob to be rewritten
    success = readOldVersion(input, readSerialVersionUID, passThrough, superDone);
    if ((input instanceof PDSObjectInput))
    {
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return success;
  }
  
  /**
   * This exposes VersionableChangeItem's version dispatch, so a subclass can delegate past this
   * class's readVersion.
   */
  protected boolean super_readVersion_ChangeActivity2(_ChangeActivity2 thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
    throws IOException, ClassNotFoundException
  {
    return super.readVersion(thisObject, input, readSerialVersionUID, passThrough, superDone);
  }
  
  /**
   * An unrecognised tag such as 42 fails here, with both tags in the message.
   */
  boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
    throws IOException, ClassNotFoundException
  {
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
