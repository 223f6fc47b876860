package wt.ixb.epm.handlers.forclasses.attr;

import wt.epm.EPMDocument;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForEPMDocAttr extends AttributeExporterImporterTemplate
{
	private static final String DESCRIPTION = "description";
	private static final String DERIVED = "derived";
	private static final String PLACE_HOLDER = "placeHolder";
	private static final String FAMILY_TABLE_STATUS = "familyTableStatus";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
	{
		EPMDocument document = (EPMDocument) ob;
		if (document.getDescription() != null)
			element.addValue(DESCRIPTION, document.getDescription());
		element.addValue(DERIVED, document.isDerived());
		element.addValue(PLACE_HOLDER, document.isPlaceHolder());
		element.addValue(FAMILY_TABLE_STATUS, String.valueOf(document.getFamilyTableStatus()));
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		EPMDocument document = (EPMDocument) ob;
		try {
			document.setDescription(element.getValue(DESCRIPTION));
			Boolean derived = element.getBooleanValue(DERIVED);
			if (derived != null)
				document.setDerived(derived.booleanValue());
			Boolean placeHolder = element.getBooleanValue(PLACE_HOLDER);
			if (placeHolder != null)
				document.setPlaceHolder(placeHolder.booleanValue());
			if (element.getValue(FAMILY_TABLE_STATUS) != null)
				document.setFamilyTableStatus(Integer.parseInt(element.getValue(FAMILY_TABLE_STATUS)));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return document;
	}
}
