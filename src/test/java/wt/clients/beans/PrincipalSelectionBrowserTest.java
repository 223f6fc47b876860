package wt.clients.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

import org.junit.Test;

import wt.project.ActorRole;
import wt.project.Role;

public class PrincipalSelectionBrowserTest {

	@Test
	public void showsActorsAndRolesAndEnablesRemoveOnSelection() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("PrincipalSelectionBrowser test");
		PrincipalSelectionBrowser[] browser = new PrincipalSelectionBrowser[1];
		try {
			EventQueue.invokeAndWait(() -> {
				browser[0] = new PrincipalSelectionBrowser();
				frame.add(browser[0]);
				frame.setSize(750, 300);
				frame.setVisible(true);
			});
			PrincipalSelectionBrowser b = browser[0];
			assertTrue(b.isShowing());
			assertEquals(ActorRole.getActorRoleSet().length, b.actorList.getItemCount());
			assertEquals(Role.getRoleSet().length, b.roleList.getItemCount());

			Role role = Role.getRoleSet()[0];
			EventQueue.invokeAndWait(() -> {
				b.setSelectedParticipant(role);
				b.removeButton.setEnabled(false);
				b.selectedParticipantsList.selectRow(0);
			});
			assertTrue(b.getSelectedParticipants().contains(role));
			assertTrue(b.removeButton.isEnabled());
		}
		finally {
			frame.dispose();
		}
	}

	@Test
	public void packedBrowserFitsTheScreenAndAClickedTabShowsItsPage() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("PrincipalSelectionBrowser tabs");
		PrincipalSelectionBrowser b = new PrincipalSelectionBrowser();
		try {
			EventQueue.invokeAndWait(() -> {
				frame.add(b);
				frame.pack();
				frame.setVisible(true);
			});
			b.principalSelectionTabPanel.setCurrentPanelNdx(1);
			assertTrue(frame.getWidth() <= 1280);
			assertTrue(b.userSelectionTab.isVisible());
			assertFalse(b.groupSelectionTab.isVisible());
		}
		finally {
			frame.dispose();
		}
	}

	@Test
	public void addActsOnTheCurrentTabWhileAnotherBrowserHidesATab() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("PrincipalSelectionBrowser two browsers");
		PrincipalSelectionBrowser[] browser = new PrincipalSelectionBrowser[1];
		try {
			EventQueue.invokeAndWait(() -> {
				browser[0] = new PrincipalSelectionBrowser();
				frame.add(browser[0]);
				frame.setSize(750, 300);
				frame.setVisible(true);
				new PrincipalSelectionBrowser().setGroupSelectionTabVisible(false);
			});
			PrincipalSelectionBrowser b = browser[0];
			EventQueue.invokeAndWait(() -> {
				int roleTab = 0;
				while (b.principalSelectionTabPanel.getTabPanel(roleTab) != b.roleSelectionTab)
					roleTab++;
				try {
					b.principalSelectionTabPanel.setCurrentPanelNdx(roleTab);
				}
				catch (PropertyVetoException e) {
					throw new AssertionError(e);
				}
				b.roleList.select(0);
				for (ActionListener l : b.addButton.getActionListeners())
					l.actionPerformed(new ActionEvent(b.addButton, ActionEvent.ACTION_PERFORMED, ""));
			});
			assertEquals(1, b.selectedParticipantsList.getNumberOfRows());
		}
		finally {
			frame.dispose();
		}
	}
}
