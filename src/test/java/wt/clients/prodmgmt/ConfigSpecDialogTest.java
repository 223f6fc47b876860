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

import org.junit.Test;

public class ConfigSpecDialogTest {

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
				dialog[0] = new ConfigSpecDialog(parent, false);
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
