package wt.ixb.epm.handlers.forclasses.attr;

import java.util.Enumeration;

import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.occurrences.EPMUsesOccurrence;
import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.occurrence.OccurrenceHelper;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForEPMUsesOccurrenceAttr extends AttributeExporterImporterTemplate
{
	private static final String OCCURRENCE = "EPMUsesOccurrence";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
	{
		QuerySpec query = new QuerySpec(EPMUsesOccurrence.class);
		query.appendWhere(new SearchCondition(EPMUsesOccurrence.class, "linkReference.key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier((EPMMemberLink) ob).getId()), new int[] { 0 });
		QueryResult occurrences = PersistenceHelper.manager.find((StatementSpec) query);
		while (occurrences.hasMoreElements()) {
			EPMUsesOccurrence occurrence = (EPMUsesOccurrence) occurrences.nextElement();
			IxbElement occurrenceElement = element.addElement(OCCURRENCE);
			occurrenceElement.addValue("name", occurrence.getName());
			occurrenceElement.addValue("usesOccurrenceIdentifier", occurrence.getUsesOccurrenceIdentifier());
			if (occurrence.getUsesOccurrenceGlobalId() != null)
				occurrenceElement.addValue("occGlobalId", occurrence.getUsesOccurrenceGlobalId());
		}
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		Enumeration elements = element.getElements(OCCURRENCE);
		if (elements == null || !elements.hasMoreElements())
			return ob;
		WTKeyedHashMap occurrences = new WTKeyedHashMap();
		try {
			while (elements.hasMoreElements()) {
				IxbElement occurrenceElement = (IxbElement) elements.nextElement();
				EPMUsesOccurrence occurrence = new EPMUsesOccurrence();
				occurrence.setLink((EPMMemberLink) ob);
				occurrence.setName(occurrenceElement.getValue("name"));
				occurrence.setUsesOccurrenceIdentifier(Long.parseLong(occurrenceElement.getValue("usesOccurrenceIdentifier")));
				occurrence.setUsesOccurrenceGlobalId(occurrenceElement.getValue("occGlobalId"));
				occurrences.put(occurrence, new WTHashSet());
			}
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		OccurrenceHelper.service.saveUsesOccurrenceAndData(occurrences);
		return ob;
	}
}
