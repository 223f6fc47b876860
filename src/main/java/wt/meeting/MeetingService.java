package wt.meeting;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wt.inf.container.WTContainer;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.projmgmt.admin.Project2;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.workflow.forum.Forum;

@RemoteInterface
public interface MeetingService {

	public MeetingCenterMeetingInfo createMeeting(MeetingCenterMeetingInfo meetingInfo) throws WTException, WTPropertyVetoException;

	public MeetingCenterMeetingInfo updateMeeting(MeetingCenterMeetingInfo updatedMeetingInfo) throws WTException;

	public Forum getMeetingForum(MeetingCenterMeetingInfo meetingInfo) throws WTException;

	public MeetingCenterMeetingInfo addSubjectObject(MeetingCenterMeetingInfo meetingInfo, String subjectItemRef) throws WTException;

	public MeetingCenterMeetingInfo removeSubjectObject(MeetingCenterMeetingInfo meetingInfo, String subjectItemRef) throws WTException;

	public void cancelMeeting(MeetingCenterMeetingInfo meetingInfo) throws WTException;

	public MeetingCenterMeetingInfo[] getMeetingList(WTPrincipal userRef) throws WTException;

	public MeetingCenterMeetingInfo[] getMeetingList(Project2 project) throws WTException;

	public Vector findProjectMeetings(Project2 project) throws WTException;

	public Vector findUserMeetings(WTUser user) throws WTException;

	public MeetingCenterMeetingInfo addParticipantsToMeeting(MeetingCenterMeetingInfo meetingInfo, String[] participantsToAdd) throws WTException;

	public MeetingCenterMeetingInfo removeParticipants(MeetingCenterMeetingInfo meetingInfo, String[] participantsToRemove) throws WTException;

	public MeetingCenterMeetingInfo addTextAgenda(MeetingCenterMeetingInfo meetingInfo, String agendaString) throws WTException;

	public MeetingCenterMeetingInfo addTextMinutes(MeetingCenterMeetingInfo meetingInfo, String minutesString) throws WTException;

	public String getPropertiesPageURL(String gluelibMethodName, Class returnType, Object argValue) throws WTException;

	public Meeting updateMeetingStatus(Meeting m, MeetingStatus mStatus) throws WTException;

	public void updateMeetingStatus(String s, MeetingStatus mStatus) throws WTException;

	public MeetingCenterMeeting updateMeetingCenterMeetingStatus(String s, MeetingStatus mStatus) throws WTException;

	public WTUser[] getParticipantUserList(Meeting meeting) throws WTException;

	public String getMeetingURL(MeetingCenterMeeting meetingCenterMeeting) throws WTException;

	public void updateMeetingKey(String s, String mKey) throws WTException;

	public String getMeetingKey(String s) throws WTException;

	public MeetingType getMeetingType(String s) throws WTException;

	public Vector findMeetings(WTContainer container) throws WTException;

	public boolean isParticipant(Meeting meeting, WTUser user) throws WTException;

	public void sendJCAMeetingNotifications(Meeting meeting, MeetingOperationType operationType) throws WTException;

	public MeetingCenterMeeting setMeetingCenterProperties(MeetingCenterMeeting meetingCenterMeeting) throws WTException;

	public Vector addMeetingScheduleQueueEntry(Meeting meeting, HttpServletRequest req,HttpServletResponse res) throws WTException;
}
