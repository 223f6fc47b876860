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

public abstract class _HttpOperationItem extends ObjectToObjectLink implements Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.content.contentResource";
	static final String CLASSNAME = HttpOperationItem.class.getName();

	public static final String CONTENT_ITEM_ROLE = "theContentItem";
	public static final String HTTP_CONTENT_OPERATION_ROLE = "theHttpContentOperation";
	public static final String ITEM_STATUS = "itemStatus";

	HttpOperationStatus itemStatus;

	public ContentItem getContentItem() {
		return (ContentItem) getRoleAObject();
	}

	public void setContentItem(ContentItem contentItem) throws WTPropertyVetoException {
		setRoleAObject(contentItem);
	}

	public HttpContentOperation getHttpContentOperation() {
		return (HttpContentOperation) getRoleBObject();
	}

	public void setHttpContentOperation(HttpContentOperation operation) throws WTPropertyVetoException {
		setRoleBObject(operation);
	}

	public HttpOperationStatus getItemStatus() {
		return itemStatus;
	}

	public void setItemStatus(HttpOperationStatus itemStatus) {
		this.itemStatus = itemStatus;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 2846032716380196317L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(itemStatus);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((HttpOperationItem) this, input, version, false, false);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(ITEM_STATUS, itemStatus == null ? null : itemStatus.toString());
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		String status = input.getString(ITEM_STATUS);
		itemStatus = status == null ? null : HttpOperationStatus.toHttpOperationStatus(status);
	}

	boolean readVersion2846032716380196317L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
		if (!superDone)
			super.readExternal(input);
		itemStatus = (HttpOperationStatus) input.readObject();
		return true;
	}

	protected boolean readVersion(HttpOperationItem thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion2846032716380196317L(input, version, superDone);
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
