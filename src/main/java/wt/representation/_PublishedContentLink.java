package wt.representation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.content.ContentHolder;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectToObjectLink;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _PublishedContentLink extends ObjectToObjectLink implements Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = PublishedContentLink.class.getName();

	public static final String PUBLISHED_CONTENT_HOLDER_ROLE = "publishedContentHolder";
	public static final String REPRESENTABLE_ROLE = "representable";
	public static final String REPRESENTATION_NAME = "representationName";
	public static final String PCL_ID = "pclID";

	String representationName;
	String pclID;

	public String getRepresentationName() {
		return representationName;
	}

	public void setRepresentationName(String representationName) throws WTPropertyVetoException {
		this.representationName = representationName;
	}

	public String getPclID() {
		return pclID;
	}

	public void setPclID(String pclID) throws WTPropertyVetoException {
		this.pclID = pclID;
	}

	public ContentHolder getPublishedContentHolder() {
		return (ContentHolder) getRoleAObject();
	}

	public void setPublishedContentHolder(ContentHolder holder) throws WTPropertyVetoException {
		setRoleAObject(holder);
	}

	public Representable getRepresentable() {
		return (Representable) getRoleBObject();
	}

	public void setRepresentable(Representable representable) throws WTPropertyVetoException {
		setRoleBObject(representable);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 2361750487215046316L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(representationName);
		output.writeObject(pclID);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((PublishedContentLink) this, input, version, false, false);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(REPRESENTATION_NAME, representationName);
		output.setString(PCL_ID, pclID);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		representationName = input.getString(REPRESENTATION_NAME);
		pclID = input.getString(PCL_ID);
	}

	boolean readVersion2361750487215046316L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
		if (!superDone)
			super.readExternal(input);
		representationName = (String) input.readObject();
		pclID = (String) input.readObject();
		return true;
	}

	protected boolean readVersion(PublishedContentLink thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion2361750487215046316L(input, version, superDone);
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
