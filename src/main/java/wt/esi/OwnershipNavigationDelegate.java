package wt.esi;

import wt.associativity.NCServerHolder;
import wt.fc.ObjectReference;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;
import wt.vc.views.View;
import wt.vc.views.ViewManageable;

public interface OwnershipNavigationDelegate {

    public ViewManageable navigateToOwner(ViewManageable leaf, View view, Variation1 variation1, Variation2 variation2, NCServerHolder holder, View equivalenceView) throws WTException;

    public boolean areViewVariationsDifferent(ViewManageable manageable, View view, Variation1 variation1, Variation2 variation2);

    public ObjectReference navigateUpstream(Iterated iterated);
}
