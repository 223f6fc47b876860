package wt.ixb.handlers.forclasses.attr;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.part.QuantityUnit;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForWTPartMasterAttr extends AttributeExporterImporterTemplate
{
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String DEFAULT_UNIT = "defaultUnit";
	private static final String END_ITEM = "endItem";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
	{
		WTPartMaster master = (WTPartMaster) (ob instanceof WTPart ? ((WTPart) ob).getMaster() : ob);
		element.addValue(NUMBER, master.getNumber());
		element.addValue(NAME, master.getName());
		if (master.getDefaultUnit() != null)
			element.addValue(DEFAULT_UNIT, master.getDefaultUnit().toString());
		element.addValue(END_ITEM, Boolean.toString(master.isEndItem()));
		IxbHndHelper.addMasterUfidInfoToExport(master, element, exporter);
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		WTPart part = (WTPart) ob;
		try {
			if (element.getValue(NUMBER) != null)
				part.setNumber(element.getValue(NUMBER));
			if (element.getValue(NAME) != null)
				part.setName(element.getValue(NAME));
			if (element.getValue(DEFAULT_UNIT) != null)
				part.setDefaultUnit(QuantityUnit.toQuantityUnit(element.getValue(DEFAULT_UNIT)));
			if (element.getValue(END_ITEM) != null)
				part.setEndItem(Boolean.parseBoolean(element.getValue(END_ITEM)));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return part;
	}
}
