package wt.epm.structure.occurrences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.structure.EPMMemberLink;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTKeyedHashMap;
import wt.occurrence.OccurrenceException;
import wt.occurrence.OccurrenceHelper;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * The occurrence service saves CAD uses occurrences of a member link up to the link's quantity: the EPM approval
 * delegate registered for EPMMemberLink refuses one more.
 */
public class EPMUsesOccurrenceCreationApprovalDelegateTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void refusesMoreOccurrencesThanTheLinksQuantity() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			EPMDocument doc = EPMDocument.newEPMDocument();
			PersistenceServerHelper.manager.insert(doc);
			EPMDocumentMaster master = (EPMDocumentMaster) EPMDocument.newEPMDocument().getMaster();
			PersistenceServerHelper.manager.insert(master);
			EPMMemberLink link = new EPMMemberLink();
			link.setUsedBy(doc);
			link.setUses(master);
			link.setQuantity(Quantity.newQuantity(2, QuantityUnit.EA));
			PersistenceServerHelper.manager.insert(link);
			try {
				WTKeyedHashMap two = new WTKeyedHashMap();
				two.put(occurrence(link), null);
				two.put(occurrence(link), null);
				OccurrenceHelper.service.saveUsesOccurrenceAndData(two);
				WTKeyedHashMap third = new WTKeyedHashMap();
				third.put(occurrence(link), null);
				try {
					OccurrenceHelper.service.saveUsesOccurrenceAndData(third);
					fail("a third occurrence of a link of quantity 2 was saved");
				}
				catch (OccurrenceException expected) {
				}
				assertEquals(2, occurrencesOf(link).size());
			}
			finally {
				for (QueryResult found = occurrencesOf(link); found.hasMoreElements();)
					PersistenceServerHelper.manager.remove((EPMUsesOccurrence) found.nextElement());
				PersistenceServerHelper.manager.remove(link);
				PersistenceServerHelper.manager.remove(doc);
				PersistenceServerHelper.manager.remove(master);
			}
		}
	}

	private static EPMUsesOccurrence occurrence(EPMMemberLink link) throws Exception {
		EPMUsesOccurrence occurrence = new EPMUsesOccurrence();
		occurrence.setLink(link);
		return occurrence;
	}

	private static QueryResult occurrencesOf(EPMMemberLink link) throws Exception {
		QuerySpec spec = new QuerySpec(EPMUsesOccurrence.class);
		spec.appendWhere(new SearchCondition(EPMUsesOccurrence.class, "linkReference.key.id", SearchCondition.EQUAL,
				Long.valueOf(PersistenceHelper.getObjectIdentifier(link).getId())), new int[] { 0 });
		return PersistenceHelper.manager.find(spec);
	}
}
