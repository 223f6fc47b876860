package wt.ixb.conflictFramework.conflictResolution;

import java.util.ArrayList;
import java.util.List;

import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.util.WTException;

public class IXConflictHelper {

	private static final String LOGGED_CONFLICTS = IXConflictHelper.class.getName() + ".loggedConflicts";

	@SuppressWarnings("unchecked")
	private static List<Object[]> getLoggedConflicts() {
		MethodContext context = MethodContext.getContext();
		List<Object[]> conflicts = (List<Object[]>) context.get(LOGGED_CONFLICTS);
		if (conflicts == null) {
			conflicts = new ArrayList<Object[]>();
			context.put(LOGGED_CONFLICTS, conflicts);
		}
		return conflicts;
	}

	public static void logMessage(String resource, String key, Object[] args) {
		getLoggedConflicts().add(new Object[] { resource, key, args });
	}

	public static void processConflicts() throws WTException {
		List<Object[]> conflicts = getLoggedConflicts();
		for (Object[] conflict : conflicts) {
			LogHelper.userWarning((String) conflict[0], (String) conflict[1], (Object[]) conflict[2]);
		}
		conflicts.clear();
	}
}
