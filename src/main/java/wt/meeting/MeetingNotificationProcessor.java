package wt.meeting;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Properties;

import wt.fc.ObjectReference;
import wt.htmlutil.TemplateOutputStream;
import wt.org.WTPrincipalReference;
import wt.util.HTMLEncoder;
import wt.util.WTContext;
import wt.util.WTException;

public class MeetingNotificationProcessor implements Serializable {

	static final long serialVersionUID = 1;

	private final ObjectReference meetingReference;
	private final MeetingOperationType operationType;
	private final WTPrincipalReference recipient;

	public MeetingNotificationProcessor(ObjectReference meetingReference, MeetingOperationType operationType, WTPrincipalReference recipient) {
		this.meetingReference = meetingReference;
		this.operationType = operationType;
		this.recipient = recipient;
	}

	private Meeting getMeeting() {
		return (Meeting) meetingReference.getObject();
	}

	private static void print(OutputStream os, Locale locale, String text) {
		PrintWriter out = TemplateOutputStream.getPrintWriter(os, locale);
		out.print(HTMLEncoder.encodeForHTMLContent(text == null ? "" : text));
		out.flush();
	}

	public void recipientName(Properties parameters, Locale locale, OutputStream os) throws WTException {
		print(os, locale, recipient == null ? null : recipient.getFullName());
	}

	public void meetingOperation(Properties parameters, Locale locale, OutputStream os) throws WTException {
		print(os, locale, operationType.getDisplay(locale));
	}

	public void meetingName(Properties parameters, Locale locale, OutputStream os) throws WTException {
		print(os, locale, getMeeting().getName());
	}

	public void meetingHost(Properties parameters, Locale locale, OutputStream os) throws WTException {
		WTPrincipalReference host = getMeeting().getHost();
		print(os, locale, host == null ? null : host.getFullName());
	}

	public void meetingStartTime(Properties parameters, Locale locale, OutputStream os) throws WTException {
		Meeting meeting = getMeeting();
		String start = null;
		if (meeting.getStartTime() != null) {
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, locale);
			format.setTimeZone(WTContext.getContext().getTimeZone());
			start = format.format(meeting.getStartTime());
		}
		print(os, locale, start);
	}

	public void meetingDuration(Properties parameters, Locale locale, OutputStream os) throws WTException {
		print(os, locale, String.valueOf(getMeeting().getDuration()));
	}

	public void meetingLocation(Properties parameters, Locale locale, OutputStream os) throws WTException {
		Meeting meeting = getMeeting();
		print(os, locale, meeting instanceof TraditionalMeeting ? ((TraditionalMeeting) meeting).getLocation() : null);
	}
}
