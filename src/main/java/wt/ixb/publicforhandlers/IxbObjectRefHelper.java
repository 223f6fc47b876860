package wt.ixb.publicforhandlers;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.util.WTException;

public class IxbObjectRefHelper
{
	public static void exportObjectRef(Object object, Class role, IxbElement parent, Exporter exporter) throws WTException
	{
		String className = object.getClass().getName();
		ClassExporter handler = exporter.ixbHandlersManager.getClassExporter(className, exporter.getDTD(), "default");
		if (!(handler instanceof ExpImpOfObjectRefIfc))
			throw new WTException("No " + className + " ObjectRef handler found for " + ReferenceHndHelper.createTypeTag(role) + "ObjectRef");
		IxbElement reference = parent.addElement(ReferenceHndHelper.createTypeTag(role) + "ObjectRef");
		reference.addValue("ClassName", className);
		((ExpImpOfObjectRefIfc) handler).exportObjectRef(object, reference, exporter);
	}
}
