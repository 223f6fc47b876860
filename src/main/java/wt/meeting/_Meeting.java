package wt.meeting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public abstract class _Meeting extends WTObject implements DomainAdministered, WTContained, Ownable, Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.meeting.meetingResource";
	static final String CLASSNAME = Meeting.class.getName();

	public static final String NAME = "name";
	public static final String HOST = "host";
	public static final String START_TIME = "startTime";
	public static final String DURATION = "duration";
	public static final String MEETING_STATUS = "meetingStatus";
	public static final String MEETING_TYPE = "meetingType";
	public static final String TEXT_AGENDA_REFERENCE = "textAgendaReference";
	public static final String MINUTES_REFERENCE = "minutesReference";

	String name;
	WTPrincipalReference host;
	Timestamp startTime;
	long duration;
	MeetingStatus meetingStatus;
	MeetingType meetingType;
	ObjectReference textAgendaReference;
	ObjectReference minutesReference;
	WTContainerRef containerReference;
	AdminDomainRef domainRef;
	boolean inheritedDomain;
	Ownership ownership;

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public WTPrincipalReference getHost() {
		return host;
	}

	public void setHost(WTPrincipalReference host) throws WTPropertyVetoException {
		this.host = host;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public void setStartTime(Timestamp startTime) throws WTPropertyVetoException {
		this.startTime = startTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) throws WTPropertyVetoException {
		this.duration = duration;
	}

	public MeetingStatus getMeetingStatus() {
		return meetingStatus;
	}

	public void setMeetingStatus(MeetingStatus meetingStatus) throws WTPropertyVetoException {
		this.meetingStatus = meetingStatus;
	}

	public MeetingType getMeetingType() {
		return meetingType;
	}

	public void setMeetingType(MeetingType meetingType) throws WTPropertyVetoException {
		this.meetingType = meetingType;
	}

	public ObjectReference getTextAgendaReference() {
		return textAgendaReference;
	}

	public void setTextAgendaReference(ObjectReference textAgendaReference) throws WTPropertyVetoException {
		this.textAgendaReference = textAgendaReference;
	}

	public ObjectReference getMinutesReference() {
		return minutesReference;
	}

	public void setMinutesReference(ObjectReference minutesReference) throws WTPropertyVetoException {
		this.minutesReference = minutesReference;
	}

	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
		this.containerReference = containerReference;
	}

	public WTContainer getContainer() {
		return containerReference != null ? (WTContainer) containerReference.getObject() : null;
	}

	public String getContainerName() {
		return containerReference != null ? containerReference.getName() : null;
	}

	public AdminDomainRef getDomainRef() {
		return domainRef;
	}

	public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException {
		this.domainRef = domainRef;
	}

	public boolean isInheritedDomain() {
		return inheritedDomain;
	}

	public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
		this.inheritedDomain = inheritedDomain;
	}

	public Ownership getOwnership() {
		return ownership;
	}

	public void setOwnership(Ownership ownership) {
		this.ownership = ownership;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 5183071634208412779L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(host);
		output.writeObject(startTime);
		output.writeLong(duration);
		output.writeObject(meetingStatus == null ? null : meetingStatus.toString());
		output.writeObject(meetingType == null ? null : meetingType.toString());
		output.writeObject(textAgendaReference);
		output.writeObject(minutesReference);
		output.writeObject(containerReference);
		output.writeObject(domainRef);
		output.writeBoolean(inheritedDomain);
		output.writeObject(ownership);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		name = (String) input.readObject();
		host = (WTPrincipalReference) input.readObject();
		startTime = (Timestamp) input.readObject();
		duration = input.readLong();
		try {
			meetingStatus = toStatus((String) input.readObject());
			meetingType = toType((String) input.readObject());
		} catch (WTInvalidParameterException e) {
			throw new InvalidClassException(CLASSNAME, e.getMessage());
		}
		textAgendaReference = (ObjectReference) input.readObject();
		minutesReference = (ObjectReference) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
		domainRef = (AdminDomainRef) input.readObject();
		inheritedDomain = input.readBoolean();
		ownership = (Ownership) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.writeObject(HOST, host, WTPrincipalReference.class, true);
		output.setTimestamp(START_TIME, startTime);
		output.setLong(DURATION, duration);
		output.setString(MEETING_STATUS, meetingStatus == null ? null : meetingStatus.toString());
		output.setString(MEETING_TYPE, meetingType == null ? null : meetingType.toString());
		output.writeObject(TEXT_AGENDA_REFERENCE, textAgendaReference, ObjectReference.class, true);
		output.writeObject(MINUTES_REFERENCE, minutesReference, ObjectReference.class, true);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		output.setBoolean(INHERITED_DOMAIN, inheritedDomain);
		output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		host = (WTPrincipalReference) input.readObject(HOST, host, WTPrincipalReference.class, true);
		startTime = input.getTimestamp(START_TIME);
		duration = input.getLong(DURATION);
		try {
			meetingStatus = toStatus(input.getString(MEETING_STATUS));
			meetingType = toType(input.getString(MEETING_TYPE));
		} catch (WTInvalidParameterException e) {
			throw new DatastoreException(e);
		}
		textAgendaReference = (ObjectReference) input.readObject(TEXT_AGENDA_REFERENCE, textAgendaReference, ObjectReference.class, true);
		minutesReference = (ObjectReference) input.readObject(MINUTES_REFERENCE, minutesReference, ObjectReference.class, true);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		inheritedDomain = input.getBoolean(INHERITED_DOMAIN);
		ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
	}

	private static MeetingStatus toStatus(String value) throws WTInvalidParameterException {
		return value == null ? null : MeetingStatus.toMeetingStatus(value);
	}

	private static MeetingType toType(String value) throws WTInvalidParameterException {
		return value == null ? null : MeetingType.toMeetingType(value);
	}
}
