package wt.generic;

import wt.util.WTException;
import wt.vc.baseline.Baseline;

public interface GenericService
{
	Baseline getDefaultBaseline(Genericizable genericizable) throws WTException;
}
