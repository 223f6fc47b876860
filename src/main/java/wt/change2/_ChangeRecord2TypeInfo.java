package wt.change2;

import java.io.Externalizable;
import java.io.InvalidClassException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;

/**
 * Has no superclass and no fields, so its externalized form is the version stamp alone and its
 * store methods do nothing.
 */
public abstract class _ChangeRecord2TypeInfo implements ObjectMappable, Externalizable {
	static final long	    serialVersionUID	                 = 1L;

	static final String	    RESOURCE	                         = "wt.change2.change2Resource";

	static final String	    CLASSNAME	                         = ChangeRecord2TypeInfo.class.getName();

	/**
	 * Returns the concrete class name, for example wt.change2.ChangeRecord2TypeInfo.
	 */
	public String toString() {
		return this.getConceptualClassname();
	}

	/**
	 * Gets the concrete classname of this object, which may differ from the classname of the class in which the method is invoked
	 */
	public String getConceptualClassname() {
		return _ChangeRecord2TypeInfo.CLASSNAME;
	}

	/**
	 * Gets the introspection information of the conceptual class of this object.
	 */
	public ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
		return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Version stamp written ahead of the externalized contents of this object.
	 */
	public static final long	EXTERNALIZATION_VERSION_UID	         = 957977401221134810L;

	/**
	 * Writes the externalization version of this object to the stream specified.
	 */
	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		// Writes exactly one long, which readExternal consumes before dispatching.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	/**
	 * Reads the contents of this object from the stream specified, dispatching on
	 * the stored externalization version.
	 */
	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
		long readEvolutionVersion = input.readLong();
		readVersion((ChangeRecord2TypeInfo) this, input, readEvolutionVersion, false, false);
	}
	/**
	 * Writes the persistent fields of this object to the store specified.
	 */
	public void writeExternal(wt.pds.PersistentStoreIfc store) throws java.sql.SQLException, wt.pom.DatastoreException {
		// No persistent fields to write
	}

	/**
	 * Reads the persistent fields of this object from the store specified.
	 */
	public void readExternal(wt.pds.PersistentRetrieveIfc retrieve) throws java.sql.SQLException, wt.pom.DatastoreException {
		// No persistent fields to read
	}

	/**
	 * passedTurbo has no effect here, since there are no superclass contents to skip.
	 */
	boolean readVersion957977401221134810L(java.io.ObjectInput input, long readEvolutionVersion, boolean passedTurbo) throws java.io.IOException, java.lang.ClassNotFoundException {
		// No fields follow the version stamp
		return true;
	}

	/**
	 * Reads the body of {@link #readExternal(java.io.ObjectInput) readExternal} for the
	 * given version. Other versions are handed to readOldVersion and, when read from a
	 * PDS stream, a rewrite of the evolved blobbed object is requested.
	 */
	protected boolean readVersion(ChangeRecord2TypeInfo changerecord2typeinfo, java.io.ObjectInput input, long readEvolutionVersion, boolean passedTurbo, boolean partial) throws java.io.IOException, java.lang.ClassNotFoundException {
		boolean pdmLinkExternalizable = true;
		// Compares against the constant, which holds the same value as the method name suffix.
		if (readEvolutionVersion == EXTERNALIZATION_VERSION_UID) {
			return readVersion957977401221134810L(input, readEvolutionVersion, passedTurbo);
		}
		// The readOldVersion in this class throws, so the rewrite request below is not reached for
		// an unknown stamp.
		pdmLinkExternalizable = readOldVersion(input, readEvolutionVersion, passedTurbo, partial);
		if (input instanceof wt.pds.PDSObjectInput) {
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return pdmLinkExternalizable;
	}







	// No older versions are known, so any other version is rejected.
	boolean readOldVersion(java.io.ObjectInput input, long readEvolutionVersion, boolean passedTurbo, boolean partial) throws java.io.IOException, java.lang.ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readEvolutionVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
