/*
 * Foreign-key link that joins a TemplatedMinutes in role A to a Meeting in role B. It adds typed
 * accessors over the parent's role slots and versioned externalization on top of ForeignKeyLink.
 * Writing puts this class's version long before the parent's data. Reading takes the long and
 * routes it through readVersion: the current value reads the parent data unless it has already
 * been consumed, and any other value reaches readOldVersion, which throws. Datastore reads and
 * writes go straight to the parent, and the super_ methods give subclasses access to the parent's
 * behavior.
 */
package wt.meeting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _MeetingTemplatedMinutesLink extends ForeignKeyLink implements Externalizable {
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.meeting.meetingResource";
	static final String CLASSNAME = MeetingTemplatedMinutesLink.class.getName();
	public static final String TEMPLATED_MINUTES_ROLE = "theTemplatedMinutes";
	public static final String MEETING_ROLE = "theMeeting";
	public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

	/**
	 * The role-A object is cast, so anything other than a TemplatedMinutes stored there makes this
	 * throw ClassCastException.
	 */
	public TemplatedMinutes getTemplatedMinutes() {
		return (TemplatedMinutes) getRoleAObject();
	}

	public void setTemplatedMinutes(TemplatedMinutes templatedMinutes) throws WTPropertyVetoException {
		setRoleAObject(templatedMinutes);
	}

	/**
	 * The role-B object is cast to Meeting, with the same ClassCastException risk if another type
	 * is stored there.
	 */
	public Meeting getMeeting() {
		return (Meeting) getRoleBObject();
	}

	public void setMeeting(Meeting meeting) throws WTPropertyVetoException {
		setRoleBObject(meeting);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * The introspected display name is preferred. If introspection fails, the exception is
	 * swallowed and the result is WTStringUtilities.tail applied to the conceptual class name with
	 * '.'.
	 */
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException wti) {
		}
		return WTStringUtilities.tail(getConceptualClassname(), '.');
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		// The version must come before the parent's data, because readExternal reads the long
		// first and then lets the parent read the rest.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	/**
	 * This writes only the parent's data with no version long, for subclasses that write their own
	 * header first.
	 */
	protected void super_writeExternal_MeetingTemplatedMinutesLink(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((MeetingTemplatedMinutesLink) this, input, version, false, false);
	}

	protected void super_readExternal_MeetingTemplatedMinutesLink(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
	}

	boolean readVersion2454203546147727912L(ObjectInput input, long version, boolean superHasRead) throws IOException, ClassNotFoundException {
		// superHasRead here carries readVersion's superDelegated flag; when it is true the
		// parent's data has already been read, so it is not read again.
		if (!superHasRead)
			super.readExternal(input);
		return true;
	}

	protected boolean readVersion(MeetingTemplatedMinutesLink instance, ObjectInput input, long version, boolean superHasRead, boolean superDelegated) throws IOException, ClassNotFoundException {
		boolean okToReadFields = false;
		if (version == EXTERNALIZATION_VERSION_UID) {
			okToReadFields = readVersion2454203546147727912L(input, version, superDelegated);
		} else {
			okToReadFields = readOldVersion(input, version, superHasRead, superDelegated);

			// This runs only if readOldVersion returns normally. It then requests a rewrite of
			// evolved objects that came from a PDSObjectInput.
			if (input instanceof PDSObjectInput)
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}

		return okToReadFields;
	}

	/**
	 * Lets subclasses reach ForeignKeyLink's version reader directly, without going through this
	 * class's readVersion.
	 */
	protected boolean super_readVersion_MeetingTemplatedMinutesLink(_MeetingTemplatedMinutesLink instance, ObjectInput input, long version, boolean superHasRead, boolean superDelegated) throws IOException, ClassNotFoundException {
		return super.readVersion(instance, input, version, superHasRead, superDelegated);
	}

	boolean readOldVersion(ObjectInput input, long version, boolean superHasRead, boolean superDelegated) throws IOException, ClassNotFoundException {
		// Any version other than 2454203546147727912 ends here, with both values named in the
		// InvalidClassException message.
		throw new InvalidClassException(CLASSNAME, new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(version).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
	}
}
