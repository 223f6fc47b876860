package wt.ixb.publicforhandlers;

import wt.ixb.publicforapps.Importer;
import wt.util.WTException;

public class IxbRefHandlersManager {

	public static ImpOfObjectRefIfc getImpRefHandler(Importer importer, String className) throws WTException {
		ClassExporter handler = importer.ixbHandlersManager.getClassExporter(className, importer.getDTD(), "default");
		return handler instanceof ImpOfObjectRefIfc ? (ImpOfObjectRefIfc) handler : null;
	}
}
