package wt.meeting;

import wt.enterprise.RevisionControlled;
import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

public class MeetingSubjectLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = MeetingSubjectLink.class.getName();

	public static final String SUBJECT_OBJECTS_ROLE = "subjectObjects";
	public static final String MEETING_ROLE = "meeting";

	public static MeetingSubjectLink newMeetingSubjectLink(RevisionControlled subjectObjects, Meeting meeting) throws WTException {
		MeetingSubjectLink link = new MeetingSubjectLink();
		link.setRoleAObject(subjectObjects);
		link.setRoleBObject(meeting);
		return link;
	}

	public RevisionControlled getSubjectObjects() {
		return (RevisionControlled) getRoleAObject();
	}

	public Meeting getMeeting() {
		return (Meeting) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
