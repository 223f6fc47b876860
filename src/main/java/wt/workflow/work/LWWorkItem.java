package wt.workflow.work;

import wt.fc.PersistentReference;

public interface LWWorkItem {

	public void setPrimaryBusinessObject(PersistentReference primaryBusinessObject);
}
