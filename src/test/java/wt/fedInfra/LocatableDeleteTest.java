package wt.fedInfra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlHelper;
import wt.access.AccessControlSurrogateMaster;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AccessPolicyRule;
import wt.access.AccessSelector;
import wt.access.WTAclEntry;
import wt.admin.AdminDomainRef;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fedInfra.collaboration.CollaborationInfo;
import wt.fedInfra.collaboration.CollaborationInfoHelper;
import wt.fedInfra.collaboration.RepositoryType;
import wt.inf.container.ExchangeContainer;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.org.WTPrincipalReference;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.ufid.Repository;

/**
 * A LocatableDelete request from another repository, run by the federation infrastructure service, deletes the local
 * object that the collaboration info maps the source's object id to.
 */
public class LocatableDeleteTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void deletesTheLocalObjectMappedToTheSourcesId() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			String guid = "guid-" + System.nanoTime();
			String source = guid + "|remote.example";
			String remoteId = AccessControlSurrogateMaster.class.getName() + ":" + System.nanoTime();
			Repository remote = (Repository) PersistenceHelper.manager.store(Repository.newRepository(guid, "remote.example"));
			AccessControlSurrogateMaster local = (AccessControlSurrogateMaster) PersistenceHelper.manager
					.store(AccessControlSurrogateMaster.newAccessControlSurrogateMaster());
			long localId = PersistenceHelper.getObjectIdentifier(local).getId();
			CollaborationInfo info = new CollaborationInfo();
			info.setRepositoryType(RepositoryType.LAST_KNOWN_REPOSITORY);
			info.setRepositoryID(source);
			info.setRemoteID(remoteId);
			info.setUpdateCount(1);
			ObjectReference localRef = ObjectReference.newObjectReference(local);
			CollaborationInfoHelper.service.storeCollaborationInfo(info, localRef);
			try {
				delete(LocatableDelete.ACTION_NAME, source, remoteId, null);
				QuerySpec spec = new QuerySpec(AccessControlSurrogateMaster.class);
				spec.appendWhere(new SearchCondition(AccessControlSurrogateMaster.class, "thePersistInfo.theObjectIdentifier.id",
						SearchCondition.EQUAL, localId), new int[] { 0 });
				assertEquals(0, PersistenceHelper.manager.find(spec).size());
			}
			finally {
				CollaborationInfo stored = CollaborationInfoHelper.service.getCollaborationInfo(localRef, RepositoryType.LAST_KNOWN_REPOSITORY);
				if (stored != null)
					PersistenceServerHelper.manager.remove(stored);
				PersistenceServerHelper.manager.remove(remote);
			}
		}
	}

	/**
	 * A BAC delete from another repository hands the policy rule entry that the collaboration info maps the source's id
	 * to to the delete processor registered for its class, which deletes it through the access control manager.
	 */
	@Test
	public void bacDeleteRemovesThePolicyRuleEntryMappedToTheSourcesId() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			String guid = "guid-" + System.nanoTime();
			String source = guid + "|bac.example";
			String remoteId = WTAclEntry.class.getName() + ":" + System.nanoTime();
			Repository remote = (Repository) PersistenceHelper.manager.store(Repository.newRepository(guid, "bac.example"));
			ExchangeContainer container = InProcessServer.storeWithDomains("bac-" + System.nanoTime());
			AdminDomainRef domain = AdminDomainRef.newAdminDomainRef(container.getDefaultDomainReference());
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				AccessControlHelper.manager.createAccessControlRule(domain, AccessSelector.TOP_CLASS, null,
						WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()), false,
						new AccessPermissionSet(AccessPermission.READ), new AccessPermissionSet(), new AccessPermissionSet());
				WTAclEntry entry = (WTAclEntry) PersistenceHelper.manager.find(entriesOf(domain)).nextElement();
				CollaborationInfo info = new CollaborationInfo();
				info.setRepositoryType(RepositoryType.LAST_KNOWN_REPOSITORY);
				info.setRepositoryID(source);
				info.setRemoteID(remoteId);
				info.setUpdateCount(1);
				CollaborationInfoHelper.service.storeCollaborationInfo(info, ObjectReference.newObjectReference(entry));
				delete(BACLocatableDelete.ACTION_NAME, source, remoteId, IXApplicationContext.BAC);
				assertEquals(0, PersistenceHelper.manager.find(entriesOf(domain)).size());
			}
			finally {
				QuerySpec infos = new QuerySpec(CollaborationInfo.class);
				infos.appendWhere(new SearchCondition(CollaborationInfo.class, "remoteID", SearchCondition.EQUAL, remoteId), new int[] { 0 });
				QuerySpec rules = new QuerySpec(AccessPolicyRule.class);
				rules.appendWhere(new SearchCondition(AccessPolicyRule.class, "selector.ownerRef.key.id", SearchCondition.EQUAL,
						domain.getObjectId().getId()), new int[] { 0 });
				for (QuerySpec spec : new QuerySpec[] { infos, entriesOf(domain), rules })
					for (QueryResult found = PersistenceServerHelper.manager.query(spec); found.hasMoreElements();)
						PersistenceServerHelper.manager.remove((Persistable) found.nextElement());
				InProcessServer.deleteWithDomains(container);
				PersistenceServerHelper.manager.remove(remote);
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}
	}

	private static QuerySpec entriesOf(AdminDomainRef domain) throws Exception {
		QuerySpec rules = new QuerySpec(AccessPolicyRule.class);
		rules.appendWhere(new SearchCondition(AccessPolicyRule.class, "selector.ownerRef.key.id", SearchCondition.EQUAL,
				domain.getObjectId().getId()), new int[] { 0 });
		QueryResult found = PersistenceHelper.manager.find(rules);
		long[] ids = new long[found.size() + 1];
		for (int i = 0; found.hasMoreElements(); i++)
			ids[i] = PersistenceHelper.getObjectIdentifier((Persistable) found.nextElement()).getId();
		QuerySpec spec = new QuerySpec(WTAclEntry.class);
		spec.appendWhere(new SearchCondition(WTAclEntry.class, "aclReference.key.id", ids), new int[] { 0 });
		return spec;
	}

	private static void delete(String action, String source, String remoteId, IXApplicationContext context) throws Exception {
		FederationActionRequestImpl request = new FederationActionRequestImpl();
		request.setSourceRepository(source);
		request.setAttribute("APPLICAITION_CONTEXT", context);
		request.addLocatableAction(action,
				Arrays.asList(FederationActionRequestImpl.createLocatablePackage("LocPackage", Collections.singleton(remoteId))));
		FederationActionResponseImpl response = new FederationActionResponseImpl();
		response.setTargetRepository(source);
		FederationInfrastructureServerHelper.service.performAction(request, response);
		assertNull(response.getNextError());
	}
}
