package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Locale;

import wt.events.KeyedEvent;
import wt.events.summary.CopySummaryEvent;
import wt.fc.collections.WTCollection;
import wt.identity.IdentityFactory;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;

public class CopyEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {

	private static final String CLASSNAME = CopyEventNotificationDelegate.class.getName();
	private static final String RESOURCE = "wt.events.eventNotificationDelegates.eventNotificationDelegatesResource";

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 5062387261174920515L;

	private ArrayList newObjectIdentity = new ArrayList();

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(newObjectIdentity);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		newObjectIdentity = (ArrayList) input.readObject();
	}

	public ArrayList getNewObjectIdentity() {
		return newObjectIdentity;
	}

	public void setNewObjectIdentity(ArrayList newObjectIdentity) {
		this.newObjectIdentity = newObjectIdentity;
	}

	public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache cache) throws WTException {
		if (event == null || operation == null) {
			return;
		}
		super.initialize(event, obj, operation, cache);
		if (newObjectIdentity.isEmpty() && event instanceof CopySummaryEvent && ((CopySummaryEvent) event).getSourceObjectMap().containsKey(getTargetID(obj))) {
			LocalizableMessage identity = IdentityFactory.getDisplayIdentity(getTarget(obj));
			if (identity instanceof WTMessage) {
				newObjectIdentity.add(identity);
			}
			else if (identity != null) {
				newObjectIdentity.add(new WTMessage(RESOURCE, eventNotificationDelegatesResource.TEXT, new Object[] { identity.getLocalizedMessage(Locale.getDefault()) }));
			}
		}
	}

	protected boolean isCachingObjectAttributeValues() {
		return false;
	}

	protected void cacheObjectAttributeValuesForDelegate(WTCollection collection, DelegateObjectAttributeValuesCache cache) {
	}
}
