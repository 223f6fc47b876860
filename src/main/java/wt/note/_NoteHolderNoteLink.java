package wt.note;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.epm.EPMDocument;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectToObjectLink;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _NoteHolderNoteLink extends ObjectToObjectLink implements Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.note.noteResource";
	static final String CLASSNAME = NoteHolderNoteLink.class.getName();

	public static final String HOLDER_ROLE = "holder";
	public static final String NOTE_ROLE = "note";
	public static final String ORDER_INDEX = "orderIndex";
	public static final String USAGE_ID = "usageID";

	long orderIndex;
	String usageID;

	public NoteHolder getHolder() {
		return (NoteHolder) getRoleAObject();
	}

	public void setHolder(NoteHolder holder) throws WTPropertyVetoException {
		setRoleAObject(holder);
	}

	public EPMDocument getNote() {
		return (EPMDocument) getRoleBObject();
	}

	public void setNote(EPMDocument note) throws WTPropertyVetoException {
		setRoleBObject(note);
	}

	public long getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(long orderIndex) {
		this.orderIndex = orderIndex;
	}

	public String getUsageID() {
		return usageID;
	}

	public void setUsageID(String usageID) {
		this.usageID = usageID;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -4519360751248319713L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeLong(orderIndex);
		output.writeObject(usageID);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((NoteHolderNoteLink) this, input, version, false, false);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setLong(ORDER_INDEX, orderIndex);
		output.setString(USAGE_ID, usageID);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		orderIndex = input.getLong(ORDER_INDEX);
		usageID = input.getString(USAGE_ID);
	}

	boolean readVersion_4519360751248319713L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
		if (!superDone)
			super.readExternal(input);
		orderIndex = input.readLong();
		usageID = (String) input.readObject();
		return true;
	}

	protected boolean readVersion(NoteHolderNoteLink thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion_4519360751248319713L(input, version, superDone);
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
