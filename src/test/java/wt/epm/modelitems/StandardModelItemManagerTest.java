package wt.epm.modelitems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.epm.workspaces.EPMUpdateCounter;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.vc.ControlBranch;
import wt.vc.IterationIdentifier;
import wt.vc.VersionControlHelper;

/**
 * Starts the services of wt.services.properties in this JVM and stores a model item as a migration
 * does (no working context): the model item service stores its new master first and, when the
 * transaction finishes, gives the item its workspace update counter; a direct delete of the item is refused.
 */
public class StandardModelItemManagerTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static QueryResult find(Class type, String attribute, long id) throws Exception {
		QuerySpec spec = new QuerySpec(type);
		spec.appendWhere(new SearchCondition(type, attribute, SearchCondition.EQUAL, Long.valueOf(id)), new int[] { 0 });
		return PersistenceHelper.manager.find(spec);
	}

	@Test
	public void storesNewMasterAndCounterWithItem() throws Exception {
		assertTrue(ModelItemHelper.manager instanceof StandardModelItemManager);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			MethodContext.getContext().put("wt.epm.EPMDocumentManager.WBM_CONTEXT_KEY", Boolean.TRUE);
			ExchangeContainer container = InProcessServer.storeWithDomains("ModelItemTest" + System.nanoTime());
			Cabinet cabinet = FolderHelper.service.createCabinet("ModelItemTest" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			ControlBranch branch = (ControlBranch) PersistenceHelper.manager.store(new ControlBranch());
			ModelItemMaster master = new ModelItemMaster();
			ModelItem item = new ModelItem();
			try {
				master.setUniqueId("U" + System.nanoTime());
				master.setItemType(ModelItemType.toModelItemType("COMPONENT"));
				item.setName("item");
				item.setMaster(master);
				VersionControlHelper.setIterationIdentifier(item, IterationIdentifier.newIterationIdentifier());
				item.getIterationInfo().setBranchId(PersistenceHelper.getObjectIdentifier(branch).getId());
				FolderHelper.assignLocation(item, cabinet);
				item = (ModelItem) PersistenceHelper.manager.store(item);

				assertTrue(PersistenceHelper.isPersistent(item.getMaster()));
				QueryResult counters = find(EPMUpdateCounter.class, "trackableReference.key.id", PersistenceHelper.getObjectIdentifier(item).getId());
				assertEquals(1, counters.size());
				assertEquals(0, ((EPMUpdateCounter) counters.nextElement()).getCounter());
				try {
					PersistenceHelper.manager.delete(item);
					fail();
				} catch (WTException e) {
					assertTrue(e.getMessage().contains("removeModelItems"));
				}
			} finally {
				MethodContext.getContext().remove("wt.epm.EPMDocumentManager.WBM_CONTEXT_KEY");
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				MethodContext.getContext().put("wt.epm.modelitems.ModelItemCustodian.REMOVE_MODEL_ITEM_IN_PROGRESS", Boolean.TRUE);
				if (PersistenceHelper.isPersistent(item)) {
					for (QueryResult found = find(EPMUpdateCounter.class, "trackableReference.key.id", PersistenceHelper.getObjectIdentifier(item).getId()); found.hasMoreElements();)
						PersistenceHelper.manager.delete((Persistable) found.nextElement());
					PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(item)));
				}
				if (PersistenceHelper.isPersistent(master))
					PersistenceHelper.manager.delete(master);
				InProcessServer.removeBranch(PersistenceHelper.getObjectIdentifier(branch).getId());
				PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	@Test
	public void masterReadsBackItsTypeFromObjectStream() throws Exception {
		ModelItemMaster master = ModelItemMaster.newModelItemMaster("U" + System.nanoTime(), ModelItemType.toModelItemType("COMPONENT"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(master);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals(master.getItemType(), ((ModelItemMaster) in.readObject()).getItemType());
		}
	}
}
