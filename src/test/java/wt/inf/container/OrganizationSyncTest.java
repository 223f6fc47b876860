package wt.inf.container;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.junit.Test;

import wt.ChildJvm;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.PersistenceHelper;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.OrganizationServicesHelper;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.session.SessionServerHelper;
import wt.workflow.notebook.Notebook;
import wt.workflow.notebook.NotebookHelper;

/**
 * After wt.admin.Install wcadmin (server manager on port 5525), a personal notebook of wcadmin stored in the System
 * domain is moved by OrganizationSync --users wcadmin, signed in as wcadmin, into wcadmin's own domain (User).
 */
public class OrganizationSyncTest {

	@Test
	public void movesTheUsersNotebooksToTheUsersDomain() throws Exception {
		ChildJvm jvm = new ChildJvm("5525");
		jvm.onInstalledSite(jetty -> {
			assertEquals("0\n[System]\n", jvm.client(Notebooks.class.getName(), "wcadmin", "store"));
			jvm.signedInClient(jetty, OrganizationSync.class.getName(), "--users", "wcadmin");
			assertEquals("0\n[User]\n", jvm.client(Notebooks.class.getName(), "wcadmin", "delete"));
		});
	}

	public static class Notebooks implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke("domains", Notebooks.class.getName(), null,
					new Class[] { String.class, String.class }, args));
		}

		public static String domains(String name, String action) throws Exception {
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				WTUser user = OrganizationServicesHelper.manager.getUser(name);
				if (action.equals("store")) {
					Notebook notebook = new Notebook();
					OwnershipHelper.setOwner(notebook, user);
					notebook.setPersonal(true);
					notebook.setDomainRef(AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN));
					PersistenceHelper.manager.store(notebook);
				}
				List<String> domains = new ArrayList<>();
				for (Enumeration notebooks = NotebookHelper.service.getNotebooks(user, true); notebooks.hasMoreElements();) {
					Notebook notebook = (Notebook) notebooks.nextElement();
					domains.add(((AdministrativeDomain) notebook.getDomainRef().getObject()).getName());
					if (action.equals("delete"))
						PersistenceHelper.manager.delete(notebook);
				}
				return domains.toString();
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}
	}
}
