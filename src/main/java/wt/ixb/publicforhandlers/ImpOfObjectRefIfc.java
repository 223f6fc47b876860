package wt.ixb.publicforhandlers;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public interface ImpOfObjectRefIfc {

	public Object findObjectFromXML(IxbElement objectRefXML, Importer importer) throws WTException;

	public boolean objectExistPriorImport(IxbElement xml, Importer importer) throws WTException;
}
