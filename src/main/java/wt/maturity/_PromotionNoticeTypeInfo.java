/*
 * Supplies the externalization and introspection behavior for PromotionNoticeTypeInfo, which
 * carries no fields of its own. Writing emits only a version long. readExternal reads that long
 * and passes it to readVersion, which sends the current value to an empty per-version reader and
 * any other value to readOldVersion, and that method throws InvalidClassException. The
 * PersistentStoreIfc and PersistentRetrieveIfc methods are empty, so nothing is stored in or
 * loaded from the datastore for this type.
 */
package wt.maturity;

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

public abstract class _PromotionNoticeTypeInfo implements ObjectMappable, Externalizable {
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.maturity.maturityResource";
	static final String CLASSNAME = PromotionNoticeTypeInfo.class.getName();
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	@Override
	public String toString() {
		return getConceptualClassname();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * The whole stream form is this one long, and readExternal must consume exactly it.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		// The cast needs the runtime object to be a PromotionNoticeTypeInfo or a subclass of it,
		// otherwise ClassCastException is thrown.
		readVersion((PromotionNoticeTypeInfo) this, input, version, false, false);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
	}

	boolean readVersion957977401221134810L(ObjectInput input, long version, boolean superHasRead) throws IOException, ClassNotFoundException {
		return true;
	}

	protected boolean readVersion(PromotionNoticeTypeInfo instance, ObjectInput input, long version, boolean superHasRead, boolean superDelegated) throws IOException, ClassNotFoundException {
		boolean okToReadFields = false;
		// A matching version has no fields after it, so the per-version reader only returns true.
		if (version == EXTERNALIZATION_VERSION_UID) {
			okToReadFields = readVersion957977401221134810L(input, version, superDelegated);
		} else {
			okToReadFields = readOldVersion(input, version, superHasRead, superDelegated);

			// This runs only if readOldVersion returns normally, which the version below does not.
			// An override that accepted the stream would request a rewrite of objects read through
			// a PDSObjectInput.
			if (input instanceof PDSObjectInput)
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}

		return okToReadFields;
	}

	boolean readOldVersion(ObjectInput input, long version, boolean superHasRead, boolean superDelegated) throws IOException, ClassNotFoundException {
		// For example, a stream holding version 5 gives "stream classdesc
		// externalizationVersionUID=5 local class externalizationVersionUID=957977401221134810".
		throw new InvalidClassException(CLASSNAME, new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(version).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
	}
}
