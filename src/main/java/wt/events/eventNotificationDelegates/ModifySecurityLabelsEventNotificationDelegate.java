package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.events.KeyedEvent;
import wt.events.summary.ModifySecurityLabelsSummaryEvent;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public class ModifySecurityLabelsEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {

	private static final String CLASSNAME = ModifySecurityLabelsEventNotificationDelegate.class.getName();

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = -3318830917240663285L;

	private String oldSecurityLabels;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(oldSecurityLabels);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		oldSecurityLabels = (String) input.readObject();
	}

	public String getOldSecurityLabels() {
		return oldSecurityLabels;
	}

	public void setOldSecurityLabels(String oldSecurityLabels) {
		this.oldSecurityLabels = oldSecurityLabels;
	}

	public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache cache) throws WTException {
		if (event == null || operation == null) {
			return;
		}
		super.initialize(event, obj, operation, cache);
		if (oldSecurityLabels == null && event instanceof ModifySecurityLabelsSummaryEvent) {
			oldSecurityLabels = ((ModifySecurityLabelsSummaryEvent) event).getPreviousLabels().get(getTargetID(obj));
		}
	}

	protected boolean isCachingObjectAttributeValues() {
		return false;
	}

	protected void cacheObjectAttributeValuesForDelegate(WTCollection collection, DelegateObjectAttributeValuesCache cache) {
	}
}
