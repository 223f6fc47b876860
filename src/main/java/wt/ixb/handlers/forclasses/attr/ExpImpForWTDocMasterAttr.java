package wt.ixb.handlers.forclasses.attr;

import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForWTDocMasterAttr extends AttributeExporterImporterTemplate
{
	private static final String NUMBER = "number";
	private static final String NAME = "name";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
	{
		WTDocumentMaster master = (WTDocumentMaster) (ob instanceof WTDocument ? ((WTDocument) ob).getMaster() : ob);
		element.addValue(NUMBER, master.getNumber());
		element.addValue(NAME, master.getName());
		IxbHndHelper.addMasterUfidInfoToExport(master, element, exporter);
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		WTDocument document = (WTDocument) ob;
		try {
			if (element.getValue(NUMBER) != null)
				document.setNumber(element.getValue(NUMBER));
			if (element.getValue(NAME) != null)
				document.setName(element.getValue(NAME));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return document;
	}
}
