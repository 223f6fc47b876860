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

public class UpdateTeamVariablesTest {

	@Test
	public void appletWithoutWorkItemReportsItAndShowsButtons() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		UpdateTeamVariables applet = new UpdateTeamVariables();
		Frame frame = new Frame("UpdateTeamVariables");
		try {
			assertTrue(AppletHost.open(frame, applet, 500, 500, Collections.emptyMap()) > 0);
			ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.tasks.TasksRB");
			EventQueue.invokeAndWait(() -> {
				assertEquals(rb.getString("20"), applet.updateTeamVarLabel.getText());
				assertEquals(rb.getString("4"), applet.saveButton.getLabel());
				assertTrue(applet.saveButton.isShowing());
			});
		}
		finally {
			AppletHost.close(frame);
		}
	}
}
