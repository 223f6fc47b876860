package wt.notify.templateProcessor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectToObjectLink;
import wt.org.WTUser;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _DigestNotification extends ObjectToObjectLink implements Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.notify.templateProcessor.templateProcessorResource";
	static final String CLASSNAME = DigestNotification.class.getName();

	public static final String RECIPIENT_ROLE = "Recipient";
	public static final String NOTIFICATION_ROLE = "Notification";

	public WTUser getRecipient() {
		return (WTUser) getRoleAObject();
	}

	public void setRecipient(WTUser recipient) throws WTPropertyVetoException {
		setRoleAObject(recipient);
	}

	public DigestNotificationData getNotification() {
		return (DigestNotificationData) getRoleBObject();
	}

	public void setNotification(DigestNotificationData notification) throws WTPropertyVetoException {
		setRoleBObject(notification);
	}

	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -2270143917326105529L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
	}
}
