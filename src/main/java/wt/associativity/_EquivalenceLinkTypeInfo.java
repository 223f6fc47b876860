/*
 * Gives EquivalenceLinkTypeInfo its class name, introspection lookup and serialization, and the
 * serialized form holds nothing but a version number. writeExternal writes that number, and
 * readExternal reads it back and sends it to readVersion, which accepts only the current value.
 */
package wt.associativity;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _EquivalenceLinkTypeInfo implements ObjectMappable, Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.associativity.associativityResource";
	/**
	 * Used by toString, getConceptualClassname and the InvalidClassException message, so all three
	 * report the EquivalenceLinkTypeInfo name even when called on this abstract base.
	 */
	static final String CLASSNAME = EquivalenceLinkTypeInfo.class.getName();

	public String toString() {
		return getConceptualClassname();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);

	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((EquivalenceLinkTypeInfo)this,input,version,false,false);
	}

	/**
	 * The datastore form writes and reads no columns, so only the stream form carries the version
	 * number.
	 */
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {

	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {


	}

	/**
	 * Reads nothing further because the stream holds only the version, and it always reports
	 * success.
	 */
	boolean readVersion957977401221134810L(ObjectInput input, long version, boolean passThruRead) throws IOException, ClassNotFoundException {

		return true;
	}

	protected boolean readVersion(EquivalenceLinkTypeInfo thisClass, ObjectInput input, long version, boolean consumed, boolean passThruRead) throws IOException, ClassNotFoundException {
		boolean result = false;
		// A stream that starts with 957977401221134810 is accepted; any other leading long goes to
		// readOldVersion.
		if (version == EXTERNALIZATION_VERSION_UID) {
			result = readVersion957977401221134810L(input, version, passThruRead);
		}
		else {
			result = readOldVersion(input, version, consumed, passThruRead);
			// The rewrite request is reached only if readOldVersion returns, and the version here
			// always throws.
			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}

		return result;
	}

	boolean readOldVersion(ObjectInput input, long version, boolean consumed, boolean passThruRead) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible:" +
													" stream classdesc externalizationVersionUID=" + version +
													" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}


}
