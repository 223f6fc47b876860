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

public abstract class _AppDataToFvFractionLink extends ObjectToObjectLink implements Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.content.contentResource";
	static final String CLASSNAME = AppDataToFvFractionLink.class.getName();

	public static final String APPLICATION_DATA_ROLE = "applicationData";
	public static final String USES_ROLE = "uses";

	public ApplicationData getApplicationData() {
		return (ApplicationData) getRoleAObject();
	}

	public void setApplicationData(ApplicationData applicationData) throws WTPropertyVetoException {
		setRoleAObject(applicationData);
	}

	public FvFraction getUses() {
		return (FvFraction) getRoleBObject();
	}

	public void setUses(FvFraction fraction) throws WTPropertyVetoException {
		setRoleBObject(fraction);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 5409218713964417232L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((AppDataToFvFractionLink) this, input, version, false, false);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
	}

	boolean readVersion5409218713964417232L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
		if (!superDone)
			super.readExternal(input);
		return true;
	}

	protected boolean readVersion(AppDataToFvFractionLink thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion5409218713964417232L(input, version, superDone);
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
