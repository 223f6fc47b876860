package wt.pom;

import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import wt.fc.PersistenceServerHelper;
import wt.introspection.ClassInfo;
import wt.pds.PartialResultException;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.util.WTException;

public class EmptyTableManager {
	private static final EmptyTableManager INSTANCE = new EmptyTableManager();

	private final Set<String> nonEmptyTables = ConcurrentHashMap.newKeySet();

	public static EmptyTableManager getEmptyTableManager() {
		return INSTANCE;
	}

	public Vector filterEmptyTables(Vector classInfos) throws WTException {
		Vector nonEmpty = new Vector(classInfos.size());
		for (Object each : classInfos) {
			if (!isTableEmpty((ClassInfo) each)) {
				nonEmpty.add(each);
			}
		}
		return nonEmpty;
	}

	public boolean isTableEmpty(ClassInfo info) throws WTException {
		return isTableEmpty(info.getClassname());
	}

	public boolean isTableEmpty(String className) throws WTException {
		if (nonEmptyTables.contains(className)) {
			return false;
		}
		Class tableClass;
		try {
			tableClass = Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new PersistenceException(cnfe);
		}
		QuerySpec spec = new QuerySpec();
		int index = spec.appendClassList(tableClass, false);
		spec.appendSelect(new ClassAttribute(tableClass, "thePersistInfo.theObjectIdentifier.id"), new int[] {index}, false);
		spec.setQueryLimit(1);
		boolean empty;
		try {
			empty = PersistenceServerHelper.manager.query(spec).size() == 0;
		} catch (PartialResultException e) {
			empty = false;
		}
		if (!empty) {
			nonEmptyTables.add(className);
		}
		return empty;
	}
}
