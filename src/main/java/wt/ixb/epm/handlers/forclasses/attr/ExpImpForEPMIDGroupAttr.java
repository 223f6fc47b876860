package wt.ixb.epm.handlers.forclasses.attr;

import wt.epm.structure.EPMIDSpaceContainer;
import wt.epm.structure.EPMMemberLink;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;

public class ExpImpForEPMIDGroupAttr extends AttributeExporterImporterTemplate
{
	static final String ID_GROUP = "IDGroup";

	@Override
	public void exportAttribute(Object group, IxbElement element, Exporter exporter) throws WTException
	{
		if (group != null)
			element.addElement(ID_GROUP);
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		EPMMemberLink link = (EPMMemberLink) ob;
		if (element.getElement(ID_GROUP) != null && link.getIDGroupReference() == null && link.getIdentifierSpaceName() != null)
			((EPMIDSpaceContainer) link).addID(link.getIdentifierSpaceName(), link.getIdentifier());
		return link;
	}
}
