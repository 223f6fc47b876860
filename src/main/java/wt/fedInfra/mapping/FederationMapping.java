package wt.fedInfra.mapping;

import wt.fc.ObjectReference;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public abstract class FederationMapping {

	protected final String valueKey;

	protected final String valueValue;

	protected final ObjectReference containerReference;

	protected final boolean lock;

	protected FederationMapping(String valueKey, String valueValue, ObjectReference containerReference, boolean lock) {
		this.valueKey = valueKey;
		this.valueValue = valueValue;
		this.containerReference = containerReference;
		this.lock = lock;
	}

	protected WTContainerRef getContainerRef() throws WTException {
		if (containerReference == null || containerReference instanceof WTContainerRef) {
			return (WTContainerRef) containerReference;
		}
		return WTContainerRef.newWTContainerRef(containerReference.getObjectId());
	}

	protected boolean isWildcard() {
		return valueValue == null || MappingProcessor.WILDCARD.equals(valueValue);
	}

	public abstract boolean isTargetDeleted() throws WTException;

	public boolean isTargetMoved() throws WTException {
		return false;
	}
}
