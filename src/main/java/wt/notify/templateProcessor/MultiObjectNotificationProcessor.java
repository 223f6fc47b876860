package wt.notify.templateProcessor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.pds.PDSObjectInput;
import wt.util.HTMLEncoder;
import wt.util.WTException;

public class MultiObjectNotificationProcessor extends BasicNotificationTemplateProcessor implements Externalizable {

	private static final String CLASSNAME = MultiObjectNotificationProcessor.class.getName();

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 4499440132877204671L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion(this, input, version, false, false);
	}

	protected boolean readVersion(MultiObjectNotificationProcessor object, ObjectInput input, long version, boolean calledFromSuper, boolean calledFromReadObject) throws IOException, ClassNotFoundException {
		if (version == EXTERNALIZATION_VERSION_UID) {
			if (!calledFromReadObject) {
				super.readExternal(input);
			}
			return true;
		}
		if (calledFromReadObject) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		boolean readSuper = super.readVersion(this, input, version, false, calledFromReadObject);
		if (readSuper && !calledFromSuper && version != BasicNotificationTemplateProcessor.EXTERNALIZATION_VERSION_UID) {
			readVersion(this, input, input.readLong(), false, true);
		}
		if (input instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return readSuper;
	}

	public void getTableDetail(Properties detailFields, Locale locale, OutputStream out) throws WTException {
		Object obj = getContextObj();
		if (!(obj instanceof ArrayList)) {
			return;
		}
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < ((ArrayList) obj).size(); i++) {
			StandardEventNotificationDelegate delegate = (StandardEventNotificationDelegate) ((ArrayList) obj).get(i);
			String target;
			try {
				WTObject wto = (WTObject) PersistenceHelper.manager.refresh(delegate.getObjectID());
				target = getTargetURL(wto, locale);
			}
			catch (WTException e) {
				target = HTMLEncoder.encodeForHTMLContent(delegate.getObjectName());
			}
			rows.append("<tr align=\"left\"><td>").append(target).append("</td><td>");
			if (delegate.getObjectIdentity() != null) {
				rows.append(HTMLEncoder.encodeForHTMLContent(delegate.getObjectIdentity().getLocalizedMessage(locale)));
			}
			rows.append("</td></tr>");
		}
		writeLine(out, locale, rows.toString(), false, false);
	}
}
