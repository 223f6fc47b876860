package wt.clients.workflow.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.Collections;
import java.util.ResourceBundle;

import org.junit.Test;

import wt.clients.AppletHost;

public class AugmentWfProcessRolesTest {

	@Test
	public void appletWithoutProcessReportsItAndShowsButtons() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		AugmentWfProcessRoles applet = new AugmentWfProcessRoles();
		Frame frame = new Frame("AugmentWfProcessRoles");
		try {
			assertTrue(AppletHost.open(frame, applet, 740, 380, Collections.emptyMap()) > 0);
			ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.tasks.TasksRB");
			EventQueue.invokeAndWait(() -> {
				assertEquals(rb.getString("7") + rb.getString("8"), applet.roleLabel.getText());
				assertEquals(rb.getString("4"), applet.saveButton.getLabel());
				assertEquals(0, applet.roleComboBox.getItemCount());
				assertTrue(applet.principalSelectorPanel.isShowing());
			});
		}
		finally {
			AppletHost.close(frame);
		}
	}
}
