package wt.inf.container;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.Set;

import org.junit.Test;

import wt.ChildJvm;
import wt.InProcessServer;
import wt.admin.InstallTest;
import wt.folder.FolderHelper;
import wt.inf.template.ContainerTemplateHelper;
import wt.inf.template.DefaultWTContainerTemplate;
import wt.inf.template.StandardContainerTemplateService;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.services.ServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * After wt.admin.Install wcadmin (server manager on port 5537), a program on the method server asks the container service
 * who may create an organization context under the site: wcadmin (a site administrator) may, a new user may not, and
 * WTContainerHelper.service.create of an organization context from a template of the site refuses that user; the
 * template is deleted again, as its cabinet goes with the site.
 */
public class OrgContainerCreateTest {

	@Test
	public void onlyASiteAdministratorCreatesAnOrganizationContext() throws Exception {
		ChildJvm jvm = new ChildJvm("5537");
		Set<Long> before = InstallTest.exchanges(null);
		Process serverManager = jvm.startServerManager();
		try {
			assertEquals("0\nwcadmin is a member of Administrators\n", jvm.install());
			String name = "OrgCreate" + System.currentTimeMillis();
			assertEquals("0\ntrue false \"" + name + "\" is not authorized to Create the \"Org Container\" object.\n",
					jvm.client(Create.class.getName(), name));
		}
		finally {
			try {
				jvm.client("wt.manager.RemoteServerManager", "stop");
			}
			finally {
				ChildJvm.stop(serverManager);
				InstallTest.exchanges(before);
			}
		}
	}

	public static class Create implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke("create", Create.class.getName(), null, new Class[] { String.class }, args));
		}

		public static String create(String name) throws Exception {
			ExchangeContainer site = WTContainerHelper.service.getExchangeContainer();
			WTContainerRef siteRef = WTContainerRef.newWTContainerRef(site);
			OrgContainer container = OrgContainer.newOrgContainer();
			SessionContext previous = SessionContext.newContext();
			SessionHelper.manager.setPrincipal("wcadmin");
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			WTUser user = WTUser.newWTUser(name);
			DefaultWTContainerTemplate stored;
			try {
				user.setLast(name);
				user = (WTUser) OrganizationServicesHelper.manager.createPrincipal(user);
				DefaultWTContainerTemplate template = DefaultWTContainerTemplate.newDefaultWTContainerTemplate(name, OrgContainer.class.getName());
				FolderHelper.assignLocation(template, site.getSystemCabinet());
				StandardContainerTemplateService templates = (StandardContainerTemplateService) ServiceFactory.getManagerImpl(ContainerTemplateHelper.service);
				container.setName(name);
				container.setContainerReference(siteRef);
				stored = (DefaultWTContainerTemplate) templates.createContainerTemplate(siteRef, template);
				container.setContainerTemplate(stored);
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
			String answer = WTContainerHelper.service.canCreate(OrgContainer.class, (WTUser) SessionHelper.manager.getPrincipal(), siteRef) + " "
					+ WTContainerHelper.service.canCreate(OrgContainer.class, user, siteRef);
			try {
				SessionHelper.manager.setPrincipal(name);
				WTContainerHelper.service.create(container);
				return answer + " created";
			}
			catch (WTException e) {
				return answer + " " + e.getLocalizedMessage(Locale.US);
			}
			finally {
				InProcessServer.removeWithBranch(stored);
				SessionContext.setContext(previous);
			}
		}
	}
}
