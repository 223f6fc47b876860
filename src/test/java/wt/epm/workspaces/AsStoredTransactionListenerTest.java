package wt.epm.workspaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * With the services running, the baseline service (313) makes an as-stored configuration of a CAD document with another
 * CAD document as member; deleting the member (at commit the as-stored listener, AsStoredTransactionListener, follows
 * the deleted document to its configurations through the roles of EPMAsStoredMember) leaves the configuration with its
 * owner only, marked dirty.
 */
public class AsStoredTransactionListenerTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static EPMDocument store(Cabinet cabinet, WTContainerRef containerRef) throws Exception {
		String number = "AS" + System.nanoTime();
		EPMDocumentMaster master = EPMDocumentMaster.newEPMDocumentMaster();
		master.setNumber(number);
		master.setName(number);
		master.setCADName(number + ".prt");
		master.setContainerReference(containerRef);
		EPMDocument document = EPMDocument.newEPMDocument();
		document.setMaster((EPMDocumentMaster) PersistenceHelper.manager.store(master));
		WTContainerHelper.setContainer(document, containerRef);
		FolderHelper.assignLocation(document, cabinet);
		return (EPMDocument) PersistenceHelper.manager.store(document);
	}

	@Test
	public void deletedMemberLeavesTheConfiguration() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String name = "AsStoredTest" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			try {
				Cabinet cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test", containerRef);
				EPMDocument deleted = store(cabinet, containerRef);
				EPMDocument kept = store(cabinet, containerRef);
				EPMAsStoredConfig config = EPMBaselineHelper.service.createEPMAsStoredConfig(EPMConfigurationType.AS_CHECKED_IN,
						new Vector(Arrays.asList(kept)), new Vector(Arrays.asList(deleted)));

				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				PersistenceHelper.manager.delete(deleted);

				QuerySpec members = new QuerySpec(EPMAsStoredMember.class);
				members.appendWhere(new SearchCondition(EPMAsStoredMember.class, "roleAObjectRef.key.id", SearchCondition.EQUAL,
						Long.valueOf(PersistenceHelper.getObjectIdentifier(config).getId())), new int[] { 0 });
				QueryResult left = PersistenceHelper.manager.find(members);
				assertEquals(1, left.size());
				assertTrue(PersistenceHelper.isEquivalent(kept, ((EPMAsStoredMember) left.nextElement()).getRoleBObject()));
				assertTrue(((EPMAsStoredConfig) PersistenceHelper.manager.refresh(config)).dirty);
			} finally {
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}
}
