package wt.clients.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.ResourceBundle;

import org.junit.Test;

import wt.InProcessServer;
import wt.clients.AppletHost;
import wt.fc.PersistenceHelper;
import wt.intersvrcom.Site;

public class SiteManagerTest {

	private static <T extends Window> T showing(Class<T> type, Window owner) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.getOwner() == owner && w.isShowing())
					return type.cast(w);
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	@Test
	public void siteListOpensAndCreateShowsSiteDialog() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		SiteManager applet = new SiteManager();
		Frame frame = new Frame("SiteManager");
		try {
			AppletHost.open(frame, applet, 900, 500, Collections.emptyMap());
			EventQueue.invokeAndWait(() -> {
				applet.setVisible(true);
				applet.validate();
			});
			ResourceBundle rb = ResourceBundle.getBundle("wt.clients.site.SiteResource");
			EventQueue.invokeAndWait(() -> {
				assertEquals(rb.getString("61"), applet.label1.getText());
				assertEquals(rb.getString("5"), applet.createButton.getText());
				assertTrue(applet.createButton.isShowing());
			});
			EventQueue.invokeLater(() -> applet.createButton.dispatchEvent(
					new ActionEvent(applet.createButton, ActionEvent.ACTION_PERFORMED, "Create")));
			SiteCreate create = showing(SiteCreate.class, frame);
			assertEquals(rb.getString("25"), create.getTitle());
			EventQueue.invokeAndWait(() -> create.okButton.dispatchEvent(
					new ActionEvent(create.okButton, ActionEvent.ACTION_PERFORMED, "OK")));
			EventQueue.invokeAndWait(() -> assertEquals(rb.getString("30"), create.messageLabel.getText()));
			EventQueue.invokeAndWait(create::dispose);
		}
		finally {
			EventQueue.invokeAndWait(frame::dispose);
		}
	}

	@Test
	public void aDeletedSiteIsNoLongerFound() throws Exception {
		InProcessServer.start();
		try {
			Site site = Site.newSite();
			site.setName("deleted" + System.nanoTime());
			site.setUrl("http://localhost/" + site.getName());
			site.setReplica(true);
			PersistenceHelper.manager.store(site);
			SiteInfoMaster info = SiteInfoMaster._getSiteInfoMaster();
			info.deleteSite(site.getName());
			assertNull(info.getSite(site.getName()));
		}
		finally {
			InProcessServer.stop();
		}
	}
}
