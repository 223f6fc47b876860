package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
* A relationship between ChangeOrder2Master and ChangeOrder2.
**/
public abstract class _ChangeOrder2MasterIteration extends ForeignKeyLink implements Externalizable {
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.change2.change2Resource";
	static final String CLASSNAME = ChangeOrder2MasterIteration.class.getName();

	/**
	* Name of the master role.
	**/
	public static final String MASTER_ROLE="master";

	/**
	* Name of the iteration role.
	**/
	public static final String ITERATION_ROLE="iteration";

   /**
    * Gets the value of the iteration attribute.
    * @see #setIteration
    * @return wt.change2.ChangeOrder2
    **/
	public ChangeOrder2 getIteration() {
		// The iteration is role B of the link. If role B holds something other than a
		// ChangeOrder2, this cast throws ClassCastException.
		return  (ChangeOrder2) getRoleBObject();
	}

   /**
    * Sets the value of the iteration attribute.
    * @see #getIteration
    * @param _newValue the new value for the iteration attribute
    * @throws WTPropertyVetoException if the set would violate a constraint on this attribute.
    **/
	protected void setIteration(ChangeOrder2 _newValue) throws WTPropertyVetoException {
		// This is protected, so only subclasses and classes in the package can set the iteration
		// side of the link.
		setRoleBObject(_newValue);
	}

   /**
    * Gets the value of the conceptualClassname attribute.  The name of the concrete class that this link represents.
    * @return the value of the conceptualClassname attribute
    **/
	public String getConceptualClassname() {
		return CLASSNAME;
	}

   /**
    * Gets the Class information for this object
    *         (Convenience method that avoids having to lookup the ClassInfo by String)
    * @return (ClassInfo) the value of the classInfo attribute
    **/
	public ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

   /**
    * Gets the value of the type attribute.  Convenience method to get the display name of the type or class.
    * @return the value of the type attribute
    **/
	public String getType() {
		try {
			return (getClassInfo()).getDisplayName();
		} catch (wt.introspection.WTIntrospectionException wte) {
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

/**
    * Writes this object's state, preceded by the externalization version.
    * @param output output stream to write this object's state to.
    * @exception java.io.IOException I/O related exception occurred.
 **/
	public void writeExternal(ObjectOutput output) throws IOException {
		// The class adds no fields, so its stream form is the version id followed by the
		// superclass state.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	/**
	 * Gives subclasses a way to reach the superclass writer directly, skipping the version id.
	 */
	protected void super_writeExternal_ChangeOrder2MasterIteration(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

/**
    * Reads this object's state according to the stored externalization version.
    * @param input input stream to read this object's state from.
    * @exception java.io.IOException I/O related exception occurred.
    * @exception java.lang.ClassNotFoundException Object class definition not found.
 **/
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long objectVersion = input.readLong();
		readVersion((ChangeOrder2MasterIteration) this, input, objectVersion, false, false);
	
	}

	protected void super_readExternal_ChangeOrder2MasterIteration(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal( PersistentStoreIfc output ) throws SQLException, DatastoreException
	{
		// The class has no columns of its own, so the datastore form is the superclass form
		// unchanged.
		super.writeExternal( output );
	}

	public void readExternal( PersistentRetrieveIfc input ) throws SQLException, DatastoreException
	{
		super.readExternal( input );
	}

	boolean readVersion2454203546147727912L(ObjectInput input, long objectVersion, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
		// When superAlreadyRead is true nothing more is read, since this class has no state of its
		// own.
		if ( ! superAlreadyRead) { super.readExternal(input); }
		return true;
	}

	protected boolean readVersion(ChangeOrder2MasterIteration self, ObjectInput input, long objectVersion, boolean rewriteIfOld, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
		final int cls_classVarsPerPartitionVers1 = 1;
		// Only the current id can be read. Any other id reaches readOldVersion, which always
		// throws InvalidClassException.
		if ( objectVersion == EXTERNALIZATION_VERSION_UID )
		return readVersion2454203546147727912L(input, objectVersion, superAlreadyRead);
		boolean end1 = readOldVersion(input, objectVersion, rewriteIfOld, superAlreadyRead);
		// This runs only if readOldVersion returns normally, and it requests a rewrite of an older
		// blob read through PDSObjectInput.
		if ( input instanceof PDSObjectInput ) { 
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return  end1;
	}

	protected boolean super_readVersion_ChangeOrder2MasterIteration(_ChangeOrder2MasterIteration self, ObjectInput input, long objectVersion, boolean rewriteIfOld, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
		return super.readVersion(self, input, objectVersion, rewriteIfOld, superAlreadyRead);
	}

	boolean readOldVersion(ObjectInput input, long objectVersion, boolean rewriteIfOld, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
		throw new InvalidClassException( CLASSNAME,
		("Local class not compatible: stream classdesc externalizationVersionUID=" + objectVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID));
	}
}
