package wt.lifecycle.utility.reassign;

import java.util.Properties;

import wt.inf.container.WTContainerRef;

public class LCReassignReport extends LCReassignAbstractUtility {

	public LCReassignReport(Properties props) throws Exception {
		super(props);
	}

	@Override
	public boolean execute() throws Exception {
		for (WTContainerRef containerRef : containerOIDsList) {
			printPreLCReassignReport(containerRef);
		}
		logger.output("Total objects eligible for reassignment: " + totalReassignEligibleObjCountForReport);
		return true;
	}
}
