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

/**
 * Type information for WTChangeRequest2. It has no persistent attributes of
 * its own.
 */

public abstract class _WTChangeRequest2TypeInfo implements wt.fc.ObjectMappable,
		java.io.Externalizable {

	/**
	 * Fixed at 1; compatibility is checked through the EXTERNALIZATION_VERSION_UID stamp.
	 */
	static final long serialVersionUID = 1;

	/**
	 * Resource bundle for this class.
	 */
	static final String RESOURCE = "wt.change2.change2Resource";

	/**
	 * Conceptual Class Name for this class.
	 */
	static final String CLASSNAME = WTChangeRequest2TypeInfo.class.getName();

	/**
	 * readVersion compares the stamp read from a stream with it. Any other stamp ends in
	 * InvalidClassException.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	/**
	 * Returns the conceptual classname of this object.
	 * 
	 * @return the conceptual classname.
	 * 
	 */
	public String toString() {
		// The class holds no state, so its name is the whole textual form.
		return getConceptualClassname();
	}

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

	// --------------------------- Begin Externalizable section -------------------
	/**
	 * The writeExternal method is responsible for writing the state of the
	 * object for its particular class so that the corresponding readExternal
	 * method can restore it. This class writes only its version stamp.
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
		// The stamp is the entire stream content. There is no superclass state to write, since
		// this class only implements interfaces.
		jdoOutput.writeLong(EXTERNALIZATION_VERSION_UID);
		// always save the version stamp first
	}

	/**
	 * The readExternal method is responsible for reading from the stream and
	 * restoring the classes fields. It reads the version stamp and checks it
	 * against the local version.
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
		// This cast throws ClassCastException unless the object is a WTChangeRequest2TypeInfo.
		WTChangeRequest2TypeInfo jdoVersionedObj = (WTChangeRequest2TypeInfo) this;
		readVersion(jdoVersionedObj, jdoInput, jdoReadVersion, false, false);
	}

	/**
	 * Left empty because there are no persistent attributes to store or read.
	 */
	public void writeExternal(PersistentStoreIfc output)
			throws SQLException, DatastoreException {
	}

	public void readExternal(PersistentRetrieveIfc input)
			throws SQLException, DatastoreException {
	}

	/**
	 * Nothing follows the stamp, so forceReadThru has no effect here.
	 */
	boolean readVersion957977401221134810L(java.io.ObjectInput jdoInput,
			long jdoReadVersion, boolean forceReadThru)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		return true;
	}

	protected boolean readVersion(
			WTChangeRequest2TypeInfo jdoVersionedObj,
			java.io.ObjectInput jdoInput, long jdoReadVersion,
			boolean skipSupers, boolean forceReadThru)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		if ((jdoReadVersion == EXTERNALIZATION_VERSION_UID))
			return readVersion957977401221134810L(jdoInput, jdoReadVersion,
					forceReadThru);
		// readOldVersion here always throws, so the rewrite request below is reached only if it is
		// overridden.
		boolean superReadThru = readOldVersion(jdoInput, jdoReadVersion,
				skipSupers, forceReadThru);
		// If obsolete fields were read in, schedule object to be rewritten in
		// latest format
		if (jdoInput instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return superReadThru;
	}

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
