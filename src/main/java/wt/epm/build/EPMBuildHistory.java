package wt.epm.build;

import wt.build.BuildSource;
import wt.build.BuildTarget;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMBuildHistory extends _EPMBuildHistory {
	static final long serialVersionUID = 1;

	private static final int BUILDS_STRUCTURE = 1;

	public static EPMBuildHistory newEPMBuildHistory(BuildSource builtBy, BuildTarget built, long buildRuleID, int buildType, int status) throws WTException {
		EPMBuildHistory history = new EPMBuildHistory();
		history.initialize(builtBy, built);
		try {
			history.setBuildRuleID(buildRuleID);
			history.setBuildType(buildType);
			history.setStatus(status);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return history;
	}

	public boolean isBuildStructureRole() {
		return (buildType & BUILDS_STRUCTURE) != 0;
	}
}
