package wt.notify.templateProcessor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.WTObject;
import wt.util.HTMLEncoder;
import wt.util.WTException;

public class ObjectNotificationProcessor extends BasicNotificationTemplateProcessor implements Externalizable {

	private static final String CLASSNAME = ObjectNotificationProcessor.class.getName();

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 4499440132877204671L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
	}

	public void getTableDetail(Properties detailFields, Locale locale, OutputStream out) throws WTException {
		Object obj = getContextObj();
		if (!(obj instanceof StandardEventNotificationDelegate)) {
			return;
		}
		StandardEventNotificationDelegate delegate = (StandardEventNotificationDelegate) obj;
		WTObject target = getTarget();
		StringBuilder row = new StringBuilder("<tr align=\"left\"><td>");
		row.append(target != null ? getTargetURL(target, locale) : HTMLEncoder.encodeForHTMLContent(delegate.getObjectName()));
		row.append("</td><td>");
		if (delegate.getObjectIdentity() != null) {
			row.append(HTMLEncoder.encodeForHTMLContent(delegate.getObjectIdentity().getLocalizedMessage(locale)));
		}
		row.append("</td></tr>");
		writeLine(out, locale, row.toString(), false, false);
	}
}
