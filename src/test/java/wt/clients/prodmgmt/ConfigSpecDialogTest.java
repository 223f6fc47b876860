package wt.clients.prodmgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Button;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.lifecycle.State;
import wt.part.WTPartHelper;
import wt.pom.Transaction;
import wt.session.SessionContext;
import wt.session.SessionHelper;

public class ConfigSpecDialogTest {

	@BeforeClass
	public static void startServices() throws Exception {
		EventQueue.invokeAndWait(() -> {
			try {
				InProcessServer.start();
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@AfterClass
	public static void stopServices() throws Exception {
		EventQueue.invokeAndWait(InProcessServer::stop);
	}

	@Test
	public void okSavesTheUsersPartConfigSpec() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame parent = new Frame("ConfigSpecDialog test");
		State[] saved = new State[1];
		boolean[] enabled = new boolean[1];
		EventQueue.invokeAndWait(() -> {
			Transaction transaction = new Transaction();
			try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
				transaction.start();
				SessionHelper.manager.setAdministrator();
				parent.setSize(300, 200);
				parent.setVisible(true);
				ConfigSpecDialog dialog = new ConfigSpecDialog(parent, false);
				enabled[0] = dialog.btnOK.isEnabled();
				dialog.panConfigSpecPanel.stateChoice.setSelectedEnumeratedType(State.RELEASED);
				dialog.btnOK.dispatchEvent(new ActionEvent(dialog.btnOK, ActionEvent.ACTION_PERFORMED, "OK"));
				saved[0] = WTPartHelper.service.findWTPartConfigSpec().getStandard().getLifeCycleState();
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
			finally {
				transaction.rollback();
				parent.dispose();
			}
		});
		assertTrue(enabled[0]);
		assertEquals(State.RELEASED, saved[0]);
	}

	@Test
	public void cancelTellsListenersAndCloses() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame parent = new Frame("ConfigSpecDialog test");
		ConfigSpecDialog[] dialog = new ConfigSpecDialog[1];
		String[] command = new String[1];
		try {
			EventQueue.invokeAndWait(() -> {
				parent.setSize(300, 200);
				parent.setVisible(true);
				try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
					SessionHelper.manager.setAdministrator();
					dialog[0] = new ConfigSpecDialog(parent, false);
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
				dialog[0].addActionListener(e -> command[0] = e.getActionCommand());
				dialog[0].setVisible(true);
			});
			assertTrue(dialog[0].isShowing());
			assertEquals("Set Configuration Specification", dialog[0].getTitle());
			assertEquals("OK", dialog[0].btnOK.getLabel());
			Button cancel = dialog[0].btnCancel;
			EventQueue.invokeAndWait(() -> cancel.dispatchEvent(new ActionEvent(cancel, ActionEvent.ACTION_PERFORMED, "Cancel")));
			assertEquals(ConfigSpecDialog.CANCEL, command[0]);
			assertFalse(dialog[0].isShowing());
		}
		finally {
			if (dialog[0] != null)
				dialog[0].dispose();
			parent.dispose();
		}
	}
}
