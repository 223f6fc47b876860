package wt.notify;

import wt.fc.ObjectReference;
import wt.fc.WTStringMap;

public class InstanceBasedKey extends SubscriptionTargetKey {

	static final long serialVersionUID = 1;

	private final int targetRefType;

	protected InstanceBasedKey(String event, ObjectReference targetRef, int targetRefType, WTStringMap attributeValueMap, boolean independentOfProductId) {
		super(event, targetRef, attributeValueMap, independentOfProductId);
		this.targetRefType = targetRefType;
	}

	public static InstanceBasedKey newInstanceBasedKey(String event, ObjectReference targetRef, int targetRefType, WTStringMap attributeValueMap,
			boolean independentOfProductId) {
		return new InstanceBasedKey(event, targetRef, targetRefType, attributeValueMap, independentOfProductId);
	}

	public int getTargetRefType() {
		return targetRefType;
	}

	public boolean equals(Object obj) {
		return super.equals(obj) && targetRefType == ((InstanceBasedKey) obj).targetRefType;
	}

	public int hashCode() {
		return super.hashCode() * 31 + targetRefType;
	}

	public String toString() {
		return super.toString() + "; targetRefType: <" + targetRefType + ">";
	}
}
