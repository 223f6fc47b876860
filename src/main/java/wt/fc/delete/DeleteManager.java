package wt.fc.delete;

import wt.fc.Persistable;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface DeleteManager {
	Persistable markForDelete(Persistable obj) throws WTException;

	Persistable restoreMarkForDelete(Persistable obj) throws WTException;

	Persistable makeUnrestorable(Persistable obj) throws WTException;
}
