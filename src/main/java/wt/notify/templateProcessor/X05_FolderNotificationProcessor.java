package wt.notify.templateProcessor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.identity.IdentityFactory;
import wt.notify.ObjectSubscription;
import wt.session.SessionServerHelper;
import wt.util.HTMLEncoder;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class X05_FolderNotificationProcessor extends BasicNotificationTemplateProcessor implements Externalizable {

	private static final String CLASSNAME = X05_FolderNotificationProcessor.class.getName();

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 6611204370919543482L;

	private ObjectIdentifier eventFolderOid;
	private ObjectIdentifier eventObjectOid;
	private List eventObjects;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(eventFolderOid);
		output.writeObject(eventObjectOid);
		output.writeObject(eventObjects == null ? null : new ArrayList(eventObjects));
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		eventFolderOid = (ObjectIdentifier) input.readObject();
		eventObjectOid = (ObjectIdentifier) input.readObject();
		eventObjects = (List) input.readObject();
	}

	public ObjectIdentifier getEventFolderOid() {
		return eventFolderOid;
	}

	public void setEventFolderOid(ObjectIdentifier eventFolderOid) throws WTPropertyVetoException {
		this.eventFolderOid = eventFolderOid;
	}

	public ObjectIdentifier getEventObjectOid() {
		return eventObjectOid;
	}

	public void setEventObjectOid(ObjectIdentifier eventObjectOid) throws WTPropertyVetoException {
		this.eventObjectOid = eventObjectOid;
	}

	public List getEventObjects() {
		return eventObjects;
	}

	public void setEventObjects(List eventObjects) throws WTPropertyVetoException {
		this.eventObjects = eventObjects;
	}

	protected String getEvent(Object contextObj) {
		if (contextObj instanceof ObjectSubscription) {
			return ((ObjectSubscription) contextObj).getEventKey();
		}
		return super.getEvent(contextObj);
	}

	public WTObject getTarget() {
		return (eventObjectOid == null) ? null : (WTObject) restore(eventObjectOid);
	}

	public void getEventFolder(Properties env, Locale locale, OutputStream out) throws WTException {
		Persistable folder = (eventFolderOid == null) ? null : restore(eventFolderOid);
		if (folder instanceof WTObject) {
			writeLine(out, locale, getTargetURL((WTObject) folder, locale), false, false);
		}
	}

	public void getEventObjectList(Properties env, Locale locale, OutputStream out) throws WTException {
		if (eventObjects == null) {
			return;
		}
		StringBuilder rows = new StringBuilder();
		for (Object entry : eventObjects) {
			Persistable object = null;
			if (entry instanceof Persistable) {
				object = (Persistable) entry;
			}
			else if (entry instanceof WTReference) {
				object = ((WTReference) entry).getObject();
			}
			else if (entry instanceof ObjectIdentifier) {
				object = restore((ObjectIdentifier) entry);
			}
			if (!(object instanceof WTObject)) {
				continue;
			}
			rows.append("<tr align=\"left\"><td>").append(getTargetURL((WTObject) object, locale)).append("</td><td>");
			LocalizableMessage identity = IdentityFactory.getDisplayIdentity(object);
			if (identity != null) {
				rows.append(HTMLEncoder.encodeForHTMLContent(identity.getLocalizedMessage(locale)));
			}
			rows.append("</td></tr>");
		}
		writeLine(out, locale, rows.toString(), false, false);
	}

	private static Persistable restore(ObjectIdentifier oid) {
		boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			return PersistenceHelper.manager.refresh(oid);
		}
		catch (WTException e) {
			return null;
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(enforced);
		}
	}
}
