package wt.fv.master;

import java.util.List;

import wt.fc.ObjectReference;
import wt.util.WTException;

public interface MasterServiceSvr {

	void queuePredictiveCaching(ObjectReference vaultRef, List holderRefs, boolean immediate) throws WTException;
}
