package wt.vc.baseline;

import wt.util.WTException;

public class BaselineMember extends _BaselineMember {

	static final long serialVersionUID = 1;

	public static BaselineMember newBaselineMember(Baseline baseline, Baselineable baselineable) throws WTException {
		BaselineMember member = new BaselineMember();
		member.initialize(baseline, baselineable);
		return member;
	}
}
