package wt.clients.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.clients.AppletHost;
import wt.fc.PersistenceHelper;
import wt.org.WTOrganization;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

public class FindOrgPanelTest {

	@BeforeClass
	public static void startServices() throws Exception {
		EventQueue.invokeAndWait(() -> {
			try {
				InProcessServer.start();
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@AfterClass
	public static void stopServices() throws Exception {
		EventQueue.invokeAndWait(InProcessServer::stop);
	}

	@Test
	public void showsLocalizedSearchControls() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("FindOrgPanel test");
		try {
			FindOrgPanel panel = AppletHost.show(frame, FindOrgPanel::new, 400, 300);
			assertTrue(panel.isShowing());
			assertTrue(panel.orgList.isShowing());
			assertEquals("Organization Name:", panel.orgNameLabel.getText());
			assertEquals("Find Organization", panel.findOrgButton.getText());
			assertEquals(0, panel.orgList.getNumberOfRows());
		}
		finally {
			frame.dispose();
		}
	}

	@Test
	public void findsTheStoredOrganizationsOfAPattern() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		EventQueue.invokeAndWait(() -> {
			Frame frame = new Frame("FindOrgPanel find test");
			Transaction transaction = new Transaction();
			try {
				try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
					transaction.start();
					SessionHelper.manager.setAdministrator();
					SessionServerHelper.manager.setAccessEnforced(false);
					String name = "Org" + System.nanoTime();
					PersistenceHelper.manager.store(WTOrganization.newWTOrganization(name + "B"));
					PersistenceHelper.manager.store(WTOrganization.newWTOrganization(name + "A"));
					PersistenceHelper.manager.store(WTOrganization.newWTOrganization("Other" + name));
					FindOrgPanel panel = new FindOrgPanel();
					frame.add(panel);
					frame.setSize(400, 300);
					frame.setVisible(true);
					while (panel.serviceChoice.getItemCount() == 0 || !panel.serviceChoice.isEnabled())
						Thread.sleep(100L);
					panel.orgNameTextField.setText(name.toLowerCase() + "*");
					panel.findOrgButton.dispatchEvent(new ActionEvent(panel.findOrgButton, ActionEvent.ACTION_PERFORMED, "Find"));
					assertEquals(3, panel.orgList.getNumberOfRows());
					assertEquals(name + "A", panel.getSelectedOrg().getName());
				}
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
			finally {
				frame.dispose();
				transaction.rollback();
			}
		});
	}

	@Test
	public void aNameTheDirectoryRefusesLeavesTheSearchUsable() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		EventQueue.invokeAndWait(() -> {
			Frame frame = new Frame("FindOrgPanel refused name test");
			try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
				SessionHelper.manager.setAdministrator();
				FindOrgPanel panel = new FindOrgPanel();
				frame.add(panel);
				frame.setSize(400, 300);
				frame.setVisible(true);
				while (panel.serviceChoice.getItemCount() == 0 || !panel.serviceChoice.isEnabled())
					Thread.sleep(100L);
				panel.orgNameTextField.setText("O'N");
				panel.findOrgButton.dispatchEvent(new ActionEvent(panel.findOrgButton, ActionEvent.ACTION_PERFORMED, "Find"));
				assertEquals(0, panel.orgList.getNumberOfRows());
				assertTrue(panel.serviceChoice.isEnabled());
			}
			catch (Exception e) {
				throw new AssertionError(e);
			}
			finally {
				frame.dispose();
			}
		});
	}
}
