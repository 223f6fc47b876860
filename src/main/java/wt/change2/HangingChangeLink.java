package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionReference;

public class HangingChangeLink extends ObjectToObjectLink implements Federatable, Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = HangingChangeLink.class.getName();

	public static final String CHANGE_ACTIVITY_ROLE = "changeActivity";
	public static final String CHANGEABLE_ROLE = "changeable";
	public static final String ORIGINAL_LINK = "originalLink";
	public static final String INCORP_CHANGE = "incorpChange";
	public static final String LATEST = "latest";

	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	ObjectReference originalLink;
	VersionReference incorpChange;
	boolean latest = true;
	FederatableInfo federatableInfo;

	public static HangingChangeLink newHangingChangeLink(Changeable2 changeable, ChangeActivity2 changeActivity) throws WTException {
		HangingChangeLink instance = new HangingChangeLink();
		instance.initialize(changeActivity, changeable);
		return instance;
	}

	public ChangeActivity2 getChangeActivity() {
		return (ChangeActivity2) getRoleAObject();
	}

	public Changeable2 getChangeable() {
		return (Changeable2) getRoleBObject();
	}

	public ObjectReference getOriginalLink() {
		return originalLink;
	}

	public void setOriginalLink(ObjectReference originalLink) throws WTPropertyVetoException {
		this.originalLink = originalLink;
	}

	public VersionReference getIncorpChange() {
		return incorpChange;
	}

	public void setIncorpChange(VersionReference incorpChange) throws WTPropertyVetoException {
		this.incorpChange = incorpChange;
	}

	public boolean isLatest() {
		return latest;
	}

	public void setLatest(boolean latest) throws WTPropertyVetoException {
		this.latest = latest;
	}

	public FederatableInfo getFederatableInfo() {
		return federatableInfo;
	}

	public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
		this.federatableInfo = federatableInfo;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(originalLink);
		output.writeObject(incorpChange);
		output.writeBoolean(latest);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		originalLink = (ObjectReference) input.readObject();
		incorpChange = (VersionReference) input.readObject();
		latest = input.readBoolean();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(ORIGINAL_LINK, originalLink, ObjectReference.class, true);
		output.writeObject(INCORP_CHANGE, incorpChange, VersionReference.class, true);
		output.setBoolean(LATEST, latest);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		originalLink = (ObjectReference) input.readObject(ORIGINAL_LINK, originalLink, ObjectReference.class, true);
		incorpChange = (VersionReference) input.readObject(INCORP_CHANGE, incorpChange, VersionReference.class, true);
		latest = input.getBoolean(LATEST);
	}
}
