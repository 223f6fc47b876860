package wt.change2.ixb;

import wt.change2.WTChangeOrder2;
import wt.change2.ixb.attr.ExpImpForChangeItemMasterAttr;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;
import wt.vc.Mastered;
import wt.vc.Versioned;

public class ExpImpForWTChangeOrder2 extends ExpImpForVersionableChangeItem
{
    @Override
    protected String getRootTag()
    {
        return "WTChangeOrder2";
    }

    @Override
    public String getObjectClassName()
    {
        return "wt.change2.WTChangeOrder2";
    }

    @Override
    public String getObjectMasterClassName()
    {
        return "wt.change2.WTChangeOrder2Master";
    }

    @Override
    protected void exportObjectSpecificAttributes(Object ixbObject, IxbElement objElement, Exporter exporter) throws WTException
    {
        IxbHndHelper.exportAttribute(ExpImpForChangeItemMasterAttr.class, ixbObject, objElement, exporter);
    }

    @Override
    protected String getIxbObjectRef()
    {
        return "WTChangeOrder2Ref";
    }

    @Override
    public Versioned createNewObject(IxbElement element, Importer importer) throws WTException
    {
        return WTChangeOrder2.newWTChangeOrder2();
    }

    @Override
    public Versioned createEmptyObject(IxbElement objElement, Importer importer, Mastered master) throws WTException
    {
        Versioned wtObject = WTChangeOrder2.newWTChangeOrder2();
        try
        {
            wtObject.setMaster(master);
            return wtObject;
        }
        catch(Exception ex)
        {
            throw ex instanceof WTException ? (WTException)ex : new WTException(ex);
        }
    }

    @Override
    public int getImportPriority() throws WTException
    {
        return 60;
    }
}
