package wt.fc;

import wt.util.WTException;

public interface ReferenceDelegate {

	public WTReference getReference(Persistable obj) throws WTException;
}
