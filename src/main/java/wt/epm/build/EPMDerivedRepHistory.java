package wt.epm.build;

import wt.epm.EPMDocument;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMDerivedRepHistory extends _EPMDerivedRepHistory {
	static final long serialVersionUID = 1;

	public static EPMDerivedRepHistory newEPMDerivedRepHistory(EPMDocument builtBy, EPMDocument built, long buildRuleID, boolean direct, String asStoredName) throws WTException {
		EPMDerivedRepHistory history = new EPMDerivedRepHistory();
		history.initialize(builtBy, built);
		try {
			history.setBuildRuleID(buildRuleID);
			history.setDirect(direct);
			history.setAsStoredName(asStoredName);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return history;
	}
}
