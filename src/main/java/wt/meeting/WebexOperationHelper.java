package wt.meeting;

import wt.fc.ObjectReference;
import wt.services.ServiceFactory;
import wt.util.WTException;

public class WebexOperationHelper {

	public static void setMeetingComplete(ObjectReference meetingReference) throws WTException {
		Meeting meeting = (Meeting) meetingReference.getObject();
		if (meeting != null && MeetingStatus.IN_PROGRESS.equals(meeting.getMeetingStatus())) {
			ServiceFactory.getService(MeetingService.class).updateMeetingStatus(meeting, MeetingStatus.COMPLETED);
		}
	}
}
