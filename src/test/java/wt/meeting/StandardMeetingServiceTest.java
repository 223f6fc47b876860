package wt.meeting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.notify.WTDistributionList;
import wt.org.WTUser;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTProperties;

/**
 * Starts the services of wt.services.properties in this JVM and keeps a meeting through the
 * meeting service: created with its host as participant, renamed and left without participants
 * by an update, given a text agenda; notifications are turned off (the administrator has no e-mail
 * address).
 */
public class StandardMeetingServiceTest {

	private static String notification;

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
		notification = WTProperties.getLocalProperties().getProperty(MeetingCenterProperties.MEETING_NOTIFICATION_PROP);
		WTProperties.getLocalProperties().setProperty(MeetingCenterProperties.MEETING_NOTIFICATION_PROP, "false");
	}

	@AfterClass
	public static void stopServices() throws Exception {
		if (notification == null)
			WTProperties.getLocalProperties().remove(MeetingCenterProperties.MEETING_NOTIFICATION_PROP);
		else
			WTProperties.getLocalProperties().setProperty(MeetingCenterProperties.MEETING_NOTIFICATION_PROP, notification);
		InProcessServer.stop();
	}

	@Test
	public void meetingKeepsItsParticipantsNameAndAgenda() throws Exception {
		MeetingService service = ServiceFactory.getService(MeetingService.class);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			WTUser admin = (WTUser) SessionHelper.manager.getPrincipal();
			ReferenceFactory rf = new ReferenceFactory();
			String adminRef = rf.getReferenceString(admin);
			String name = "review" + System.nanoTime();

			MeetingCenterMeetingInfo info = new MeetingCenterMeetingInfo();
			info.setName(name);
			info.setMeetingType(MeetingType.STANDARD);
			info.setMeetingHost(adminRef);
			info.setStartTime(new Timestamp(System.currentTimeMillis()));
			info.setDuration(30);
			info.setParticipants(new String[] { adminRef });
			info = service.createMeeting(info);
			Meeting meeting = (Meeting) rf.getReference(info.getObjectID()).getObject();
			try {
				assertEquals(MeetingStatus.SCHEDULED, meeting.getMeetingStatus());
				assertTrue(meeting instanceof TraditionalMeeting);
				assertTrue(service.isParticipant(meeting, admin));

				MeetingCenterMeetingInfo changed = meeting.toMeetingCenterMeetingInfo();
				assertArrayEquals(new String[] { adminRef }, changed.getParticipants());
				changed.setName(name + " moved");
				changed.setParticipants(new String[0]);
				changed = service.updateMeeting(changed);
				assertEquals(name + " moved", changed.getName());
				assertEquals(0, changed.getParticipants().length);
				assertFalse(service.isParticipant(meeting, admin));

				WTDistributionList attendees = new WTDistributionList();
				attendees.addUser(admin);
				String ics = StandardMeetingService.generateICalNotification(meeting, attendees, false).toString();
				assertTrue(ics, ics.contains("METHOD:CANCEL") && ics.contains("STATUS:CANCELLED") && ics.contains("SUMMARY:" + name));

				service.addTextAgenda(changed, "1. minutes of the last review");
				assertEquals("1. minutes of the last review", ((Meeting) PersistenceHelper.manager.refresh(meeting)).getTextAgenda().getAgenda());
			} finally {
				meeting = (Meeting) PersistenceHelper.manager.refresh(meeting);
				QueryResult links = PersistenceHelper.manager.navigate(meeting, MeetingParticipantLink.PARTICIPANTS_ROLE, MeetingParticipantLink.class, false);
				while (links.hasMoreElements())
					PersistenceHelper.manager.delete((MeetingParticipantLink) links.nextElement());
				if (meeting.getTextAgenda() != null)
					PersistenceHelper.manager.delete(meeting.getTextAgenda());
				PersistenceHelper.manager.delete(meeting);
			}
		}
	}

	@Test
	public void addedMinutesStayWithTheMeeting() throws Exception {
		MeetingService service = ServiceFactory.getService(MeetingService.class);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ReferenceFactory rf = new ReferenceFactory();
			String adminRef = rf.getReferenceString(SessionHelper.manager.getPrincipal());
			MeetingCenterMeetingInfo info = new MeetingCenterMeetingInfo();
			info.setName("minutes" + System.nanoTime());
			info.setMeetingType(MeetingType.STANDARD);
			info.setMeetingHost(adminRef);
			info.setStartTime(new Timestamp(System.currentTimeMillis()));
			info.setDuration(30);
			info.setParticipants(new String[0]);
			info = service.createMeeting(info);
			Meeting meeting = (Meeting) rf.getReference(info.getObjectID()).getObject();
			try {
				service.addTextMinutes(info, "1. agreed");
				assertEquals("1. agreed", ((Meeting) PersistenceHelper.manager.refresh(meeting)).getTextMinutes().getMinutes());
			} finally {
				meeting = (Meeting) PersistenceHelper.manager.refresh(meeting);
				if (meeting.getTextMinutes() != null)
					PersistenceHelper.manager.delete(meeting.getTextMinutes());
				PersistenceHelper.manager.delete(meeting);
			}
		}
	}
}
