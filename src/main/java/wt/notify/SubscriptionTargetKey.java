package wt.notify;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Objects;

import wt.fc.ObjectReference;
import wt.fc.WTStringMap;
import wt.fc.WTStringSet;

public abstract class SubscriptionTargetKey implements Serializable {

	static final long serialVersionUID = 1;

	protected String event;
	protected ObjectReference targetRef;
	protected WTStringMap attributeValueMap;
	protected boolean independentOfProductId;

	protected SubscriptionTargetKey(String event, ObjectReference targetRef, WTStringMap attributeValueMap, boolean independentOfProductId) {
		this.event = event;
		this.targetRef = targetRef;
		this.attributeValueMap = attributeValueMap == null || attributeValueMap.isEmpty() ? null : attributeValueMap;
		this.independentOfProductId = independentOfProductId;
	}

	public String getEvent() {
		return event;
	}

	public ObjectReference getTargetRef() {
		return targetRef;
	}

	public WTStringMap getAttributeValueMap() {
		return attributeValueMap;
	}

	public boolean isIndependentOfProductId() {
		return independentOfProductId;
	}

	public static String displayWTStringSet(WTStringSet set) {
		if (set == null)
			return "null";
		StringBuilder text = new StringBuilder("{");
		for (Enumeration<String> e = set.elements(); e.hasMoreElements();) {
			text.append(e.nextElement());
			if (e.hasMoreElements())
				text.append(", ");
		}
		return text.append('}').toString();
	}

	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;
		SubscriptionTargetKey other = (SubscriptionTargetKey) obj;
		return Objects.equals(event, other.event) && Objects.equals(targetRef == null ? null : targetRef.getKey(), other.targetRef == null ? null : other.targetRef.getKey())
				&& Objects.equals(attributeValueMap, other.attributeValueMap) && independentOfProductId == other.independentOfProductId;
	}

	public int hashCode() {
		return Objects.hash(getClass(), event, targetRef == null ? null : targetRef.getKey(), attributeValueMap, independentOfProductId);
	}

	public String toString() {
		return getClass().getName() + " - event: <" + event + ">; targetRef: <" + targetRef + ">; attributeValueMap: <" + attributeValueMap + ">";
	}
}
