package wt.ixb.epm.handlers.forclasses.attr;

import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMObject;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;

public class ExpImpForEPMObjectAttr extends AttributeExporterImporterTemplate
{
	private static final String AUTHORING_APPLICATION = "authoringApplication";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
	{
		if (!(ob instanceof EPMObject))
			return;
		EPMAuthoringAppType application = ((EPMObject) ob).getAuthoringApplication();
		if (application != null)
			element.addValue(AUTHORING_APPLICATION, application.toString());
	}
}
