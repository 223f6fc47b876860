package wt.esi;

import wt.associativity.NCServerHolder;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;
import wt.vc.views.ViewManageable;

public interface ERPMaterialService {

    public ERPMaterial findERPMaterial(long erpMaterialSetOID, String revisionLabel) throws WTException;

    public ERPMaterial navigateERPMaterialLink(ViewManageable viewManageable, NCServerHolder ncholder) throws WTException;

    public WTKeyedMap navigateDescribedBys(WTCollection iterations, NCServerHolder ncholder) throws WTException;
}
