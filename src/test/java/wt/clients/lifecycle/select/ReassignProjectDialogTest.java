package wt.clients.lifecycle.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

import wt.clients.beans.lifecycle.ProjectPanel;

public class ReassignProjectDialogTest {

	@Test
	public void showsTeamTemplateChooserInReassignMode() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("ReassignProjectDialog test");
		ReassignProjectDialog[] dialog = new ReassignProjectDialog[1];
		try {
			EventQueue.invokeAndWait(() -> {
				frame.setSize(500, 300);
				frame.setVisible(true);
				dialog[0] = new ReassignProjectDialog(frame, false);
				dialog[0].setVisible(true);
			});
			ReassignProjectDialog d = dialog[0];
			assertTrue(d.isShowing());
			assertEquals("Reassign Team Template", d.getTitle());
			assertEquals("OK", d.btnOK.getLabel());
			assertTrue(d.projectPanel1.isShowing());
			assertEquals(ProjectPanel.REASSIGN_MODE, d.projectPanel1.getMode());
		}
		finally {
			frame.dispose();
		}
	}
}
