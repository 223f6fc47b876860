package wt.lifecycle;

import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

@RemoteInterface
public interface LifeCycleMethodService {

    public void deleteAllLCIterations(Object template) throws WTException;

    public void deleteLatestLCIteration(Iterated iterated, LifeCycleTemplate template) throws WTException, WTPropertyVetoException;
}
