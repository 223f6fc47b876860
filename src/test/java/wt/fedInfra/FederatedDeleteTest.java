package wt.fedInfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.folder.IteratedFolderMemberLink;
import wt.folder.StandardFolderService;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.method.MethodContext;
import wt.part.WTPart;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;
import wt.ufid.UfidMapping;
import wt.vc.ControlBranch;

/**
 * A FederatedDelete action from the repository that owns an object, run by the federation infrastructure service,
 * deletes the local replica that the package names by the owner's UFID. A local object's UFID names the local
 * repository by its guid, though the organization service's repository shares its domain.
 */
public class FederatedDeleteTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void deletesTheReplicaNamedByTheOwnersUfid() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			String guid = "guid-" + System.nanoTime();
			Repository owner = (Repository) PersistenceHelper.manager.store(Repository.newRepository(guid, "owner.example"));
			ExchangeContainer container = InProcessServer.storeWithDomains("FedDelete" + System.nanoTime());
			assertTrue(PersistenceHelper.isEquivalent(container, FederationInfrastructureHelper.getObjectOfUfid(
					FederationInfrastructureHelper.toUfidString(FederatableServerHelper.service.getUfid(container)))));
			Cabinet cabinet = FolderHelper.service.createCabinet("FedDelete" + System.nanoTime(), (AdminDomainRef) null, "test",
					WTContainerRef.newWTContainerRef(container));
			WTPart replica = WTPart.newWTPart("fed" + System.nanoTime(), "replica");
			ControlBranch branch = InProcessServer.newBranch(replica);
			WTContainerHelper.setContainer(replica, WTContainerRef.newWTContainerRef(container));
			FolderHelper.assignLocation(replica, cabinet);
			try {
				replica = (WTPart) PersistenceHelper.manager.store(replica);
				String remoteId = "wt.part.WTPart:" + System.nanoTime();
				FederatableServerHelper.service.assignAndStoreUfid(replica, new Ufid(remoteId, owner));
				String ufid = FederationInfrastructureHelper.toUfidString(new Ufid(remoteId, owner));
				FederationActionRequestImpl request = new FederationActionRequestImpl();
				request.setSourceRepository(guid + "|owner.example");
				request.addAction(FederationActionDelegate.FEDERATION_DELETE,
						Collections.singletonList(FederationActionRequestImpl.createFedPackage(ufid, Collections.singleton(ufid))));
				FederationActionResponseImpl response = new FederationActionResponseImpl();
				response.setTargetRepository(guid + "|owner.example");
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				FederationInfrastructureServerHelper.service.performAction(request, response);
				assertNull(response.getNextError());
				assertEquals(0, PersistenceHelper.manager.find(byId(WTPart.class, "thePersistInfo.theObjectIdentifier.id",
						PersistenceHelper.getObjectIdentifier(replica).getId())).size());
			}
			finally {
				MethodContext.getContext().put(StandardFolderService.OVERRIDE_ACCESS_FOR_MANAGER_DELETE, Boolean.TRUE);
				QuerySpec mappings = new QuerySpec(UfidMapping.class);
				mappings.appendWhere(new SearchCondition(UfidMapping.class, UfidMapping.REPOSITORY_GUID, SearchCondition.EQUAL, guid), new int[] { 0 });
				for (QuerySpec spec : new QuerySpec[] { mappings, byId(IteratedFolderMemberLink.class, "roleBObjectRef.key.branchId",
						PersistenceHelper.getObjectIdentifier(branch).getId()), byId(WTPart.class, "iterationInfo.branchId",
						PersistenceHelper.getObjectIdentifier(branch).getId()) })
					for (QueryResult found = PersistenceHelper.manager.find(spec); found.hasMoreElements();)
						PersistenceServerHelper.manager.remove((Persistable) found.nextElement());
				PersistenceHelper.manager.delete(cabinet);
				PersistenceHelper.manager.delete(branch);
				PersistenceHelper.manager.delete(owner);
				InProcessServer.deleteWithDomains((ExchangeContainer) PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(container)));
			}
		}
	}

	private static QuerySpec byId(Class<?> type, String attribute, long id) throws Exception {
		QuerySpec spec = new QuerySpec(type);
		spec.appendWhere(new SearchCondition(type, attribute, SearchCondition.EQUAL, Long.valueOf(id)), new int[] { 0 });
		return spec;
	}
}
