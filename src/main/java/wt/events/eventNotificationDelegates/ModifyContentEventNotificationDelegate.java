package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.events.KeyedEvent;
import wt.events.summary.ModifyContentSummaryEvent;
import wt.events.summary.ModifyContentSummaryInfo;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public class ModifyContentEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {

	private static final String CLASSNAME = ModifyContentEventNotificationDelegate.class.getName();

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 7253861240917715382L;

	private ModifyContentSummaryInfo contentItemName;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(contentItemName);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		contentItemName = (ModifyContentSummaryInfo) input.readObject();
	}

	public ModifyContentSummaryInfo getContentItemName() {
		return contentItemName;
	}

	public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache cache) throws WTException {
		if (event == null || operation == null) {
			return;
		}
		super.initialize(event, obj, operation, cache);
		if (contentItemName == null && event instanceof ModifyContentSummaryEvent) {
			contentItemName = (ModifyContentSummaryInfo) ((ModifyContentSummaryEvent) event).getContentItemNameMap().get(getTargetID(obj));
		}
	}

	protected boolean isCachingObjectAttributeValues() {
		return false;
	}

	protected void cacheObjectAttributeValuesForDelegate(WTCollection collection, DelegateObjectAttributeValuesCache cache) {
	}
}
