package wt.associativity;

import wt.util.WTException;
import wt.vc.views.View;

public interface IteratedNavigationCriteriaService {

    public View[] getExpansionCriteriaViews(NCServerHolder ncServerHolder) throws WTException;
}
