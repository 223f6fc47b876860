package wt.fc.delete;

import wt.fc.Persistable;
import wt.services.ServiceFactory;

public class DeleteHelper {
	public static final DeleteManager manager = ServiceFactory.getService(DeleteManager.class);

	public static final long UNRESTORABLE = -1L;

	public static boolean isMarkedForDelete(Persistable obj) {
		return obj.getPersistInfo().getMarkForDelete() != 0L;
	}

	public static boolean isRestorable(Persistable obj) {
		long mark = obj.getPersistInfo().getMarkForDelete();
		return mark != 0L && mark != UNRESTORABLE;
	}
}
