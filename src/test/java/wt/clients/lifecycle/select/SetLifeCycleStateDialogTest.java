package wt.clients.lifecycle.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

public class SetLifeCycleStateDialogTest {

	@Test
	public void showsLocalizedStateChooser() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("SetLifeCycleStateDialog test");
		SetLifeCycleStateDialog[] dialog = new SetLifeCycleStateDialog[1];
		try {
			EventQueue.invokeAndWait(() -> {
				frame.setSize(500, 400);
				frame.setVisible(true);
				dialog[0] = new SetLifeCycleStateDialog(frame, false);
				dialog[0].setVisible(true);
			});
			SetLifeCycleStateDialog d = dialog[0];
			assertTrue(d.isShowing());
			assertEquals("Set Life Cycle State", d.getTitle());
			assertEquals("Life Cycle State:", d.lifeCycleStatesLabel.getText());
			assertEquals("Terminate related process", d.terminateProcessCheckbox.getLabel());
			assertTrue(d.lifeCycleStatesChoice.isShowing());
		}
		finally {
			frame.dispose();
		}
	}
}
