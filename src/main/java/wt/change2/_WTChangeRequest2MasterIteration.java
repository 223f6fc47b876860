package wt.change2;

import java.io.InvalidClassException;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

/**
 * <P>
 * WTChangeRequest2MasterIteration is a persistent association between a
 * WTChangeRequest2 and its WTChangeRequest2Master. No additional persistent
 * attributes are involved in the association.
 */
public abstract class _WTChangeRequest2MasterIteration extends wt.fc.ForeignKeyLink implements
		java.io.Externalizable {

	/**
	 * Fixed at 1; compatibility is checked through the EXTERNALIZATION_VERSION_UID stamp instead.
	 */
	static final long serialVersionUID = 1;

	/**
	 * Resource bundle for this class.
	 */
	static final String RESOURCE = "wt.change2.change2Resource";

	/**
	 * Conceptual Class Name for this class.
	 */
	static final String CLASSNAME = WTChangeRequest2MasterIteration.class
			.getName();

	/**
	 * Role Names.
	 */
	public static final String MASTER_ROLE = "master";

	/**
	 * The iteration is held as role B of the link, as getIteration and setIteration show.
	 */
	public static final String ITERATION_ROLE = "iteration";

	/**
	 * Must match the name of readVersion2454203546147727912L. A stream with any other stamp
	 * reaches readOldVersion and fails.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	// --------------------------- Begin Accessor methods for one-valued roles
	// ---
	/**
	 * Returns the WTChangeRequest2 that belongs to this
	 * WTChangeRequest2MasterIteration.
	 * 
	 * @return a WTChangeRequest2 object.
	 * 
	 */
	public WTChangeRequest2 getIteration() {
		// Throws ClassCastException if role B holds anything other than a WTChangeRequest2.
		return (WTChangeRequest2) getRoleBObject();
	}

	/**
	 * Sets the WTChangeRequest2 that belongs to this
	 * WTChangeRequest2MasterIteration.
	 * 
	 * @param iteration
	 *                A WTChangeRequest2 object.
	 * 
	 * @exception WTPropertyVetoException
	 *                       Thrown if the change is vetoed.
	 */
	protected void setIteration(WTChangeRequest2 iteration)
			throws WTPropertyVetoException {
		// Any veto raised by setRoleBObject reaches the caller unchanged.
		setRoleBObject(iteration);
	}

	// --------------------------- End Accessor methods for one-valued roles
	// -----
	/**
	 * Gets the conceptual classname for this object.
	 * 
	 * @return A String representing the conceptual classname.
	 * 
	 * @see wt.introspection.ClassInfo
	 * @see wt.util.LocalizableMessage
	 * @see wt.introspection.ClassNameCenter
	 * @see wt.fc.Identified#getConceptualClassname
	 */
	public java.lang.String getConceptualClassname() {
		// Returns the concrete class name rather than this abstract base's name.
		return CLASSNAME;
	}

	/**
	 * Gets introspection information about this object.
	 * 
	 * @return A ClassInfo object.
	 * 
	 * @exception WTIntrospectionException
	 * 
	 * @see wt.introspection.ClassInfo
	 * @see wt.introspection.WTIntrospectionException
	 */
	public wt.introspection.ClassInfo getClassInfo()
			throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * @return the display name of the class type, or the short class name if
	 *         no introspection information is available.
	 */
	public String getType() {
		try {
			// If introspection fails, the text after the last '.' is used instead. For example,
			// "wt.change2.WTChangeRequest2MasterIteration" becomes
			// "WTChangeRequest2MasterIteration".
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			return wt.util.WTStringUtilities.tail(getConceptualClassname(),
					'.');
		}
	}

	// --------------------------- End Method section-----------------------------

	// --------------------------- Begin Externalizable section -------------------
	/**
	 * The writeExternal method is responsible for writing the state of the
	 * object for its particular class so that the corresponding readExternal
	 * method can restore it. Writes out all fields of this class and its
	 * superclasses to the provided stream.
	 * 
	 * @param stream
	 *                the java.io.ObjectOutput that provides the stream to which
	 *                the object should write itself.
	 * 
	 * @exception IOException
	 *                    Thrown if a problem occurs writing to the stream.
	 */

	public void writeExternal(java.io.ObjectOutput jdoOutput)
			throws java.io.IOException {
		// The link adds no fields of its own. The stream holds only this stamp followed by the
		// superclass state.
		jdoOutput.writeLong(EXTERNALIZATION_VERSION_UID);
		// always save the version stamp first
		super.writeExternal(jdoOutput);
	}

	protected void super_writeExternal_WTChangeRequest2MasterIteration(
			java.io.ObjectOutput jdoOutput) throws java.io.IOException {
		super.writeExternal(jdoOutput);
	}

	/**
	 * The readExternal method is responsible for reading from the stream and
	 * restoring the classes fields. It reads the version stamp and then the
	 * fields written for that version.
	 * 
	 * @param stream
	 *                the java.io.ObjectInput that provides the stream from
	 *                which the object should read itself.
	 * 
	 * @exception IOException
	 *                    Thrown if a problem occurs reading from the stream.
	 * @exception ClassNotFoundException
	 *                    The exception java.lang.ClassNotFoundException can be
	 *                    thrown if a class required by the stream cannot be
	 *                    found.
	 */
	public void readExternal(java.io.ObjectInput jdoInput)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		// Set the version stamp
		long jdoReadVersion = jdoInput.readLong();
		// This cast throws ClassCastException unless the object is a
		// WTChangeRequest2MasterIteration.
		WTChangeRequest2MasterIteration jdoVersionedObj = (WTChangeRequest2MasterIteration) this;
		readVersion(jdoVersionedObj, jdoInput, jdoReadVersion, false, false);
	}

	protected void super_readExternal_WTChangeRequest2MasterIteration(
			java.io.ObjectInput jdoInput) throws java.io.IOException,
			java.lang.ClassNotFoundException {
		super.readExternal(jdoInput);
	}

	/**
	 * Nothing of its own is stored, and no stamp is written on the datastore path.
	 */
	public void writeExternal(PersistentStoreIfc output)
			throws SQLException, DatastoreException {
		super.writeExternal(output);
	}

	public void readExternal(PersistentRetrieveIfc input)
			throws SQLException, DatastoreException {
		super.readExternal(input);
	}

	/**
	 * With forceReadThru true, nothing is read here, since this class has no fields after the
	 * superclass state.
	 */
	boolean readVersion2454203546147727912L(java.io.ObjectInput jdoInput,
			long jdoReadVersion, boolean forceReadThru)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		if (!forceReadThru)
			super.readExternal(jdoInput);
		return true;
	}

	protected boolean readVersion(
			WTChangeRequest2MasterIteration jdoVersionedObj,
			java.io.ObjectInput jdoInput, long jdoReadVersion,
			boolean skipSupers, boolean forceReadThru)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		if ((jdoReadVersion == EXTERNALIZATION_VERSION_UID))
			return readVersion2454203546147727912L(jdoInput, jdoReadVersion,
					forceReadThru);
		// readOldVersion here always throws, so the rewrite request is reached only through an
		// override.
		boolean superReadThru = readOldVersion(jdoInput, jdoReadVersion,
				skipSupers, forceReadThru);
		// If obsolete fields were read in, schedule object to be rewritten in
		// latest format
		if (jdoInput instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return superReadThru;
	}

	protected boolean super_readVersion_WTChangeRequest2MasterIteration(
			_WTChangeRequest2MasterIteration jdoVersionedObj,
			java.io.ObjectInput jdoInput, long jdoReadVersion,
			boolean skipSupers, boolean forceReadThru)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		return super.readVersion(jdoVersionedObj, jdoInput, jdoReadVersion,
				skipSupers, forceReadThru);
	}

	/**
	 * Override point for older stamps. By default any stamp other than the current one is
	 * rejected.
	 */
	boolean readOldVersion(java.io.ObjectInput jdoInput, long jdoReadVersion,
			boolean skipSupers, boolean forceReadThru)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		throw new InvalidClassException(
				CLASSNAME,
				"Local class not compatible: stream classdesc externalizationVersionUID="
						+ jdoReadVersion
						+ " local class externalizationVersionUID="
						+ EXTERNALIZATION_VERSION_UID);
	}

}
