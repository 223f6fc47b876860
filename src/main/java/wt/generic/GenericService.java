package wt.generic;

import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.vc.baseline.Baseline;

@RemoteInterface
public interface GenericService
{
	Baseline getDefaultBaseline(Genericizable genericizable) throws WTException;
}
