package wt.associativity;

import wt.fc.collections.WTCollection;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.vc.views.View;

@RemoteInterface
public interface IteratedNavigationCriteriaService {

    public View[] getExpansionCriteriaViews(NCServerHolder ncServerHolder) throws WTException;

    public WTCollection processInternal(WTCollection iterationsToProcess, NCServerHolder ncServerHolder) throws WTException;

    public WTCollection processExternal(WTCollection iterationsToProcess, NCServerHolder ncServerHolder) throws WTException;

    public WTCollection processLatest(WTCollection iterationsToProcess, NCServerHolder ncServerHolder) throws WTException;
}
