package wt.fv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wt.ChildJvm;
import wt.fc.PersistenceHelper;
import wt.fv.FvVault;
import wt.intersvrcom.Site;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * Runs FolderToRootFolderConverter -vaults as the README does, in its own JVM against a server manager on port 5551,
 * signed in as the administrator of wt.admin.Install: the vault is found by name, processed on the method server in a
 * transaction of its own, and a vault without folders is reported back and left unconverted.
 */
public class FolderToRootFolderConverterTest {

	@Test
	public void reportsAVaultWithoutFolders() throws Exception {
		ChildJvm jvm = new ChildJvm("5551");
		String name = "converter" + System.nanoTime();
		jvm.onInstalledSite(jetty -> {
			try {
				assertEquals("0\n", jvm.client(Vaults.class.getName(), "store", name));
				String out = jvm.client("-Dwt.server.codebase=" + ChildJvm.webAppUrl(jetty), FolderToRootFolderConverter.class.getName(), "-user=wcadmin",
						"-password=wcadmin", "-vaults=" + name);
				assertTrue(out, out.contains("Folders in vault \"" + name + "\" of site \"" + name + "\" could not be converted")
						&& out.contains("has no folders"));
				assertEquals("0\nfalse\n", jvm.client(Vaults.class.getName(), "autoFolderCreate", name));
			}
			finally {
				jvm.client(Vaults.class.getName(), "delete", name);
			}
		});
	}

	/** Stores, reads and deletes a site with one vault, both named by the argument, on the method server. */
	public static class Vaults implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			Object result = RemoteMethodServer.getDefault().invoke(args[0], Vaults.class.getName(), null, new Class[] { String.class }, new Object[] { args[1] });
			if (result != null)
				System.out.println(result);
		}

		public static void store(String name) throws Exception {
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				Site site = Site.newSite();
				site.setName(name);
				site.setUrl("http://localhost/" + name);
				FvVault vault = FvVault.newFvVault();
				vault.setName(name);
				vault.setSite((Site) PersistenceHelper.manager.store(site));
				PersistenceHelper.manager.store(vault);
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}

		public static Boolean autoFolderCreate(String name) throws WTException {
			return Boolean.valueOf(vault(name).isAutoFolderCreate());
		}

		public static void delete(String name) throws WTException {
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				FvVault vault = vault(name);
				PersistenceHelper.manager.delete(vault);
				PersistenceHelper.manager.delete(vault.getSite());
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}

		private static FvVault vault(String name) throws WTException {
			QuerySpec spec = new QuerySpec(FvVault.class);
			spec.appendWhere(new SearchCondition(FvVault.class, FvVault.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
			return (FvVault) PersistenceHelper.manager.find((StatementSpec) spec).nextElement();
		}
	}
}
