package wt.access;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.inf.container.ExchangeContainer;
import wt.org.WTPrincipalReference;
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
}
