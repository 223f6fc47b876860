package wt.vc.views;

import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@RemoteInterface
public interface ViewService {

    public View[] getAllViews() throws WTException;

    public View getView(String viewName) throws WTException;

    public ViewManageable newBranchForViewAndVariations(ViewManageable version, String viewName, Variation1 variation1, Variation2 variation2) throws WTException, WTPropertyVetoException;

    public boolean areVariationsEnabled(wt.inf.container.WTContainerRef containerRef) throws WTException;
}
