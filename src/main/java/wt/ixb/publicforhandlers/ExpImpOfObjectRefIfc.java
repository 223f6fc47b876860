package wt.ixb.publicforhandlers;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.util.WTException;

public interface ExpImpOfObjectRefIfc extends ImpOfObjectRefIfc {

	public void exportObjectRef(Object object, IxbElement parent, Exporter exporter) throws WTException;
}
