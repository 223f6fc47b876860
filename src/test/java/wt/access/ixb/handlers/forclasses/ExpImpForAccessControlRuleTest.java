package wt.access.ixb.handlers.forclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.access.AccessSelector;
import wt.access.WTAclEntry;
import wt.admin.AdminDomainRef;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.IXBExpImpStatus;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.clientAccess.ObjectExportParameters;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Exports an access control rule (its WTAclEntry, through ExpImpForAccessControlRule) of a container's domain, deletes
 * the domain's rules and imports the rule back: its principal is found from the exported principal reference
 * (ExpImpForWTPrincipalReferenceAttr), all in one transaction that is rolled back at the end.
 */
public class ExpImpForAccessControlRuleTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void accessControlRuleExportsAndImportsBackWithItsPrincipal() throws Exception {
		Transaction transaction = new Transaction();
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("IxbAcl" + System.nanoTime());
			WTContainerRef containerRef = WTContainerRef.newWTContainerRef(container);
			InProcessServer.setSiteContainer(container);
			AdminDomainRef domainRef = AdminDomainRef.newAdminDomainRef(container.getDefaultDomainReference());
			AccessPermissionSet read = new AccessPermissionSet();
			read.add(AccessPermission.READ);
			WTPrincipalReference administrator = WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal());
			AccessControlHelper.manager.createAccessControlRule(domainRef, AccessSelector.TOP_CLASS, null, administrator, read, new AccessPermissionSet());
			IXBExpImpStatus exported = IXBHelper.service.exportObjects(containerRef,
					new String[] { PersistenceHelper.getObjectIdentifier(entry(domainRef)).toString() }, new ObjectExportParameters());
			assertTrue(exported.getMessages().toString(), exported.getOutcome());
			AccessControlHelper.manager.deleteAccessControlRules(domainRef);
			assertEquals(0, Collections.list(AccessControlHelper.manager.getAccessPolicyRules(domainRef)).size());
			IXBExpImpStatus imported = IXBHelper.service.doImport(containerRef, null,
					new IXBStreamer(((IXBStreamer) exported.getStreamer()).getFile(), "stream_to_server"), false, null, false, false, null, null, null, Locale.US);
			assertTrue(imported.getMessages().toString(), imported.getOutcome());
			WTAclEntry entry = entry(domainRef);
			assertTrue(PersistenceHelper.isEquivalent(administrator.getPrincipal(), entry.getPrincipalReference().getPrincipal()));
			assertEquals("[" + AccessPermission.READ + "]", Collections.list(entry.getPermissions().elements()).toString());
		}
		finally {
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	private static WTAclEntry entry(AdminDomainRef domainRef) throws Exception {
		List rules = Collections.list(AccessControlHelper.manager.getAccessPolicyRules(domainRef));
		assertEquals(1, rules.size());
		QuerySpec query = new QuerySpec(WTAclEntry.class);
		query.appendWhere(new SearchCondition(WTAclEntry.class, WTAclEntry.ACL_REFERENCE + ".key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier((Persistable) rules.get(0)).getId()), new int[] { 0 });
		QueryResult entries = PersistenceHelper.manager.find(query);
		assertEquals(1, entries.size());
		return (WTAclEntry) entries.nextElement();
	}
}
