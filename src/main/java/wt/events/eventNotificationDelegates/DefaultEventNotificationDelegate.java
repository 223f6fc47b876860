package wt.events.eventNotificationDelegates;

import java.io.Externalizable;

import wt.fc.collections.WTCollection;

public class DefaultEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {

	static final long serialVersionUID = 1;

	protected boolean isCachingObjectAttributeValues() {
		return false;
	}

	protected void cacheObjectAttributeValuesForDelegate(WTCollection collection, DelegateObjectAttributeValuesCache cache) {
	}
}
