/*
 * Holds the persisted state of a change notice iteration: a description, cycle and resolution
 * timestamps, a required complexity value, a required type definition reference, an attribute
 * container and cached type info. Number and name are not stored here but read from and written to
 * the master returned by getMaster. Setters that have a validate method run it before assigning,
 * so a veto exception leaves the field unchanged. State is saved in two ways. One is a stream,
 * prefixed with a version long that readVersion uses to pick a reader. The other is a PDS store
 * addressed by property identifiers. Both call the superclass first.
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

import wt.access.IdentityAccessControlled;
import wt.esi.Releasable;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.iba.value.AttributeContainer;
import wt.inf.container.WTContained;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _WTChangeOrder2 extends ChangeOrder2 implements Typed, Releasable, WTContained, IdentityAccessControlled, WTChangeOrder2TypeInterface, Externalizable {

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.change2.change2Resource";
	static final String CLASSNAME = WTChangeOrder2.class.getName() ;

	/** Property Identifier for the "Description" property of this class. */
	public static final String DESCRIPTION = "description";
	/** Computed upper limit on the length of the "description" property of this class. */
	static int DESCRIPTION_UPPER_LIMIT = -1;
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) throws WTPropertyVetoException {
		descriptionValidate(description);
		this.description = description;
	}
	/**
	 * The limit is looked up lazily. While the static value is below 1, the introspected
	 * "UpperLimit" of the description property is fetched and cached, and 4000 is used if
	 * introspection fails. A null description passes every check. A non-null one is vetoed if its
	 * stored length exceeds the limit or if it is empty.
	 */
	void descriptionValidate(String description) throws WTPropertyVetoException {
		if (DESCRIPTION_UPPER_LIMIT<1) {
			try {
				DESCRIPTION_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(DESCRIPTION).getValue("UpperLimit")).intValue();
			} catch (WTIntrospectionException e) {
				DESCRIPTION_UPPER_LIMIT = 4000;
			}
		}
		// The veto message reports the smaller of the property limit and DB_MAX_SQL_STRING_SIZE
		// divided by DB_MAX_BYTES_PER_CHAR. For example, with a limit of 4000 and a quotient of
		// 1000, the message shows 1000.
		if (description != null && !PersistenceHelper.checkStoredLength(description.toString(), DESCRIPTION_UPPER_LIMIT, true)){
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT,  new Object[] {new PropertyDisplayName(CLASSNAME, DESCRIPTION), String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT,PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR))} , new PropertyChangeEvent(this, DESCRIPTION, this.description, description) );
		}
		// An empty string fails the lower limit of 1, so a stored description is either null or at
		// least one character long.
		if (description != null && (description.toString()).length() < 1){
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.LOWER_LIMIT,  new Object[] {new PropertyDisplayName(CLASSNAME, DESCRIPTION), "1"} , new PropertyChangeEvent(this, DESCRIPTION, this.description, description) );
		}
	}
	/**
	 * The description of the prospective change.
	 **/
	String description;

	/** Property Identifier for the "Cycle Time" property of this class. */
	public static final String CYCLE_TIME = "cycleTime";
	public Timestamp getCycleTime() {
		return cycleTime;
	}

	public void setCycleTime(Timestamp cycleTime) throws WTPropertyVetoException {
		cycleTimeValidate(cycleTime);
		this.cycleTime = cycleTime;
	}
	/**
	 * No checks are made, so any timestamp, including null, is accepted.
	 */
	void cycleTimeValidate(Timestamp cycleTime) throws WTPropertyVetoException {
	}
	Timestamp cycleTime;

	/** Property Identifier for the "Resolution Date" property of this class. */
	public static final String RESOLUTION_DATE = "resolutionDate";
	public Timestamp getResolutionDate() {
		return resolutionDate;
	}

	public void setResolutionDate(Timestamp resolutionDate) throws WTPropertyVetoException {
		resolutionDateValidate(resolutionDate);
		this.resolutionDate = resolutionDate;
	}
	/**
	 * As with cycle time, any value, including null, is accepted.
	 */
	void resolutionDateValidate(Timestamp resolutionDate) throws WTPropertyVetoException {
	}
	Timestamp resolutionDate;

	/** Property Identifier for the "Change Notice Complexity" property of this class. */
	public static final String CHANGE_NOTICE_COMPLEXITY = "theChangeNoticeComplexity";
	public ChangeNoticeComplexity getChangeNoticeComplexity() {
		return theChangeNoticeComplexity;
	}

	public void setChangeNoticeComplexity(ChangeNoticeComplexity theChangeNoticeComplexity) throws WTPropertyVetoException {
		theChangeNoticeComplexityValidate(theChangeNoticeComplexity);
		this.theChangeNoticeComplexity = theChangeNoticeComplexity;
	}
	/**
	 * Null is the only rejected value; the veto event carries both the current and the proposed
	 * complexity.
	 */
	void theChangeNoticeComplexityValidate(ChangeNoticeComplexity theChangeNoticeComplexity) throws WTPropertyVetoException {
		if (theChangeNoticeComplexity == null){
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,  new Object[] {new PropertyDisplayName(CLASSNAME, CHANGE_NOTICE_COMPLEXITY)} , new PropertyChangeEvent(this, CHANGE_NOTICE_COMPLEXITY, this.theChangeNoticeComplexity, theChangeNoticeComplexity) );
		}
	}
	/**
	 * Complexity of the change notice; must not be null.
	 **/
	ChangeNoticeComplexity theChangeNoticeComplexity;

	/**
	 * The number of this change notice, held by its master.
	 **/
	public String getNumber() {
		// Any NullPointerException raised in this call, such as when getMaster returns null,
		// becomes a null result instead of propagating.
		try {
			return ((WTChangeOrder2Master)getMaster()).getNumber();
		} catch(NullPointerException nullPointerException) {
    	    return null;
    	}
	}

	/** @see #getNumber */
	public void setNumber(String value) throws WTPropertyVetoException {
		((WTChangeOrder2Master)getMaster()).setNumber(value);
	}

	/**
	 * The general name of this change notice. This name does not change when the
	 * change notice is iterated.
	 **/
	public String getName() {
		// Same null handling as getNumber: a missing master yields null rather than an exception.
		try {
			return ((WTChangeOrder2Master)getMaster()).getName();
		} catch(NullPointerException nullPointerException) {
    	    return null;
    	}
	}

	/** @see #getName */
	public void setName(String value) throws WTPropertyVetoException {
		((WTChangeOrder2Master)getMaster()).setName(value);
	}

	/**
	 * Information about the object's type.
	 **/
	public TypeDefinitionReference getTypeDefinitionReference() {
		return typeDefinitionReference;
	}

	public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
		typeDefinitionReferenceValidate(typeDefinitionReference);
		this.typeDefinitionReference = typeDefinitionReference;
	}
	void typeDefinitionReferenceValidate(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
		// The property name is spelled out literally here because the class declares no identifier
		// constant for it.
		if (typeDefinitionReference == null){
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,  new Object[] {new PropertyDisplayName(CLASSNAME, "typeDefinitionReference")} , new PropertyChangeEvent(this, "typeDefinitionReference", this.typeDefinitionReference, typeDefinitionReference) );
		}
	}
	TypeDefinitionReference typeDefinitionReference;

	/**
	 * Container of attribute values for this persistent object.
	 **/
	public AttributeContainer getAttributeContainer() {
		return theAttributeContainer;
	}

	/**
	 * This setter performs no validation, so null is accepted.
	 */
	public void setAttributeContainer(AttributeContainer theAttributeContainer) {
		this.theAttributeContainer = theAttributeContainer;
	}
	AttributeContainer theAttributeContainer;

	/**
	 * Caching of type-specific info.
	 **/
	public WTChangeOrder2TypeInfo getTypeInfoWTChangeOrder2() {
		return typeInfoWTChangeOrder2;
	}

	public void setTypeInfoWTChangeOrder2(WTChangeOrder2TypeInfo typeInfoWTChangeOrder2) {
		this.typeInfoWTChangeOrder2 = typeInfoWTChangeOrder2;
	}
	/**
	 * The field starts with a fresh instance, so the getter returns non-null until a setter or a
	 * read replaces it.
	 */
	WTChangeOrder2TypeInfo typeInfoWTChangeOrder2 = new WTChangeOrder2TypeInfo();

	/**
	 * This tag is written first by the stream writer, and readVersion compares it against the tag
	 * read back.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -2164569230847344760L;


	public _WTChangeOrder2 () {
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * If introspection fails, the result falls back to WTStringUtilities.tail of the conceptual
	 * class name on '.'.
	 */
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
    	    return WTStringUtilities.tail(getConceptualClassname(),'.');
    	}
	}

	/**
	 * The stream order is: version long, superclass data, cycleTime, description, resolutionDate,
	 * the complexity as a string, the type reference, the type info, and then the container for
	 * non-PDS streams only. readVersion_2164569230847344760L reads the fields in exactly this
	 * order.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		 output.writeLong( EXTERNALIZATION_VERSION_UID );
		 super.writeExternal(output);
		 // Write out data members of this class.
		 output.writeObject(cycleTime);
		 output.writeObject(description);
		 output.writeObject(resolutionDate);
		 // The complexity is written as its string value, or null, and the reader rebuilds the
		 // enum from that string.
		 output.writeObject(theChangeNoticeComplexity == null ? null : theChangeNoticeComplexity.getStringValue() );
		 output.writeObject(typeDefinitionReference);
		 output.writeObject(typeInfoWTChangeOrder2);
		 // PDS outputs skip the container, and the reader applies the same instanceof test, so
		 // both sides stay aligned.
		 if (!(output instanceof PDSObjectOutput)) {
		    // Outside PDS serialization the attribute container is written explicitly.
		     output.writeObject(theAttributeContainer);
		 }
	}
	/**
	 * Lets callers run only the superclass writer, without this class's version long and fields.
	 */
	protected void super_writeExternal_WTChangeOrder2(ObjectOutput output ) throws IOException {
		super.writeExternal(output);
	}
	/**
	 * Both over-read flags are false, so the chosen version reader also reads the superclass part.
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		readVersion((WTChangeOrder2)this, input, readSerialVersionUID,false, false);
	}
	protected void super_readExternal_WTChangeOrder2(ObjectInput input ) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	/**
	 * Each column is keyed by its property identifier. The complexity is stored through toString.
	 * The attribute container and the version tag are not written here.
	 */
	public void writeExternal( PersistentStoreIfc store )
	   throws SQLException, DatastoreException
	{
		super.writeExternal( store );
		 // Write out data members of this class.
		 store.setTimestamp(CYCLE_TIME, cycleTime);
		store.setString(DESCRIPTION, description);
		 store.setTimestamp(RESOLUTION_DATE, resolutionDate);
		store.setString(CHANGE_NOTICE_COMPLEXITY, theChangeNoticeComplexity == null ? null : theChangeNoticeComplexity.toString());
		 store.writeObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
		 store.writeObject("typeInfoWTChangeOrder2", typeInfoWTChangeOrder2, WTChangeOrder2TypeInfo.class, true);
	}

	public void readExternal( PersistentRetrieveIfc store )
	   throws SQLException, DatastoreException
	{
		super.readExternal( store );
		 // Read in data members of this class.
		 cycleTime = store.getTimestamp(CYCLE_TIME);
		 description = store.getString(DESCRIPTION);
		 resolutionDate = store.getTimestamp(RESOLUTION_DATE);
		 // When the column is null, the complexity field keeps whatever value it already held.
		 String tmp_theChangeNoticeComplexity = store.getString(CHANGE_NOTICE_COMPLEXITY);
		if (tmp_theChangeNoticeComplexity != null) {
			// The constrained enum registered for this class's property is tried first. If it
			// yields null, toChangeNoticeComplexity is applied to the raw string.
			theChangeNoticeComplexity = (ChangeNoticeComplexity) ClassInfo.getConstrainedEnum(this.getClass(), CHANGE_NOTICE_COMPLEXITY, tmp_theChangeNoticeComplexity);
			if (theChangeNoticeComplexity == null) {
				theChangeNoticeComplexity = ChangeNoticeComplexity.toChangeNoticeComplexity(tmp_theChangeNoticeComplexity);
			}
		}
		 typeDefinitionReference = (TypeDefinitionReference) store.readObject("typeDefinitionReference", typeDefinitionReference, TypeDefinitionReference.class, true);
		 typeInfoWTChangeOrder2 = (WTChangeOrder2TypeInfo) store.readObject("typeInfoWTChangeOrder2", typeInfoWTChangeOrder2, WTChangeOrder2TypeInfo.class, true);
	}
	/**
	 * When overRead is true, the superclass part is taken as already consumed and is not read
	 * again. The method returns true once every field has been read.
	 */
	boolean readVersion_2164569230847344760L(ObjectInput input, long readSerialVersionUID, boolean overRead) throws IOException, ClassNotFoundException {
		// read the superclass version
		if(!overRead)
			super.readExternal(input);
		cycleTime = (Timestamp)input.readObject();
		description = (String)input.readObject();
		resolutionDate = (Timestamp)input.readObject();
		String tmp_changeNoticeComplexity =
			(String)input.readObject();
		try {
			// The string is resolved through EnumeratedTypeUtil first. If it throws
			// WTInvalidParameterException, toChangeNoticeComplexity parses the same string
			// instead.
			theChangeNoticeComplexity = (ChangeNoticeComplexity)EnumeratedTypeUtil.toEnumeratedType(tmp_changeNoticeComplexity);
		} catch(WTInvalidParameterException wrongType) {
			theChangeNoticeComplexity = ChangeNoticeComplexity.toChangeNoticeComplexity(tmp_changeNoticeComplexity);
		}
		typeDefinitionReference = (TypeDefinitionReference)input.readObject();
		typeInfoWTChangeOrder2 = (WTChangeOrder2TypeInfo)input.readObject();
		if (!(input instanceof PDSObjectInput)) {
		    // Outside PDS serialization the attribute container is read explicitly.
		    theAttributeContainer = (AttributeContainer) input.readObject();
		}
		return true;
	}

	/**
	 * Three version tags are recognised. The current one is read here and the other two by readers
	 * on WTChangeOrder2, with overReadSuper passed as their overRead flag. Any other tag goes to
	 * readOldVersion. If that returns, a PDS input also asks EvolvableHelper to rewrite the stored
	 * object.
	 */
	protected boolean readVersion(WTChangeOrder2 thisObject, ObjectInput input, long readSerialVersionUID, boolean overRead, boolean overReadSuper) throws IOException, ClassNotFoundException {
		int readcount=1;
		// switch on the readSerialVersionUID
		// call the corresponding read method for that version
		if (readSerialVersionUID ==  EXTERNALIZATION_VERSION_UID ) {
			return this.readVersion_2164569230847344760L(input, readSerialVersionUID, overReadSuper);
	   	}
		if (readSerialVersionUID ==  4065653265209886236L ) {
			return ((WTChangeOrder2)this).readVersion4065653265209886236L(input, readSerialVersionUID, overReadSuper);
	   	}
		if (readSerialVersionUID ==  3379713975629216131L ) {
			return ((WTChangeOrder2)this).readVersion3379713975629216131L(input, readSerialVersionUID, overReadSuper);
	   	}
		boolean success = readOldVersion(input, readSerialVersionUID, overRead, overReadSuper);
		if (input instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return success;
	}
	/**
	 * Runs the superclass version dispatch on the given object and returns its success flag.
	 */
	protected boolean super_readVersion_WTChangeOrder2(_WTChangeOrder2 thisObject, ObjectInput input, long readSerialVersionUID, boolean overRead, boolean overReadSuper) throws IOException, ClassNotFoundException {
		return super.readVersion(thisObject, input, readSerialVersionUID, overRead, overReadSuper );
	}
	/**
	 * Always throws, and the message names both the stream tag and the local tag. For example,
	 * reading a tag of 7 reports 7 against EXTERNALIZATION_VERSION_UID.
	 */
	boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean overRead, boolean overReadSuper) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
