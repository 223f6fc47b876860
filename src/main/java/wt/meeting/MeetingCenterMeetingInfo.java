package wt.meeting;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public class MeetingCenterMeetingInfo implements Serializable {

	static final long serialVersionUID = 1;

	private String objectID;
	private String name;
	private java.sql.Timestamp startTime;
	private long duration;
	private MeetingType meetingType;
	private MeetingStatus meetingStatus;
	private String meetingHost;
	private String containerOID;
	private String[] participants;
	private String[] subjectItems;
	private String agendaOID;
	private String textAgendaContent;
	private String minutesOID;
	private String textMinutesContent;

	public String getObjectID() {
		return objectID;
	}

	public void setObjectID(String objectID) throws WTPropertyVetoException {
		this.objectID = objectID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public java.sql.Timestamp getStartTime() {
		return startTime;
	}

	public void setStartTime(java.sql.Timestamp startTime) throws WTPropertyVetoException {
		this.startTime = startTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) throws WTPropertyVetoException {
		this.duration = duration;
	}

	public MeetingType getMeetingType() {
		return meetingType;
	}

	public void setMeetingType(MeetingType meetingType) throws WTPropertyVetoException {
		this.meetingType = meetingType;
	}

	public MeetingStatus getMeetingStatus() {
		return meetingStatus;
	}

	public void setMeetingStatus(MeetingStatus meetingStatus) throws WTPropertyVetoException {
		this.meetingStatus = meetingStatus;
	}

	public String getMeetingHost() {
		return meetingHost;
	}

	public void setMeetingHost(String meetingHost) throws WTPropertyVetoException {
		this.meetingHost = meetingHost;
	}

	public String getContainerOID() {
		return containerOID;
	}

	public void setContainerOID(String containerOID) throws WTPropertyVetoException {
		this.containerOID = containerOID;
	}

	public String[] getParticipants() {
		return participants;
	}

	public void setParticipants(String[] participants) throws WTPropertyVetoException {
		this.participants = participants;
	}

	public String[] getSubjectItems() {
		return subjectItems;
	}

	public void setSubjectItems(String[] subjectItems) throws WTPropertyVetoException {
		this.subjectItems = subjectItems;
	}

	public String getAgendaOID() {
		return agendaOID;
	}

	public void setAgendaOID(String agendaOID) throws WTPropertyVetoException {
		this.agendaOID = agendaOID;
	}

	public String getTextAgendaContent() {
		return textAgendaContent;
	}

	public void setTextAgendaContent(String textAgendaContent) throws WTPropertyVetoException {
		this.textAgendaContent = textAgendaContent;
	}

	public String getMinutesOID() {
		return minutesOID;
	}

	public void setMinutesOID(String minutesOID) throws WTPropertyVetoException {
		this.minutesOID = minutesOID;
	}

	public String getTextMinutesContent() {
		return textMinutesContent;
	}

	public void setTextMinutesContent(String textMinutesContent) throws WTPropertyVetoException {
		this.textMinutesContent = textMinutesContent;
	}
}
