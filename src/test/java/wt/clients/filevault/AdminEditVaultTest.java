package wt.clients.filevault;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.Test;

import wt.InProcessServer;
import wt.clients.gui.MessageDialog;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fv.FvHost;
import wt.fv.FvVault;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Loads the file vault configuration as the administrator's screens do (FvMountInfoMaster, which asks the file vault
 * and master services for the site's vaults and folders) with the services started on the event thread, and opens
 * the vault editor on a stored vault of the local master site (the one the inter-server communication service made, or
 * one of the test's own on a database without it, which the service would refuse to delete).
 */
public class AdminEditVaultTest {

	private interface Step {
		void run() throws Exception;
	}

	private static void onEventThread(Step step) throws Exception {
		EventQueue.invokeAndWait(() -> {
			try {
				step.run();
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	private static String dismissDialogs() throws Exception {
		String shown = null;
		for (Window w : Window.getWindows())
			if (w instanceof MessageDialog && w.isShowing()) {
				shown = w.toString();
				EventQueue.invokeAndWait(w::dispose);
			}
		return shown;
	}

	private static boolean shows(Container container, String text) {
		for (Component c : container.getComponents())
			if (c instanceof JTextField && text.equals(((JTextField) c).getText()) && c.isShowing()
					|| c instanceof Container && shows((Container) c, text))
				return true;
		return false;
	}

	@Test
	public void opensOnAStoredVault() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		List<Persistable> stored = new ArrayList<Persistable>();
		ExchangeContainer[] exchange = new ExchangeContainer[1];
		FvVault[] vault = new FvVault[1];
		FvMountInfoMaster[] master = new FvMountInfoMaster[1];
		SessionContext.TempSessionContext[] session = new SessionContext.TempSessionContext[1];
		AdminEditVault[] window = new AdminEditVault[1];
		onEventThread(InProcessServer::start);
		try {
			onEventThread(() -> {
				session[0] = new SessionContext.TempSessionContext();
				SessionHelper.manager.setAdministrator();
				SessionServerHelper.manager.setAccessEnforced(false);
				exchange[0] = InProcessServer.storeWithDomains("VaultTest" + System.nanoTime());
				StandardManager containers = (StandardManager) ServiceFactory.getManagerImpl(WTContainerHelper.service);
				containers.shutdown();
				containers.startup();
				Site site = InterSvrComHelper.service.getLocalSite();
				if (site == null) {
					site = Site.newSite();
					site.setName("master" + System.nanoTime());
					site.setUrl("http://localhost/master" + System.nanoTime());
					site.setLocalMaster(true);
					stored.add(0, PersistenceHelper.manager.store(site));
				}
				vault[0] = FvVault.newFvVault();
				vault[0].setName("vault" + System.nanoTime());
				vault[0].setSite(site);
				vault[0] = (FvVault) PersistenceHelper.manager.store(vault[0]);
				stored.add(0, vault[0]);
				master[0] = FvMountInfoMaster._createFvMountInfoMaster(null, true);
			});
			Long id = Long.valueOf(PersistenceHelper.getObjectIdentifier(vault[0]).getId());
			EventQueue.invokeLater(() -> {
				window[0] = new AdminEditVault("Update Vault", master[0], id);
				window[0].setVisible(true);
			});
			String dialog = null;
			for (int i = 0; i < 100 && window[0] == null && dialog == null; i++) {
				dialog = dismissDialogs();
				Thread.sleep(100);
			}
			assertTrue(String.valueOf(dialog), dialog == null);
			assertNotNull(window[0]);
			String name = vault[0].getName();
			onEventThread(() -> assertTrue(shows(window[0].getContentPane(), name)));
		}
		finally {
			dismissDialogs();
			if (window[0] != null)
				EventQueue.invokeAndWait(window[0]::dispose);
			onEventThread(() -> {
				try {
					for (Persistable object : stored) {
						if (object instanceof Site) {
							QuerySpec hosts = new QuerySpec(FvHost.class);
							hosts.appendWhere(new SearchCondition(FvHost.class, FvHost.SITE_REFERENCE + ".key.id", SearchCondition.EQUAL,
									PersistenceHelper.getObjectIdentifier(object).getId()), new int[] { 0 });
							for (QueryResult found = PersistenceHelper.manager.find(hosts); found.hasMoreElements();)
								PersistenceHelper.manager.delete((Persistable) found.nextElement());
							PersistenceServerHelper.manager.remove(object);
						}
						else
							PersistenceHelper.manager.delete(object);
					}
				}
				finally {
					try {
						if (exchange[0] != null)
							InProcessServer.deleteWithDomains(exchange[0]);
					}
					finally {
						if (session[0] != null)
							session[0].close();
						InProcessServer.stop();
					}
				}
			});
		}
	}
}
