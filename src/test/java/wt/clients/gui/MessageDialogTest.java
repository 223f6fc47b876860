package wt.clients.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

public class MessageDialogTest {

	@Test
	public void showsMessageWithLocalizedTitle() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame();
		MessageDialog[] dialog = new MessageDialog[1];
		try {
			EventQueue.invokeAndWait(() -> {
				dialog[0] = new MessageDialog(frame, "Vault", false, "Vault is full");
				dialog[0].setVisible(true);
			});
			assertTrue(dialog[0].isShowing());
			assertEquals("Vault", dialog[0].getTitle());
			assertEquals("Vault is full", dialog[0].messageLabel.getText());
			assertEquals("OK", dialog[0].okButton.getText());
		}
		finally {
			if (dialog[0] != null)
				dialog[0].dispose();
			frame.dispose();
		}
	}
}
