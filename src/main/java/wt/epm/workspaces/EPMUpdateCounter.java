package wt.epm.workspaces;

import wt.fc.ObjectReference;

public class EPMUpdateCounter extends _EPMUpdateCounter {

	static final long serialVersionUID = 1;

	public static EPMUpdateCounter newEPMUpdateCounter(ObjectReference trackableReference, int counter) {
		EPMUpdateCounter updateCounter = new EPMUpdateCounter();
		updateCounter.trackableReference = trackableReference;
		updateCounter.counter = counter;
		return updateCounter;
	}
}
