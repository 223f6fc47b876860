package wt.ixb.epm.handlers.forclasses.attr;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForEPMDocumentMasterAttr extends AttributeExporterImporterTemplate
{
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String CAD_NAME = "CADName";
	private static final String DOC_TYPE = "epmDocType";
	private static final String DOC_SUB_TYPE = "epmDocSubType";
	private static final String OWNER_APPLICATION = "ownerApplication";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
	{
		EPMDocumentMaster master = (EPMDocumentMaster) (ob instanceof EPMDocument ? ((EPMDocument) ob).getMaster() : ob);
		element.addValue(NUMBER, master.getNumber());
		element.addValue(NAME, master.getName());
		if (master.getCADName() != null)
			element.addValue(CAD_NAME, master.getCADName());
		if (master.getDocType() != null)
			element.addValue(DOC_TYPE, master.getDocType().toString());
		if (master.getDocSubType() != null)
			element.addValue(DOC_SUB_TYPE, master.getDocSubType().toString());
		if (master.getOwnerApplication() != null)
			element.addValue(OWNER_APPLICATION, master.getOwnerApplication().toString());
		IxbHndHelper.addMasterUfidInfoToExport(master, element, exporter);
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		EPMDocumentMaster master = (EPMDocumentMaster) ((EPMDocument) ob).getMaster();
		if (master == null || PersistenceHelper.isPersistent(master))
			return ob;
		try {
			if (element.getValue(NAME) != null && !element.getValue(NAME).equals(master.getName()))
				master.setName(element.getValue(NAME));
			if (element.getValue(CAD_NAME) != null && !element.getValue(CAD_NAME).equals(master.getCADName()))
				master.setCADName(element.getValue(CAD_NAME));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return ob;
	}
}
