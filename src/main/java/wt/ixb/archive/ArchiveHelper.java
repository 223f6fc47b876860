package wt.ixb.archive;

import wt.fc.Persistable;
import wt.fc.collections.WTHashSet;
import wt.ixb.publicforapps.ExpImporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.util.WTException;

public class ArchiveHelper {

	private static final String RESTORED_OBJECTS = "ARCHIVE_RESTORED_OBJECTS";

	public static boolean isArchiveRestoreContext(ExpImporter expImporter) throws WTException {
		return expImporter != null && IXApplicationContext.ARCHIVE.equals(expImporter.getContextData().getIXApplicationContext());
	}

	public static void addToRestoredObjectsSet(Persistable persistable, Importer importer) throws WTException {
		synchronized (importer.generalContext) {
			WTHashSet restored = (WTHashSet) importer.generalContext.get(RESTORED_OBJECTS);
			if (restored == null) {
				restored = new WTHashSet();
				importer.generalContext.put(RESTORED_OBJECTS, restored);
			}
			restored.add(persistable);
		}
	}
}
