package wt.ixb.epm.handlers.forclasses.attr;

import java.util.Enumeration;

import wt.epm.structure.EPMIDGroup;
import wt.epm.structure.EPMIDSpaceRecord;
import wt.epm.structure.EPMMemberLink;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.ixb.epm.handlers.EPMHndHelper;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class ExpImpForEPMIDSpaceRecordAttr extends AttributeExporterImporterTemplate
{
	private static final String RECORD = "IDSpaceRecord";

	@Override
	public void exportAttribute(Object group, IxbElement element, Exporter exporter) throws WTException
	{
		if (group == null)
			return;
		QuerySpec query = new QuerySpec(EPMIDSpaceRecord.class);
		query.appendWhere(new SearchCondition(EPMIDSpaceRecord.class, "groupReference.key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier((EPMIDGroup) group).getId()), new int[] { 0 });
		QueryResult records = PersistenceHelper.manager.find((StatementSpec) query);
		while (records.hasMoreElements()) {
			EPMIDSpaceRecord record = (EPMIDSpaceRecord) records.nextElement();
			if (record.getID() == null)
				continue;
			IxbElement recordElement = element.addElement(RECORD);
			recordElement.addValue("spaceName", record.getSpaceName());
			recordElement.addValue("idClassname", record.getID().getClass().getName());
			recordElement.addValue("id", record.getID().toString());
		}
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		EPMMemberLink link = (EPMMemberLink) ob;
		Enumeration records = element.getElements(RECORD);
		while (records != null && records.hasMoreElements()) {
			IxbElement record = (IxbElement) records.nextElement();
			try {
				link.addID(record.getValue("spaceName"), EPMHndHelper.constructObject(record.getValue("idClassname"), record.getValue("id")));
			}
			catch (ReflectiveOperationException e) {
				throw new WTException(e);
			}
		}
		return link;
	}
}
