package wt.generic;

import wt.util.WTException;
import wt.vc.baseline.Baseline;

public class DefaultBaselineLink extends _DefaultBaselineLink
{
	static final long serialVersionUID = 1;

	public static DefaultBaselineLink newDefaultBaselineLink(Baseline baseline, Genericizable genericizable) throws WTException
	{
		DefaultBaselineLink link = new DefaultBaselineLink();
		link.initialize(baseline, genericizable);
		return link;
	}
}
