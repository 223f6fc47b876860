/*
 * Links a change investigation master to one of its iterations through the inherited
 * ForeignKeyLink. The iteration is held as the role B object, and the class adds no fields of its
 * own. Its externalized stream is a version id followed by the ForeignKeyLink data; readExternal
 * checks that id before letting ForeignKeyLink read the rest. The PersistentStoreIfc pair passes
 * straight through to the superclass, so every stored column comes from ForeignKeyLink.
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
import wt.util.WTStringUtilities;

/** 
 * The link table between the WTChangeInvestigationMaster object and the Iteration of a ChangeInvestigation.
 **/
@SuppressWarnings("serial")
public abstract class _WTChangeInvestigationMasterIteration extends wt.fc.ForeignKeyLink implements Externalizable{
	// --------------------------------------------------------------------------
	//    Constants
	// --------------------------------------------------------------------------
	static final long serialVersionUID = 1;
	static final String RESOURCE 						= "wt.change2.change2Resource";
	static final String CLASSNAME 					= WTChangeInvestigationMasterIteration.class.getName();
	public static final java.lang.String MASTER_ROLE = "master";
	public static final java.lang.String ITERATION_ROLE = "iteration";


	// --------------------------------------------------------------------------
	//    Role Methods
	// --------------------------------------------------------------------------
	public wt.change2.WTChangeInvestigation getIteration() {
		// Casts the role B object, so a link whose role B is not a WTChangeInvestigation throws
		// ClassCastException here.
		return ((wt.change2.WTChangeInvestigation) getRoleBObject());
	}


	protected void setIteration(wt.change2.WTChangeInvestigation iteration) throws wt.util.WTPropertyVetoException {
		// Protected, so only subclasses and code in the same package can replace the iteration
		// end. Any veto comes from setRoleBObject.
		setRoleBObject(iteration);
	}


	
	
	// --------------------------------------------------------------------------
	//    Type Information Methods
	// --------------------------------------------------------------------------
	public String getConceptualClassname() {
		return CLASSNAME;
	}


	public ClassInfo getClassInfo () throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}


	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			// If introspection fails, falls back to the tail of the class name, so a label is
			// always returned.
			return WTStringUtilities.tail(getConceptualClassname(),'.');
		}
	}


	// --------------------------------------------------------------------------
	//    Serialization Methods
	// --------------------------------------------------------------------------
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;


	public void writeExternal(ObjectOutput out) throws IOException {
		// The stream holds only this id and the ForeignKeyLink data, which is exactly what
		// readVersion2454203546147727912L expects after the id.
		out.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(out);
	}
	/**
	 * Lets subclasses write only the ForeignKeyLink data, without this class's version id.
	 */
	protected void super_writeExternal_WTChangeInvestigationMasterIteration(ObjectOutput out) throws IOException {
		super.writeExternal(out);
	}


	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		long readSerialVersionUID = in.readLong();
		// The cast requires the object to be a WTChangeInvestigationMasterIteration. The false
		// flags make the superclass data be read too.
		readVersion((WTChangeInvestigationMasterIteration) this, in, readSerialVersionUID, false, false);
	}
	protected void super_readExternal_WTChangeInvestigationMasterIteration(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
	}

	public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException,
			DatastoreException {
		// Writes no columns of its own; the link's persisted state is entirely the superclass's.
		super.writeExternal(output);

	}


	public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException,
			DatastoreException {
		super.readExternal(input);

	}


	boolean readVersion2454203546147727912L(ObjectInput in, long arg_readSerialVersionUID, boolean arg_skipSuper)
			throws IOException, ClassNotFoundException {
		// This class writes nothing after the superclass data, so with arg_skipSuper set nothing
		// past the id is read.
		if (!arg_skipSuper) super.readExternal(in);	//super == ForeignKeyLink
		return true;
	}

	protected boolean readVersion(WTChangeInvestigationMasterIteration _this, ObjectInput in, long readSerialVersionUID, boolean skip_anecentor_versions, boolean arg_skipSuper)
			throws IOException, ClassNotFoundException {

		boolean rewriteRequested;

		// An exact id match returns at once. Any other id goes to readOldVersion, which throws
		// InvalidClassException in this class.
		if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID)
			return readVersion2454203546147727912L(in, readSerialVersionUID, arg_skipSuper);
		else {  // Unknown version
			rewriteRequested = readOldVersion(in, readSerialVersionUID, skip_anecentor_versions, arg_skipSuper);

		}

		// Execution gets here only if an override of readOldVersion returns normally; the blob
		// rewrite is then requested for PDSObjectInput streams.
		if (in instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return rewriteRequested;
	}


        protected boolean super_readVersion_WTChangeInvestigationMasterIteration(_WTChangeInvestigationMasterIteration _this, ObjectInput in, 
                long readSerialVersionUID, boolean skip_anecentor_versions, boolean arg_skipSuper)
                        throws IOException, ClassNotFoundException {
                // Gives subclasses access to ForeignKeyLink's version dispatch.
                return super.readVersion(_this, in, readSerialVersionUID, skip_anecentor_versions, arg_skipSuper);
        }

	boolean readOldVersion(ObjectInput in, long readSerialVersionUID, boolean skip_anecentor_versions, boolean arg_skipSuper)
			throws IOException, ClassNotFoundException {
		// Both ids appear in the message, so the format mismatch can be traced from it.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID="
			+ readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}


}
