package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Locale;

import wt.events.KeyedEvent;
import wt.events.summary.ModifyProductStructureSummaryEvent;
import wt.events.summary.ModifyProductStructureSummaryInfo;
import wt.identity.IdentityFactory;
import wt.fc.collections.WTCollection;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;

public class ModifyStructureEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {

	private static final String CLASSNAME = ModifyStructureEventNotificationDelegate.class.getName();
	private static final String RESOURCE = "wt.events.eventNotificationDelegates.eventNotificationDelegatesResource";

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 1869470356280357120L;

	private ModifyProductStructureSummaryInfo usedObjectIdentity;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(usedObjectIdentity);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		usedObjectIdentity = (ModifyProductStructureSummaryInfo) input.readObject();
	}

	public ModifyProductStructureSummaryInfo getUsedObjectIdentity() {
		return usedObjectIdentity;
	}

	public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache cache) throws WTException {
		if (event == null || operation == null) {
			return;
		}
		super.initialize(event, obj, operation, cache);
		if (usedObjectIdentity == null && event instanceof ModifyProductStructureSummaryEvent) {
			ModifyProductStructureSummaryInfo used = (ModifyProductStructureSummaryInfo) ((ModifyProductStructureSummaryEvent) event).getUsedObjectMap()
					.get(getTargetID(obj));
			if (used != null) {
				usedObjectIdentity = new ModifyProductStructureSummaryInfo();
				usedObjectIdentity.setUsedObjectsAdded(identities(used.getUsedObjectsAdded()));
				usedObjectIdentity.setUsedObjectsRemoved(identities(used.getUsedObjectsRemoved()));
				usedObjectIdentity.setUsedObjectsQuanChanged(identities(used.getUsedObjectsQuanChanged()));
			}
		}
	}

	private static ArrayList identities(ArrayList usedObjects) {
		if (usedObjects == null) {
			return null;
		}
		ArrayList identities = new ArrayList(usedObjects.size());
		for (Object usedObject : usedObjects) {
			LocalizableMessage identity = usedObject == null ? null : IdentityFactory.getDisplayIdentity(usedObject);
			if (identity == null || identity instanceof WTMessage) {
				identities.add(identity);
			}
			else {
				identities.add(new WTMessage(RESOURCE, eventNotificationDelegatesResource.TEXT, new Object[] { identity.getLocalizedMessage(Locale.getDefault()) }));
			}
		}
		return identities;
	}

	protected boolean isCachingObjectAttributeValues() {
		return false;
	}

	protected void cacheObjectAttributeValuesForDelegate(WTCollection collection, DelegateObjectAttributeValuesCache cache) {
	}
}
