package wt.epm.build;

import wt.build.BuildSource;
import wt.part.WTPart;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMBuildRuleAssociationLink extends _EPMBuildRuleAssociationLink {
	static final long serialVersionUID = 1;

	public static EPMBuildRuleAssociationLink newEPMBuildRuleAssociationLink(BuildSource buildSource, WTPart buildTarget, long buildRuleID, int buildType) throws WTException {
		EPMBuildRuleAssociationLink link = new EPMBuildRuleAssociationLink();
		link.initialize(buildSource, buildTarget);
		try {
			link.setBuildRuleID(buildRuleID);
			link.setBuildType(buildType);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return link;
	}
}
