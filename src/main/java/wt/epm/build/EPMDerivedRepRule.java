package wt.epm.build;

import wt.epm.EPMDocument;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMDerivedRepRule extends _EPMDerivedRepRule {
	static final long serialVersionUID = 1;

	public static EPMDerivedRepRule newEPMDerivedRepRule(EPMDocument buildSource, EPMDocument buildTarget, boolean direct) throws WTException {
		EPMDerivedRepRule rule = new EPMDerivedRepRule();
		rule.initialize();
		rule.setRoleAObject(buildSource);
		rule.setRoleBObject(buildTarget);
		try {
			rule.setDirect(direct);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return rule;
	}
}
