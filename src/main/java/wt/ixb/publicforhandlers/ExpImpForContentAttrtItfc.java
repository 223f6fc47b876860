package wt.ixb.publicforhandlers;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.util.WTException;

public interface ExpImpForContentAttrtItfc
{
    void exportObjectContents(Object obj, IxbElement objXML, Exporter exp) throws WTException;
}
