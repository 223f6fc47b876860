package wt.access;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.inf.container.ExchangeContainer;
import wt.org.WTPrincipalReference;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Rules can be given on access policy rules themselves: the administrator, granted full control of them in a domain,
 * passes the Delete check on them that deleteAccessControlRules makes first, and the domain's rules are gone.
 */
public class AccessPolicyRuleAccessTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void administratorDeletesTheRulesOfADomain() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			ExchangeContainer container = InProcessServer.storeWithDomains("AccessPolicyRuleAccessTest");
			AdminDomainRef domainRef = AdminDomainRef.newAdminDomainRef(container.getDefaultDomainReference());
			try {
				boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
				try {
					AccessControlHelper.manager.createAccessControlRule(domainRef, AccessPolicyRule.class.getName(), null,
							WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()), new AccessPermissionSet(
									AccessPermissionSet.ALL_PERMISSIONS), new AccessPermissionSet());
				}
				finally {
					SessionServerHelper.manager.setAccessEnforced(enforced);
				}
				AccessControlHelper.manager.deleteAccessControlRules(domainRef);
				assertFalse(AccessControlHelper.manager.getAccessPolicyRules(domainRef).hasMoreElements());
			}
			finally {
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	@Test
	public void ruleIsCheckedByTheRulesOfItsDomain() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			ExchangeContainer container = InProcessServer.storeWithDomains("AccessPolicyRuleReadTest");
			AdminDomainRef domainRef = AdminDomainRef.newAdminDomainRef(container.getDefaultDomainReference());
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				AccessControlHelper.manager.createAccessControlRule(domainRef, AccessPolicyRule.class.getName(), null,
						WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()), new AccessPermissionSet(
								AccessPermission.READ), new AccessPermissionSet());
				Object rule = AccessControlHelper.manager.getAccessPolicyRules(domainRef).nextElement();
				SessionServerHelper.manager.setAccessEnforced(true);
				assertTrue(AccessControlHelper.manager.hasAccess(rule, AccessPermission.READ));
				assertFalse(AccessControlHelper.manager.hasAccess(rule, AccessPermission.DELETE));
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(false);
				AccessControlHelper.manager.deleteAccessControlRules(domainRef);
				SessionServerHelper.manager.setAccessEnforced(enforced);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	@Test
	public void ruleIsNotDeletedThroughTheMapWithoutDelete() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			ExchangeContainer container = InProcessServer.storeWithDomains("AccessPolicyRuleMapTest");
			AdminDomainRef domainRef = AdminDomainRef.newAdminDomainRef(container.getDefaultDomainReference());
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				AccessControlHelper.manager.createAccessControlRule(domainRef, AccessPolicyRule.class.getName(), null,
						WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()), new AccessPermissionSet(
								AccessPermission.READ), new AccessPermissionSet());
				Persistable rule = (Persistable) AccessControlHelper.manager.getAccessPolicyRules(domainRef).nextElement();
				QuerySpec query = new QuerySpec(WTAclEntry.class);
				query.appendWhere(new SearchCondition(WTAclEntry.class, WTAclEntry.ACL_REFERENCE + ".key.id", SearchCondition.EQUAL,
						PersistenceHelper.getObjectIdentifier(rule).getId()), new int[] { 0 });
				WTKeyedHashMap rules = new WTKeyedHashMap();
				rules.put(rule, new WTHashSet(PersistenceHelper.manager.find(query)));
				SessionServerHelper.manager.setAccessEnforced(true);
				try {
					AccessControlServerHelper.manager.deleteAccessControlRules(rules, AccessControlManagerSvr.DeleteResolution.FORCE_DELETE);
					fail("deleted without Delete on the rule");
				}
				catch (NotAuthorizedException expected) {
				}
				SessionServerHelper.manager.setAccessEnforced(false);
				assertTrue(AccessControlHelper.manager.getAccessPolicyRules(domainRef).hasMoreElements());
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(false);
				AccessControlHelper.manager.deleteAccessControlRules(domainRef);
				SessionServerHelper.manager.setAccessEnforced(enforced);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}
}
