package wt.meeting;

import wt.util.WTException;

public class MeetingCenterMeeting extends _MeetingCenterMeeting {

	static final long serialVersionUID = 1;

	public static MeetingCenterMeeting newMeetingCenterMeeting() throws WTException {
		MeetingCenterMeeting instance = new MeetingCenterMeeting();
		instance.initialize();
		return instance;
	}
}
