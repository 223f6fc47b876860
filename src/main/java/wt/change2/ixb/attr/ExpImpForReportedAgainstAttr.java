package wt.change2.ixb.attr;

import wt.change2.ReportedAgainst;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForReportedAgainstAttr extends AttributeExporterImporterTemplate {

	private static final String DESCRIPTION = "description";
	private static final String APPROVED_QUANTITY = "approvedQuantity";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
		ReportedAgainst link = (ReportedAgainst) ob;
		if (link.getDescription() != null)
			element.addValue(DESCRIPTION, link.getDescription());
		element.addValue(APPROVED_QUANTITY, Double.toString(link.getApprovedQuantity()));
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException {
		ReportedAgainst link = (ReportedAgainst) ob;
		try {
			link.setDescription(element.getValue(DESCRIPTION));
			String quantity = element.getValue(APPROVED_QUANTITY);
			if (quantity != null)
				link.setApprovedQuantity(Double.parseDouble(quantity));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return link;
	}
}
