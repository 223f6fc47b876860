package wt.content;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectToObjectLink;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _StreamedToFvFractionLink extends ObjectToObjectLink implements Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.content.contentResource";
	static final String CLASSNAME = StreamedToFvFractionLink.class.getName();

	public static final String STREAMED_ROLE = "streamed";
	public static final String CONTAINS_ROLE = "contains";

	public Streamed getStreamed() {
		return (Streamed) getRoleAObject();
	}

	public void setStreamed(Streamed streamed) throws WTPropertyVetoException {
		setRoleAObject(streamed);
	}

	public FvFraction getContains() {
		return (FvFraction) getRoleBObject();
	}

	public void setContains(FvFraction fraction) throws WTPropertyVetoException {
		setRoleBObject(fraction);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -6172349043628715871L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((StreamedToFvFractionLink) this, input, version, false, false);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
	}

	boolean readVersion_6172349043628715871L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
		if (!superDone)
			super.readExternal(input);
		return true;
	}

	protected boolean readVersion(StreamedToFvFractionLink thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion_6172349043628715871L(input, version, superDone);
		boolean success = readOldVersion(input, version, passThrough, superDone);
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return success;
	}

	boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
				+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
