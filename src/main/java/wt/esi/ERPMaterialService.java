package wt.esi;

import wt.associativity.NCServerHolder;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.method.RemoteInterface;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.views.View;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;

@RemoteInterface
public interface ERPMaterialService {

    public ERPMaterial findERPMaterial(long erpMaterialSetOID, String revisionLabel) throws WTException;

    public ERPMaterial navigateERPMaterialLink(ViewManageable viewManageable) throws WTException;

    public ERPMaterial navigateERPMaterialLink(ViewManageable viewManageable, NCServerHolder ncholder) throws WTException;

    public ERPMaterial navigateERPMaterialLink(ViewManageable viewManageable, NCServerHolder ncholder, View view) throws WTException;

    public WTKeyedMap navigateERPMaterialLink(WTCollection viewManageables) throws WTException;

    public WTKeyedMap navigateERPMaterialLink(WTCollection viewManageables, NCServerHolder ncholder) throws WTException;

    public WTKeyedMap navigateERPMaterialLink(WTCollection viewManageables, NCServerHolder ncholder, View view) throws WTException;

    public ERPMaterialSet findERPMaterialSet(Mastered master) throws WTException;

    public WTCollection navigateERPPartSpecificPlantDataLink(ViewManageable viewManageable, boolean isERPMaterialMaster) throws WTException;

    public WTCollection navigateERPPartSpecificPlantDataLink(ViewManageable viewManageable, NCServerHolder ncholder, boolean isERPMaterialMaster) throws WTException;

    public WTCollection navigateERPPartSpecificPlantDataLink(ViewManageable viewManageable, NCServerHolder ncholder, View view, boolean isERPMaterialMaster) throws WTException;

    public WTKeyedMap navigateERPPartSpecificPlantDataLink(WTCollection viewManageables, boolean isERPMaterialMaster) throws WTException;

    public WTKeyedMap navigateERPPartSpecificPlantDataLink(WTCollection viewManageables, NCServerHolder ncholder, boolean isERPMaterialMaster) throws WTException;

    public WTKeyedMap navigateERPPartSpecificPlantDataLink(WTCollection viewManageables, NCServerHolder ncholder, View view, boolean isERPMaterialMaster) throws WTException;

    public boolean isPlantPresent(ERPMaterial ermat, ViewReference viewRef) throws WTException;

    public WTKeyedMap navigateDescribedBys(WTCollection iterations) throws WTException;

    public WTKeyedMap navigateDescribedBys(WTCollection iterations, NCServerHolder ncholder) throws WTException;

    public WTKeyedMap navigateDescribedBys(WTCollection iterations, NCServerHolder ncholder, View view) throws WTException;

    public WTKeyedMap navigateReferences(WTCollection iterations) throws WTException;

    public WTKeyedMap navigateReferences(WTCollection iterations, NCServerHolder ncholder) throws WTException;

    public WTKeyedMap navigateReferences(WTCollection iterations, NCServerHolder ncholder, View view) throws WTException;

    public WTKeyedMap navigateEPMDescribedBys(WTCollection iterations) throws WTException;

    public WTKeyedMap navigateEPMDescribedBys(WTCollection iterations, NCServerHolder ncholder) throws WTException;

    public WTKeyedMap navigateEPMDescribedBys(WTCollection iterations, NCServerHolder ncholder, View view) throws WTException;
}
