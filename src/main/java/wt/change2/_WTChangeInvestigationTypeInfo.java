/*
 * Represents a change investigation's type information as an object with no state of its own;
 * toString and the introspection lookup both use the class name of WTChangeInvestigationTypeInfo.
 * Its externalized form is only the version id, which readExternal reads and checks. The
 * PersistentStoreIfc pair writes and reads nothing.
 */
package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/** 
 * Persistent type information for a change investigation.
 **/
@SuppressWarnings("serial")
public abstract class _WTChangeInvestigationTypeInfo implements wt.fc.ObjectMappable, Externalizable {

 	// --------------------------------------------------------------------------
	//    Constants
	// --------------------------------------------------------------------------
	static final long serialVersionUID = 1;
	static final String RESOURCE 						= "wt.change2.change2Resource";
	static final String CLASSNAME 					= WTChangeInvestigationTypeInfo.class.getName();


	// --------------------------------------------------------------------------
	//    Type Information Methods
	// --------------------------------------------------------------------------

	public String toString() { return getConceptualClassname(); }
	public String getConceptualClassname() {
		return CLASSNAME;
	}


	public ClassInfo getClassInfo () throws WTIntrospectionException {
		// The lookup uses the subclass name held in CLASSNAME.
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}


	// --------------------------------------------------------------------------
	//    Serialization Methods
	// --------------------------------------------------------------------------

	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;


	public void writeExternal(ObjectOutput out) throws IOException {
		// This one long is the whole stream; nothing follows it.
		out.writeLong(EXTERNALIZATION_VERSION_UID);
	}


	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		long readSerialVersionUID = in.readLong();
		// The cast requires the object to be a WTChangeInvestigationTypeInfo. The whole read
		// consumes exactly one long when the id matches.
		readVersion((WTChangeInvestigationTypeInfo) this, in, readSerialVersionUID, false, false);
	}


	/**
	 * Writes no columns, and the matching readExternal reads none, so a persisted instance keeps
	 * only what its constructor sets.
	 */
	public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException,
			DatastoreException {

	}


	public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException,
			DatastoreException {

	}


	boolean readVersion957977401221134810L(ObjectInput in, long arg_readSerialVersionUID, boolean arg_skipSuper)
			throws IOException, ClassNotFoundException {
		// Nothing follows the id, so there is nothing to read. arg_skipSuper has no effect,
		// because the class extends Object and has no superclass data.
		return true;
	}

	protected boolean readVersion(WTChangeInvestigationTypeInfo _this, ObjectInput in, long readSerialVersionUID, boolean skip_anecentor_versions, boolean arg_skipSuper)
			throws IOException, ClassNotFoundException {

		boolean rewriteRequested;

		// Any id other than EXTERNALIZATION_VERSION_UID ends in InvalidClassException through
		// readOldVersion.
		if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID)
			return readVersion957977401221134810L(in, readSerialVersionUID, arg_skipSuper);
		else {  // Unknown version
			rewriteRequested = readOldVersion(in, readSerialVersionUID, skip_anecentor_versions, arg_skipSuper);

		}

		// Execution gets here only when an override of readOldVersion returns normally.
		if (in instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return rewriteRequested;
	}


        boolean readOldVersion(ObjectInput in, long readSerialVersionUID, boolean skip_anecentor_versions, boolean arg_skipSuper)
			throws IOException, ClassNotFoundException {
		// Reports the stream id next to the local one.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID="
			+ readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}


}
