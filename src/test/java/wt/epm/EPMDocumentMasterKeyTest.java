package wt.epm;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM: a CAD document master stored through
 * the persistence manager gets its semantic key (EPMDocumentMasterKey, its number) from the
 * identity service, and deleting the master removes the key with it.
 */
public class EPMDocumentMasterKeyTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static QueryResult keys(String number) throws Exception {
		QuerySpec spec = new QuerySpec(EPMDocumentMasterKey.class);
		spec.appendWhere(new SearchCondition(EPMDocumentMasterKey.class, EPMDocumentMasterKey.KEY, SearchCondition.EQUAL, number), new int[] { 0 });
		return PersistenceHelper.manager.find(spec);
	}

	@Test
	public void storesAndRemovesKeyWithMaster() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("MasterKeyTest" + System.nanoTime());
			try {
				String number = "N" + System.nanoTime();
				EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
				master.setNumber(number);
				master.setName("n");
				master.setCADName(number + ".prt");
				master.setContainerReference(WTContainerRef.newWTContainerRef(container));
				master = (EPMDocumentMaster) PersistenceHelper.manager.store(master);
				assertEquals(1, keys(number).size());
				PersistenceHelper.manager.delete(master);
				assertEquals(0, keys(number).size());
			} finally {
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}
}
