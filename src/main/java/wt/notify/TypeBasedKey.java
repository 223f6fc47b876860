package wt.notify;

import java.util.Objects;

import wt.fc.ObjectReference;
import wt.fc.WTStringMap;

public class TypeBasedKey extends SubscriptionTargetKey {

	static final long serialVersionUID = 1;

	private final String targetType;

	protected TypeBasedKey(String event, String targetType, ObjectReference targetRef, WTStringMap attributeValueMap, boolean independentOfProductId) {
		super(event, targetRef, attributeValueMap, independentOfProductId);
		this.targetType = targetType;
	}

	public static TypeBasedKey newTypeBasedKey(String event, String targetType, ObjectReference targetRef, WTStringMap attributeValueMap,
			boolean independentOfProductId) {
		return new TypeBasedKey(event, targetType, targetRef, attributeValueMap, independentOfProductId);
	}

	public String getTargetType() {
		return targetType;
	}

	public boolean equals(Object obj) {
		return super.equals(obj) && Objects.equals(targetType, ((TypeBasedKey) obj).targetType);
	}

	public int hashCode() {
		return super.hashCode() * 31 + Objects.hashCode(targetType);
	}

	public String toString() {
		return super.toString() + "; targetType: <" + targetType + ">";
	}
}
