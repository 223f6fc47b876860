package wt.ixb.epm.handlers.forclasses.attr;

import wt.epm.structure.EPMDependencyLink;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForEPMDependencyLinkAttr extends AttributeExporterImporterTemplate
{
	private static final String AS_STORED_CHILD_NAME = "asStoredChildName";
	private static final String DEP_TYPE = "depType";
	private static final String REQUIRED = "required";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
	{
		EPMDependencyLink link = (EPMDependencyLink) ob;
		if (link.getAsStoredChildName() != null)
			element.addValue(AS_STORED_CHILD_NAME, link.getAsStoredChildName());
		element.addValue(DEP_TYPE, link.getDepType());
		element.addValue(REQUIRED, link.isRequired());
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		EPMDependencyLink link = (EPMDependencyLink) ob;
		try {
			if (element.getValue(AS_STORED_CHILD_NAME) != null)
				link.setAsStoredChildName(element.getValue(AS_STORED_CHILD_NAME));
			Integer depType = element.getIntValue(DEP_TYPE);
			if (depType != null)
				link.setDepType(depType.intValue());
			Boolean required = element.getBooleanValue(REQUIRED);
			if (required != null)
				link.setRequired(required.booleanValue());
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return link;
	}
}
