package wt.meeting;

import java.io.IOException;

import wt.util.WTProperties;

public class MeetingCenterProperties {

	public static final String MEETING_PAGE_URL_PROP = "wt.meeting.meetingCenterURL";
	public static final String PARTNER_ID_PROP = "wt.meeting.partnerId";
	public static final String MEETING_NOTIFICATION_PROP = "wt.meeting.notification";
	public static final String MEETING_NOTIFICATION_SENDER_PROP = "wt.meeting.notificationSender";
	public static final String VERBOSE_PROP = "wt.meeting.verbose";

	public static final boolean VERBOSE;
	public static final boolean MEETING_NOTIFICATION;
	public static final String MEETING_NOTIFICATION_SENDER;
	public static final String MEETING_CENTER_URL;
	public static final String PARTNER_ID;

	static {
		try {
			WTProperties properties = WTProperties.getLocalProperties();
			VERBOSE = properties.getProperty(VERBOSE_PROP, false);
			MEETING_NOTIFICATION = properties.getProperty(MEETING_NOTIFICATION_PROP, true);
			MEETING_NOTIFICATION_SENDER = properties.getProperty(MEETING_NOTIFICATION_SENDER_PROP,
					StandardMeetingService.class.getName() + ".doNotificationSend");
			MEETING_CENTER_URL = properties.getProperty(MEETING_PAGE_URL_PROP);
			PARTNER_ID = properties.getProperty(PARTNER_ID_PROP);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
