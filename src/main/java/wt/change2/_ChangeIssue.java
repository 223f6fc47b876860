/*
 * Holds the stored attributes of a change issue (description, requester, several timestamps,
 * priority, category, recurring flag, container, foldering, content, type and attribute container)
 * and moves them between fields, Java object streams and named database columns. Each setter calls
 * a package-private validate hook before it assigns. Only description, requester, container
 * reference and type definition reference have real checks; the other hooks accept any value. On
 * streams, writeExternal writes a version tag, then the superclass state, then the fields in a
 * fixed order, and readExternal reads the tag and lets readVersion pick the matching reader, so
 * the write order and the read order must change together. The PersistentStoreIfc pair maps the
 * same fields to named columns instead, and both forms carry the two enumerated values as strings.
 */
package wt.change2;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.esi.Releasable;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.folder.CabinetReference;
import wt.folder.FolderingInfo;
import wt.folder.IteratedFoldered;
import wt.folder.SubFolderReference;
import wt.folder.history.Movable;
import wt.iba.value.AttributeContainer;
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
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.baseline.Baselineable;
import wt.workflow.forum.IteratedSubjectOfForum;
import wt.workflow.notebook.IteratedSubjectOfNotebook;

/**
 * Abstract base for ChangeIssue. readExternal casts this to ChangeIssue, so stream deserialization
 * works only on instances of ChangeIssue or its subclasses.
 */
public abstract class _ChangeIssue extends VersionableChangeItem
implements ChangeIssueIfc, WTContained, ElectronicallySignable, IteratedSubjectOfForum, IteratedSubjectOfNotebook, ContentHolder, Baselineable, IteratedFoldered, Movable, Typed, Releasable, Externalizable {
/**
 * The property name is the key for introspection lookups, for PropertyDisplayName in veto messages
 * and for the PropertyChangeEvent attached to each veto.
 */
public static final String DESCRIPTION = "description";
static final long serialVersionUID = 1;
static final String RESOURCE = "wt.change2.change2Resource";
/**
 * Resolves to ChangeIssue, not to this abstract class, so metadata lookups and
 * getConceptualClassname report the concrete class for every subclass.
 */
static final String CLASSNAME = ChangeIssue.class.getName();
String description;
/**
 * Static cache of the stored length limit, shared by all instances. Any value below 1 means it has
 * not been looked up yet, so the first validation fills it.
 */
static int DESCRIPTION_UPPER_LIMIT = -1;
public String getDescription() {
    return description;
}
public void setDescription(String newDescription) throws WTPropertyVetoException  {
    descriptionValidate(newDescription);
    description = newDescription;
}
/**
 * On first use this reads the "UpperLimit" value from introspection metadata, or uses 4000 if
 * introspection fails. It then vetoes strings that fail the stored-length check and also vetoes
 * the empty string. Null passes both checks.
 */
void descriptionValidate(String newDescription) throws WTPropertyVetoException {
 if (DESCRIPTION_UPPER_LIMIT < 1) {
  try {
   DESCRIPTION_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(DESCRIPTION).getValue("UpperLimit")).intValue();
  }
  catch (WTIntrospectionException e) {
   DESCRIPTION_UPPER_LIMIT = 4000;
  }
 }
 // The veto message reports the smaller of the configured limit and DB_MAX_SQL_STRING_SIZE /
 // DB_MAX_BYTES_PER_CHAR. For example, with a limit of 4000 and a quotient of 1333, the message
 // names 1333.
 if ((newDescription!=null) && (!PersistenceHelper.checkStoredLength(newDescription.toString(),DESCRIPTION_UPPER_LIMIT,true))){
  throw new WTPropertyVetoException("wt.introspection.introspectionResource",introspectionResource.UPPER_LIMIT,new Object[] {new PropertyDisplayName(CLASSNAME,DESCRIPTION),String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT,(PersistenceHelper.DB_MAX_SQL_STRING_SIZE /PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},new PropertyChangeEvent(this,DESCRIPTION,description,newDescription));
 }
 // An empty string fails with lower limit 1, so a caller that wants to clear the field must pass
 // null rather than "".
 if ((newDescription!=null) && (newDescription.toString().length() < 1)) {
  throw new WTPropertyVetoException("wt.introspection.introspectionResource",introspectionResource.LOWER_LIMIT,new Object[] {new PropertyDisplayName(CLASSNAME,DESCRIPTION),"1"},new PropertyChangeEvent(this,DESCRIPTION,description,newDescription));
 }
}


public static final String REQUESTER = "requester";
/**
 * Cached limit for requester, following the same lazy rule as DESCRIPTION_UPPER_LIMIT. The
 * fallback for requester is 70.
 */
static int REQUESTER_UPPER_LIMIT = -1;
String requester;
public String getRequester() {
    return requester;
}
public void setRequester(String newRequester) throws WTPropertyVetoException  {
    requesterValidate(newRequester);
    requester = newRequester;
}
/**
 * Same checks as descriptionValidate, using the requester limit: null is accepted, and overlong or
 * empty strings are vetoed.
 */
void requesterValidate(String newRequester) throws WTPropertyVetoException {
 if (REQUESTER_UPPER_LIMIT < 1) {
  try {
   REQUESTER_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(REQUESTER).getValue("UpperLimit")).intValue();
  }
  catch (WTIntrospectionException e) {
   REQUESTER_UPPER_LIMIT = 70;
  }
 }
 if ((newRequester!=null) && (!PersistenceHelper.checkStoredLength(newRequester.toString(),REQUESTER_UPPER_LIMIT,true))){
  throw new WTPropertyVetoException("wt.introspection.introspectionResource",introspectionResource.UPPER_LIMIT,new Object[] {new PropertyDisplayName(CLASSNAME,REQUESTER),String.valueOf(Math.min(REQUESTER_UPPER_LIMIT,(PersistenceHelper.DB_MAX_SQL_STRING_SIZE /PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))},new PropertyChangeEvent(this,REQUESTER,requester,newRequester));
 }
 if ((newRequester!=null) && (newRequester.toString().length() < 1)) {
  throw new WTPropertyVetoException("wt.introspection.introspectionResource",introspectionResource.LOWER_LIMIT,new Object[] {new PropertyDisplayName(CLASSNAME,REQUESTER),"1"},new PropertyChangeEvent(this,REQUESTER,requester,newRequester));
 }
}


public static final String CYCLE_TIME = "cycleTime";
Timestamp cycleTime;
public Timestamp getCycleTime() {
    return cycleTime;
}
public void setCycleTime(Timestamp newCycleTime) throws WTPropertyVetoException  {
    cycleTimeValidate(newCycleTime);
    cycleTime = newCycleTime;
}
/**
 * Empty hook: any timestamp, null included, is accepted. The same holds for the other empty
 * validate hooks below.
 */
void cycleTimeValidate(Timestamp newCycleTime) throws WTPropertyVetoException {
}


public static final String RESOLUTION_DATE = "resolutionDate";
Timestamp resolutionDate;
public Timestamp getResolutionDate() {
    return resolutionDate;
}
public void setResolutionDate(Timestamp newResolutionDate) throws WTPropertyVetoException  {
    resolutionDateValidate(newResolutionDate);
    resolutionDate = newResolutionDate;
}
void resolutionDateValidate(Timestamp newResolutionDate) throws WTPropertyVetoException {
}


/**
 * The constant holds the field name "theIssuePriority", not the getter name. That same name is the
 * column key used by the PersistentStoreIfc writer and reader.
 */
public static final String ISSUE_PRIORITY = "theIssuePriority";
IssuePriority theIssuePriority;
public IssuePriority getIssuePriority() {
    return theIssuePriority;
}
public void setIssuePriority(IssuePriority newIssuePriority) throws WTPropertyVetoException  {
    theIssuePriorityValidate(newIssuePriority);
    theIssuePriority = newIssuePriority;
}
void theIssuePriorityValidate(IssuePriority newIssuePriority) throws WTPropertyVetoException {
}


public static final String CATEGORY = "theCategory";
Category theCategory;
public Category getCategory() {
    return theCategory;
}
public void setCategory(Category newCategory) throws WTPropertyVetoException  {
    theCategoryValidate(newCategory);
    theCategory = newCategory;
}
void theCategoryValidate(Category newCategory) throws WTPropertyVetoException {
}


public static final String RECURRING = "recurring";
Boolean recurring;
public Boolean getRecurring() {
    return recurring;
}
public void setRecurring(Boolean newRecurring) throws WTPropertyVetoException  {
    recurringValidate(newRecurring);
    recurring = newRecurring;
}
void recurringValidate(Boolean newRecurring) throws WTPropertyVetoException {
}


public static final String OCCURRENCE_DATE = "occurrenceDate";
Timestamp occurrenceDate;
public Timestamp getOccurrenceDate() {
    return occurrenceDate;
}
public void setOccurrenceDate(Timestamp newOccurrenceDate) throws WTPropertyVetoException  {
    occurrenceDateValidate(newOccurrenceDate);
    occurrenceDate = newOccurrenceDate;
}
void occurrenceDateValidate(Timestamp newOccurrenceDate) throws WTPropertyVetoException {
}


/**
 * A null container reference raises NullPointerException inside the try, and the method turns it
 * into a null result.
 */
public String getContainerName() {
    try {
        return getContainerReference().getName();
    }
    catch (NullPointerException e) {
        return null;
    }
}

WTContainerRef containerReference;
public WTContainer getContainer() {
    // Returns null when there is no reference; otherwise it returns whatever the reference's
    // getObject yields, cast to WTContainer.
    return (containerReference != null) ? (WTContainer) containerReference.getObject() : null ;
}
public WTContainerRef getContainerReference() {
    return containerReference;
}
/**
 * Wraps the container in a new reference. Passing null produces a null reference, which
 * containerReferenceValidate vetoes, so this setter cannot clear the container.
 */
public void setContainer(WTContainer container) throws WTPropertyVetoException,WTException {
    setContainerReference((container == null) ? null : (WTContainerRef.newWTContainerRef(container)));
}
public void setContainerReference(WTContainerRef newContainerReference) throws WTPropertyVetoException {
    containerReferenceValidate(newContainerReference);
    containerReference = newContainerReference;
}
/**
 * The container reference is required. A null reference, or one whose referenced class is null, is
 * vetoed as missing, and one whose referenced class is not a WTContainer type is vetoed as the
 * wrong type.
 */
void containerReferenceValidate(WTContainerRef newContainerReference) throws WTPropertyVetoException {
 if (newContainerReference == null || newContainerReference.getReferencedClass() == null) {
  throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] {new PropertyDisplayName(CLASSNAME, "containerReference")}, new PropertyChangeEvent(this,"containerReference",containerReference,newContainerReference));
 } else if ((newContainerReference != null) && (newContainerReference.getReferencedClass() !=null) && ((!WTContainer.class.isAssignableFrom(newContainerReference.getReferencedClass())))) {
  throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[]{new PropertyDisplayName(CLASSNAME,"containerReference"),"WTContainerRef"},new PropertyChangeEvent(this,"containerReference",containerReference,newContainerReference));
 }
}

/**
 * The content fields from here through httpVector have no database column. They travel only on
 * object streams that are not PDSObjectOutput.
 */
Vector contentVector;
public Vector getContentVector() {
    return contentVector;
}
public void setContentVector(Vector newContentVector) throws WTPropertyVetoException  {
    contentVectorValidate(newContentVector);
    contentVector = newContentVector;
}
void contentVectorValidate(Vector newContentVector) throws WTPropertyVetoException {
}


boolean hasContents;
public boolean isHasContents() {
    return hasContents;
}
public void setHasContents(boolean newHasContents) throws WTPropertyVetoException  {
    hasContentsValidate(newHasContents);
    hasContents = newHasContents;
}
void hasContentsValidate(boolean newHasContents) throws WTPropertyVetoException {
}


HttpContentOperation operation;
public HttpContentOperation getOperation() {
    return operation;
}
public void setOperation(HttpContentOperation newOperation) throws WTPropertyVetoException  {
    operationValidate(newOperation);
    operation = newOperation;
}
void operationValidate(HttpContentOperation newOperation) throws WTPropertyVetoException {
}


Vector httpVector;
public Vector getHttpVector() {
    return httpVector;
}
public void setHttpVector(Vector newHttpVector) throws WTPropertyVetoException  {
    httpVectorValidate(newHttpVector);
    httpVector = newHttpVector;
}
void httpVectorValidate(Vector newHttpVector) throws WTPropertyVetoException {
}


FolderingInfo folderingInfo;
public FolderingInfo getFolderingInfo() {
    return folderingInfo;
}
/**
 * No validate hook here, so any value, null included, is stored without a veto.
 */
public void setFolderingInfo(FolderingInfo newFolderingInfo) {
    folderingInfo = newFolderingInfo;
}
/**
 * Chained lookup: a null foldering info or a null cabinet ends in a caught NullPointerException
 * and a null result. getCabinet and getParentFolder behave the same way.
 */
public String getCabinetName() {
    try {
        return getFolderingInfo().getCabinet().getName();
    }
    catch (NullPointerException e) {
        return null;
    }
}
public CabinetReference getCabinet() {
    try {
        return getFolderingInfo().getCabinet();
    }
    catch (NullPointerException e) {
        return null;
    }
}
public SubFolderReference getParentFolder() {
    try {
        return getFolderingInfo().getParentFolder();
    }
    catch (NullPointerException e) {
        return null;
    }
}

TypeDefinitionReference typeDefinitionReference;
public TypeDefinitionReference getTypeDefinitionReference() {
    return typeDefinitionReference;
}
public void setTypeDefinitionReference(TypeDefinitionReference newTypeDefinitionReference) throws WTPropertyVetoException  {
    typeDefinitionReferenceValidate(newTypeDefinitionReference);
    typeDefinitionReference = newTypeDefinitionReference;
}
/**
 * Null is the only value rejected here, and it is vetoed with the fcResource NULL_VALUE message.
 */
void typeDefinitionReferenceValidate(TypeDefinitionReference newTypeDefinitionReference) throws WTPropertyVetoException {
 if ((newTypeDefinitionReference == null)) {
  throw new WTPropertyVetoException("wt.fc.fcResource",fcResource.NULL_VALUE,new Object[] {new PropertyDisplayName(CLASSNAME,"typeDefinitionReference")},new PropertyChangeEvent(this,"typeDefinitionReference",typeDefinitionReference,newTypeDefinitionReference));
 }
}


/**
 * The attribute container has no column in the database writer and is carried only on non-PDS
 * object streams.
 */
AttributeContainer theAttributeContainer;
public AttributeContainer getAttributeContainer() {
    return theAttributeContainer;
}
public void setAttributeContainer(AttributeContainer newAttributeContainer) {
    theAttributeContainer = newAttributeContainer;
}

/**
 * Tag written at the head of every object stream. readVersion compares the incoming tag with it to
 * choose a reader.
 */
public static final long EXTERNALIZATION_VERSION_UID = -1876776255345054133L;

public String getConceptualClassname() {
    return CLASSNAME;
}
public ClassInfo getClassInfo() throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
}
/**
 * Uses the introspection display name. If introspection fails, it falls back to
 * WTStringUtilities.tail applied to the conceptual class name with '.' as the separator.
 */
public String getType()  {
    try {
        return getClassInfo().getDisplayName();
    }
    catch (WTIntrospectionException wte) {
        return WTStringUtilities.tail(getConceptualClassname(), '.');
    }
}
public void writeExternal( ObjectOutput output ) throws IOException
{
    // The tag must come first so that the reader can choose a field layout before it consumes
    // anything else.
    output.writeLong (  EXTERNALIZATION_VERSION_UID );
    super.writeExternal ( output );
    output.writeObject ( containerReference );
    output.writeObject ( cycleTime );
    output.writeObject ( description );
    output.writeObject ( folderingInfo );
    output.writeObject ( occurrenceDate );
    output.writeObject ( recurring );
    output.writeObject ( requester );
    output.writeObject ( resolutionDate );
    // Enumerated values are written as their string values, with null for an unset value. The
    // readers rebuild the enum from that string.
    output.writeObject ( theCategory == null ? null : theCategory.getStringValue() );
    output.writeObject ( theIssuePriority == null ? null : theIssuePriority.getStringValue() );
    output.writeObject ( typeDefinitionReference );
    // PDS outputs skip the content fields and the attribute container.
    // readVersion_1876776255345054133L skips the same five reads under the matching PDSObjectInput
    // test, so the two conditions must stay aligned.
    if ( !(output instanceof PDSObjectOutput)) {
        output.writeObject (  contentVector );
        output.writeBoolean (  hasContents );
        output.writeObject (  httpVector );
        output.writeObject (  operation );
        output.writeObject (  theAttributeContainer );
    }
}
/**
 * Lets a subclass that overrides writeExternal still call this class's superclass writer.
 */
protected void super_writeExternal_ChangeIssue( ObjectOutput output ) throws IOException
{
    super.writeExternal ( output );
}
public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException
{
    long serialVer___ = input.readLong();
    // Both flags are false, so readVersion passes passive false to the current-version reader, and
    // that reader then reads the superclass state itself.
    readVersion( (ChangeIssue)this,input, serialVer___, false, false );
}
protected void super_readExternal_ChangeIssue( ObjectInput input ) throws IOException, ClassNotFoundException
{
    super.readExternal ( input );
}
/**
 * Column form: the superclass columns come first, then one named column per field. Content fields
 * and the attribute container have no column here.
 */
public void writeExternal(PersistentStoreIfc output) throws SQLException, wt.pom.DatastoreException
{
    super.writeExternal(output);
    output.writeObject ( "containerReference", containerReference, WTContainerRef.class, true );
    output.setTimestamp ( "cycleTime", cycleTime );
    output.setString ( "description", description );
    output.writeObject ( "folderingInfo", folderingInfo, FolderingInfo.class, true );
    output.setTimestamp ( "occurrenceDate", occurrenceDate );
    output.setBooleanObject ( "recurring", recurring );
    output.setString ( "requester", requester );
    output.setTimestamp ( "resolutionDate", resolutionDate );
    // This writer stores the enum's toString, while the stream writer uses getStringValue. The
    // column reader passes the stored string to getConstrainedEnum first, and to toCategory if
    // that returns null.
    output.setString ( "theCategory", theCategory == null ? null : theCategory.toString() );
    output.setString ( "theIssuePriority", theIssuePriority == null ? null : theIssuePriority.toString() );
    output.writeObject ( "typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true );
}
public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException
{
    super.readExternal(input);
    containerReference = (WTContainerRef) input.readObject ( "containerReference", containerReference, WTContainerRef.class, true );
    cycleTime = (Timestamp) input.getTimestamp ( "cycleTime" );
    description = (String) input.getString ( "description" );
    folderingInfo = (FolderingInfo) input.readObject ( "folderingInfo", folderingInfo, FolderingInfo.class, true );
    occurrenceDate = (Timestamp) input.getTimestamp ( "occurrenceDate" );
    recurring = (Boolean) input.getBooleanObject ( "recurring" );
    requester = (String) input.getString ( "requester" );
    resolutionDate = (Timestamp) input.getTimestamp ( "resolutionDate" );
 
    // A null column leaves theCategory unchanged rather than resetting it. Otherwise the
    // constrained-enum lookup for the runtime class is tried first, and Category.toCategory is
    // used when that lookup returns null.
    String stringValueFor_theCategory = (String) input.getString ( "theCategory" );
    if ( stringValueFor_theCategory != null ) {
        theCategory = (Category) ClassInfo.getConstrainedEnum ( getClass(), "theCategory", stringValueFor_theCategory );
        if ( theCategory == null ) theCategory = Category.toCategory ( stringValueFor_theCategory );
    }
    // Same rule for priority: a null column keeps the current value, and
    // IssuePriority.toIssuePriority is used when the constrained lookup returns null.
    String stringValueFor_theIssuePriority = (String) input.getString ( "theIssuePriority" );
    if ( stringValueFor_theIssuePriority != null ) {
        theIssuePriority = (IssuePriority) ClassInfo.getConstrainedEnum ( getClass(), "theIssuePriority", stringValueFor_theIssuePriority );
        if ( theIssuePriority == null ) theIssuePriority = IssuePriority.toIssuePriority ( stringValueFor_theIssuePriority );
    }
    typeDefinitionReference = (TypeDefinitionReference) input.readObject ( "typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true );
}
/**
 * Reader for the current stream layout. When passive is true it skips the superclass read and
 * starts at the container reference. Both return paths yield true.
 */
boolean readVersion_1876776255345054133L(  ObjectInput input, long serialVer___, boolean passive___ ) throws IOException, ClassNotFoundException
{
    if ( !passive___ ) {
        super.readExternal ( input );
    }
    containerReference = (WTContainerRef) input.readObject ( );
    cycleTime = (Timestamp) input.readObject ( );
    description = (String) input.readObject ( );
    folderingInfo = (FolderingInfo) input.readObject ( );
    occurrenceDate = (Timestamp) input.readObject ( );
    recurring = (Boolean) input.readObject ( );
    requester = (String) input.readObject ( );
    resolutionDate = (Timestamp) input.readObject ( );
 
    // The reads must follow exactly the order in writeExternal(ObjectOutput): container, cycle
    // time, description, foldering, occurrence date, recurring, requester, resolution date,
    // category, priority, type reference.
    String stringValueFor_theCategory = (String) input.readObject ( );
    try {
        // The string is converted with EnumeratedTypeUtil first. If that throws
        // WTInvalidParameterException, Category.toCategory is used instead.
        theCategory = (Category) EnumeratedTypeUtil.toEnumeratedType ( stringValueFor_theCategory );
    }
    catch (WTInvalidParameterException wtivpe___) {
        theCategory = Category.toCategory ( stringValueFor_theCategory );
    }
    String stringValueFor_theIssuePriority = (String) input.readObject ( );
    try {
        theIssuePriority = (IssuePriority) EnumeratedTypeUtil.toEnumeratedType ( stringValueFor_theIssuePriority );
    }
    catch (WTInvalidParameterException wtivpe___) {
        theIssuePriority = IssuePriority.toIssuePriority ( stringValueFor_theIssuePriority );
    }
    typeDefinitionReference = (TypeDefinitionReference) input.readObject ( );
    // Mirrors the writer: the five non-PDS fields are read only when the input is not a
    // PDSObjectInput.
    if ( !(input instanceof PDSObjectInput)) {
        contentVector = (Vector) input.readObject (  );
        hasContents = input.readBoolean (  );
        httpVector = (Vector) input.readObject (  );
        operation = (HttpContentOperation) input.readObject (  );
        theAttributeContainer = (AttributeContainer) input.readObject (  );
        return true;
    }
    return true;
}
/**
 * Dispatches on the tag. The current tag uses this class's reader, two other tags use readers on
 * ChangeIssue, and any other tag goes to readOldVersion. The three matched branches return at
 * once, so only the fallback path reaches the rewrite request, and only if readOldVersion returns
 * instead of throwing as it does here.
 */
protected boolean readVersion( ChangeIssue thisObj___, ObjectInput input, long serialVersionUID, boolean passive___, boolean passivityOK___ ) throws IOException, ClassNotFoundException
{
    boolean wasEvolved___ = false;
    if ( serialVersionUID == EXTERNALIZATION_VERSION_UID ) {
        // passivityOK___ is passed as the reader's passive flag, so the caller's passive___ value
        // does not control the superclass read here.
        wasEvolved___ =readVersion_1876776255345054133L(input,serialVersionUID,passivityOK___);
        return wasEvolved___;
    } else if ( serialVersionUID == -7094230623235765122L ) {
        wasEvolved___ =((ChangeIssue) this).readVersion_7094230623235765122L(input,serialVersionUID,passivityOK___);
        return wasEvolved___;
    } else if ( serialVersionUID == 3065161632826701561L ) {
        wasEvolved___ =((ChangeIssue) this).readVersion3065161632826701561L(input,serialVersionUID,passivityOK___);
        return wasEvolved___;
    } else {
        wasEvolved___ =readOldVersion(input,serialVersionUID,passive___,passivityOK___);
    }
    if ( input instanceof PDSObjectInput ) {
        // The call to EvolvableHelper.requestRewriteOfEvolvedBlobbedObject is made only for
        // PDSObjectInput sources.
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return wasEvolved___;
}
/**
 * Gives subclasses access to the superclass readVersion even after they override readVersion
 * themselves.
 */
protected boolean super_readVersion_ChangeIssue(  _ChangeIssue thisObj___, ObjectInput input, long serialVersionUID, boolean passive___, boolean passivityOK___ ) throws IOException, ClassNotFoundException {
    return super.readVersion( thisObj___,input,serialVersionUID,passive___,passivityOK___);
}
boolean readOldVersion( ObjectInput input, long serialVersionUID, boolean passive___, boolean passivityOK___ ) throws IOException, ClassNotFoundException {
    // Every unmatched tag ends here with InvalidClassException. The message names both the
    // stream's tag and EXTERNALIZATION_VERSION_UID.
    throw new InvalidClassException(  CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + serialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
}
}
