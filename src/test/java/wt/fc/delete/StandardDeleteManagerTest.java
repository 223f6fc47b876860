package wt.fc.delete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.meeting.Meeting;
import wt.meeting.MeetingCenterMeetingInfo;
import wt.meeting.MeetingCenterProperties;
import wt.meeting.MeetingService;
import wt.meeting.MeetingType;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTProperties;

/**
 * Starts the services of wt.services.properties in this JVM; the meeting service cancels a meeting by marking it for
 * delete through the delete manager, which hides it from queries until the manager restores it.
 */
public class StandardDeleteManagerTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static QuerySpec byId(Meeting meeting) throws Exception {
		QuerySpec spec = new QuerySpec(Meeting.class);
		spec.appendWhere(new SearchCondition(Meeting.class, "thePersistInfo.theObjectIdentifier.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(meeting).getId())), new int[] { 0 });
		return spec;
	}

	@Test
	public void cancelledMeetingIsMarkedForDeleteAndRestored() throws Exception {
		Object notification = WTProperties.getLocalProperties().setProperty(MeetingCenterProperties.MEETING_NOTIFICATION_PROP, "false");
		MeetingService service = ServiceFactory.getService(MeetingService.class);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			MeetingCenterMeetingInfo info = new MeetingCenterMeetingInfo();
			info.setName("cancelled" + System.nanoTime());
			info.setMeetingType(MeetingType.STANDARD);
			info.setMeetingHost(new ReferenceFactory().getReferenceString(SessionHelper.manager.getPrincipal()));
			info.setStartTime(new Timestamp(System.currentTimeMillis()));
			info.setDuration(30);
			info = service.createMeeting(info);
			Meeting meeting = (Meeting) new ReferenceFactory().getReference(info.getObjectID()).getObject();
			try {
				service.cancelMeeting(info);
				meeting = (Meeting) PersistenceHelper.manager.refresh(meeting);
				assertTrue(DeleteHelper.isRestorable(meeting));
				assertEquals(0, PersistenceHelper.manager.find(byId(meeting)).size());
				meeting = (Meeting) PersistenceHelper.manager.refresh(DeleteHelper.manager.restoreMarkForDelete(meeting));
				assertFalse(DeleteHelper.isMarkedForDelete(meeting));
				assertEquals(1, PersistenceHelper.manager.find(byId(meeting)).size());
			} finally {
				PersistenceHelper.manager.delete(meeting);
			}
		} finally {
			if (notification == null)
				WTProperties.getLocalProperties().remove(MeetingCenterProperties.MEETING_NOTIFICATION_PROP);
			else
				WTProperties.getLocalProperties().setProperty(MeetingCenterProperties.MEETING_NOTIFICATION_PROP, (String) notification);
		}
	}
}
