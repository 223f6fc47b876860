package wt.notify;

import wt.fc.ObjectIdentifier;
import wt.fc.WTStringMap;
import wt.fc.WTStringSet;

public class TypeBasedQueryKey extends SubscriptionTargetQueryKey {

	static final long serialVersionUID = 1;

	private WTStringSet targetTypeSet;
	private final WTStringMap attributeValueMap;
	private final boolean independentOfProductId;

	public TypeBasedQueryKey(WTStringSet events, ObjectIdentifier contextOID, WTStringSet targetTypeSet, WTStringMap attributeValueMap, boolean independentOfProductId) {
		super(events, contextOID, 0, null);
		this.targetTypeSet = targetTypeSet;
		this.attributeValueMap = attributeValueMap;
		this.independentOfProductId = independentOfProductId;
	}

	public WTStringSet getTargetTypeSet() {
		return targetTypeSet;
	}

	public void setTargetTypeSet(WTStringSet targetTypeSet) {
		this.targetTypeSet = targetTypeSet;
	}

	public WTStringMap getAttributeValueMap() {
		return attributeValueMap;
	}

	public boolean isIndependentOfProductId() {
		return independentOfProductId;
	}

	public String toString() {
		return super.toString() + "; types: " + SubscriptionTargetKey.displayWTStringSet(targetTypeSet);
	}
}
