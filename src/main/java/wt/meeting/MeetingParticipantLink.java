package wt.meeting;

import wt.fc.ObjectToObjectLink;
import wt.org.WTPrincipal;
import wt.util.WTException;

public class MeetingParticipantLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = MeetingParticipantLink.class.getName();

	public static final String PARTICIPANTS_ROLE = "participants";
	public static final String MEETING_ROLE = "meeting";

	public static MeetingParticipantLink newMeetingParticipantLink(WTPrincipal participants, Meeting meeting) throws WTException {
		MeetingParticipantLink link = new MeetingParticipantLink();
		link.setRoleAObject(participants);
		link.setRoleBObject(meeting);
		return link;
	}

	public WTPrincipal getParticipants() {
		return (WTPrincipal) getRoleAObject();
	}

	public void setParticipants(WTPrincipal participants) throws WTException {
		setRoleAObject(participants);
	}

	public Meeting getMeeting() {
		return (Meeting) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
