package wt.ixb.handlers.forclasses.attr;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.part.LineNumber;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.part.WTPartUsageLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForWTPartUsageLinkAttr extends AttributeExporterImporterTemplate
{
	private static final String FIND_NUMBER = "findNumber";
	private static final String AMOUNT = "quantity/amount";
	private static final String UNIT = "quantity/unit";
	private static final String LINE_NUMBER = "lineNumber";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
	{
		WTPartUsageLink link = (WTPartUsageLink) ob;
		if (link.getFindNumber() != null)
			element.addValue(FIND_NUMBER, link.getFindNumber());
		if (link.getQuantity() != null) {
			IxbElement quantity = element.addElement("quantity");
			quantity.addValue("amount", Double.toString(link.getQuantity().getAmount()));
			if (link.getQuantity().getUnit() != null)
				quantity.addValue("unit", link.getQuantity().getUnit().toString());
		}
		if (link.getLineNumber() != null)
			element.addValue(LINE_NUMBER, Long.toString(link.getLineNumber().getValue()));
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		WTPartUsageLink link = (WTPartUsageLink) ob;
		try {
			if (element.getValue(FIND_NUMBER) != null)
				link.setFindNumber(element.getValue(FIND_NUMBER));
			if (element.getValue(AMOUNT) != null) {
				String unit = element.getValue(UNIT);
				link.setQuantity(Quantity.newQuantity(Double.parseDouble(element.getValue(AMOUNT)),
						unit == null ? null : QuantityUnit.toQuantityUnit(unit)));
			}
			if (element.getValue(LINE_NUMBER) != null)
				link.setLineNumber(LineNumber.newLineNumber(Long.parseLong(element.getValue(LINE_NUMBER))));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return link;
	}
}
