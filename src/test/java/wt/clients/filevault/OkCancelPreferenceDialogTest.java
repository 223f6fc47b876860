package wt.clients.filevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import org.junit.Test;

public class OkCancelPreferenceDialogTest {

	@Test
	public void okChoosesMoveOrRemove() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame();
		OkCancelPreferenceDialog[] dialog = new OkCancelPreferenceDialog[1];
		try {
			EventQueue.invokeAndWait(() -> {
				dialog[0] = new OkCancelPreferenceDialog(frame, "Remove files", false);
				dialog[0].setVisible(true);
			});
			assertTrue(dialog[0].isShowing());
			assertEquals("Move files instead of removing", dialog[0].moveButton.getLabel());
			EventQueue.invokeAndWait(() -> {
				dialog[0].moveButton.setState(true);
				dialog[0].okButton.dispatchEvent(new ActionEvent(dialog[0].okButton, ActionEvent.ACTION_PERFORMED, "OK"));
			});
			assertFalse(dialog[0].isShowing());
			assertEquals(OkCancelPreferenceDialog.OK, dialog[0].getAction());
		}
		finally {
			if (dialog[0] != null)
				dialog[0].dispose();
			frame.dispose();
		}
	}
}
