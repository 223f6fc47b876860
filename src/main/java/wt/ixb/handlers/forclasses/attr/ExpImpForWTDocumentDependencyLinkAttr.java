package wt.ixb.handlers.forclasses.attr;

import wt.doc.WTDocumentDependencyLink;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForWTDocumentDependencyLinkAttr extends AttributeExporterImporterTemplate
{
	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
	{
		WTDocumentDependencyLink link = (WTDocumentDependencyLink) ob;
		if (link.getComment() != null)
			element.addValue(WTDocumentDependencyLink.COMMENT, link.getComment());
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		WTDocumentDependencyLink link = (WTDocumentDependencyLink) ob;
		try {
			link.setComment(element.getValue(WTDocumentDependencyLink.COMMENT));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return link;
	}
}
