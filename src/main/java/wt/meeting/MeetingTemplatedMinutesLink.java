package wt.meeting;

import wt.util.WTException;

public class MeetingTemplatedMinutesLink extends _MeetingTemplatedMinutesLink {

	static final long serialVersionUID = 1;

	public static MeetingTemplatedMinutesLink newMeetingTemplatedMinutesLink(TemplatedMinutes templatedMinutes, Meeting meeting) throws WTException {
		MeetingTemplatedMinutesLink link = new MeetingTemplatedMinutesLink();
		link.initialize(templatedMinutes, meeting);
		return link;
	}
}
