package wt.eff.format;

import java.io.Serializable;

import wt.fc.ObjectReference;
import wt.inf.container.WTContainerRef;

public final class EffState implements Serializable {

	static final long serialVersionUID = 1;

	final EffType effType;
	private final ObjectReference contextObjRef;
	private final WTContainerRef containerRef;

	public EffState(EffType effType, ObjectReference contextObjRef, WTContainerRef containerRef) {
		this.effType = effType;
		this.contextObjRef = contextObjRef;
		this.containerRef = containerRef;
	}

	public EffType getEffType() {
		return effType;
	}

	public ObjectReference getContextObjRef() {
		return contextObjRef;
	}

	public WTContainerRef getContainerRef() {
		return containerRef;
	}

	public String toString() {
		return "EffState[" + effType + ", " + contextObjRef + ", " + containerRef + "]";
	}
}
