package wt.notify.templateProcessor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegateHeader;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.notify.NotificationSubscription;
import wt.util.HTMLEncoder;
import wt.util.WTException;
import wt.util.WTMessage;

public class DigestNotificationProcessor extends BasicNotificationTemplateProcessor implements Externalizable {

	private static final String CLASSNAME = DigestNotificationProcessor.class.getName();
	private static final String RESOURCE = "wt.notify.templateProcessor.templateProcessorResource";

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 7418310352796011420L;

	private String frequency;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(frequency);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		frequency = (String) input.readObject();
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public void getFrequency(Properties env, Locale locale, OutputStream out) {
		if (frequency != null) {
			writeLine(out, locale, HTMLEncoder.encodeForHTMLContent(frequency), false, false);
		}
	}

	public void getDigestDetail(Properties env, Locale locale, OutputStream out) throws WTException {
		Object obj = getContextObj();
		if (!(obj instanceof Vector)) {
			return;
		}
		SimpleDateFormat format = new SimpleDateFormat(WTMessage.getLocalizedMessage(RESOURCE, templateProcessorResource.TIMESTAMP_FORMAT, null, locale), locale);
		StringBuilder rows = new StringBuilder();
		for (Object ref : (Vector) obj) {
			DigestNotificationData data = (DigestNotificationData) ((ObjectReference) ref).getObject();
			NotificationSubscription subscription = data.getSubscription();
			String subject = (subscription == null || subscription.getSubject() == null) ? "" : HTMLEncoder.encodeForHTMLContent(subscription.getSubject());
			List delegates = data.getEventDelegateList();
			for (int i = 0; delegates != null && i < delegates.size(); i++) {
				StandardEventNotificationDelegate delegate = (StandardEventNotificationDelegate) delegates.get(i);
				StandardEventNotificationDelegateHeader header = delegate.getHeader();
				String target;
				try {
					target = getTargetURL((WTObject) PersistenceHelper.manager.refresh(delegate.getObjectID()), locale);
				}
				catch (WTException e) {
					target = HTMLEncoder.encodeForHTMLContent(delegate.getObjectName());
				}
				rows.append("<tr align=\"left\"><td>").append(target).append("</td><td>");
				if (header != null) {
					rows.append(HTMLEncoder.encodeForHTMLContent(getLocalizedEvent(null, header.getEventKey(), locale)));
					rows.append("</td><td>");
					rows.append(header.getUserName() == null ? "" : HTMLEncoder.encodeForHTMLContent(header.getUserName()));
					rows.append("</td><td>");
					rows.append(header.getDateTime() == null ? "" : format.format(header.getDateTime()));
				}
				else {
					rows.append("</td><td></td><td>");
				}
				rows.append("</td><td>").append(subject).append("</td></tr>");
			}
		}
		writeLine(out, locale, rows.toString(), false, false);
	}
}
