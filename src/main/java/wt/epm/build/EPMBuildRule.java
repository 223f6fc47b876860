package wt.epm.build;

import wt.epm.EPMDocument;
import wt.part.WTPart;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMBuildRule extends _EPMBuildRule {
	static final long serialVersionUID = 1;

	private static final int BUILDS_STRUCTURE = 1;
	private static final int BUILDS_ATTRIBUTES = 2;
	private static final int BUILDS_CAD_REPRESENTATION = 4;

	public static EPMBuildRule newEPMBuildRule(EPMDocument buildSource, WTPart buildTarget, int buildType) throws WTException {
		EPMBuildRule rule = new EPMBuildRule();
		rule.initialize();
		rule.setRoleAObject(buildSource);
		rule.setRoleBObject(buildTarget);
		try {
			rule.setBuildType(buildType);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return rule;
	}

	public boolean isBuildStructureRole() {
		return (buildType & BUILDS_STRUCTURE) != 0;
	}

	public boolean isBuildAttributesRole() {
		return (buildType & BUILDS_ATTRIBUTES) != 0;
	}

	public boolean isCadRepresentationRole() {
		return (buildType & BUILDS_CAD_REPRESENTATION) != 0;
	}

	public String getApplicationTag() {
		return Long.toString(uniqueID);
	}
}
