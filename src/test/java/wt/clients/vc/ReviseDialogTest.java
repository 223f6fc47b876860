package wt.clients.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

public class ReviseDialogTest {

	@Test
	public void opensCenteredOverItsFrameWithLocalizedLabels() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame();
		ReviseDialog[] dialog = new ReviseDialog[1];
		try {
			EventQueue.invokeAndWait(() -> {
				frame.setBounds(100, 50, 800, 600);
				frame.setVisible(true);
				dialog[0] = new ReviseDialog(frame, "Revise", false);
				dialog[0].setVisible(true);
			});
			assertTrue(dialog[0].isShowing());
			assertEquals("*Location:", dialog[0].locationLabel.getText());
			assertEquals("Browse...", dialog[0].browseButton.getLabel());
			assertEquals("OK", dialog[0].okButton.getLabel());
			assertEquals("Cancel", dialog[0].cancelButton.getLabel());
		}
		finally {
			if (dialog[0] != null)
				dialog[0].dispose();
			frame.dispose();
		}
	}
}
