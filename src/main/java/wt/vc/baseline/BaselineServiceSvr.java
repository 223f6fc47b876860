package wt.vc.baseline;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

public interface BaselineServiceSvr {

	Baseline addMembers(WTCollection members) throws WTException;
}
