package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import wt.events.KeyedEvent;
import wt.events.summary.ReviseNewVersionSummaryEvent;
import wt.identity.IdentityFactory;
import wt.fc.collections.WTCollection;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;

public class VersionEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {

	private static final String CLASSNAME = VersionEventNotificationDelegate.class.getName();
	private static final String RESOURCE = "wt.events.eventNotificationDelegates.eventNotificationDelegatesResource";

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = -5581392211436025987L;

	private WTMessage sourceObjectIdentity;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(sourceObjectIdentity);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		sourceObjectIdentity = (WTMessage) input.readObject();
	}

	public WTMessage getSourceObjectIdentity() {
		return sourceObjectIdentity;
	}

	public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache cache) throws WTException {
		if (event == null || operation == null) {
			return;
		}
		super.initialize(event, obj, operation, cache);
		if (sourceObjectIdentity == null && event instanceof ReviseNewVersionSummaryEvent) {
			Object source = ((ReviseNewVersionSummaryEvent) event).getSourceObjectMap().get(getTargetID(obj));
			LocalizableMessage identity = source == null ? null : IdentityFactory.getDisplayIdentity(source);
			if (identity instanceof WTMessage) {
				sourceObjectIdentity = (WTMessage) identity;
			}
			else if (identity != null) {
				sourceObjectIdentity = new WTMessage(RESOURCE, eventNotificationDelegatesResource.TEXT, new Object[] { identity.getLocalizedMessage(Locale.getDefault()) });
			}
		}
	}

	protected boolean isCachingObjectAttributeValues() {
		return false;
	}

	protected void cacheObjectAttributeValuesForDelegate(WTCollection collection, DelegateObjectAttributeValuesCache cache) {
	}
}
