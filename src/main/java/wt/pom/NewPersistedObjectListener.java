package wt.pom;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public class NewPersistedObjectListener implements POMOperationListener {
	public static final Object NEW_PERSISTED_KEY = new Object();

	public void notifyCreate(Object obj) throws WTException {
		Map map = Transaction.getSharedMap();
		HashSet set = (HashSet) map.get(NEW_PERSISTED_KEY);
		if (set == null) {
			set = new HashSet();
			map.put(NEW_PERSISTED_KEY, set);
		}
		if (obj instanceof WTCollection) {
			for (Iterator it = ((WTCollection) obj).persistableIterator(); it.hasNext();) {
				set.add(PersistenceHelper.getObjectIdentifier((Persistable) it.next()));
			}
		} else if (obj instanceof Persistable) {
			set.add(PersistenceHelper.getObjectIdentifier((Persistable) obj));
		}
	}

	public void notifyUpdate(Object obj) {
	}

	public void notifyDelete(Object obj) {
	}

	public void notifyLock(Object obj) {
	}
}
