package wt.clients.workflow.definer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

public class CompileProgressTest {

	@Test
	public void showsProgressText() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame();
		CompileProgress[] dialog = new CompileProgress[1];
		try {
			EventQueue.invokeAndWait(() -> {
				frame.setSize(300, 200);
				frame.setVisible(true);
				dialog[0] = new CompileProgress(frame, false);
				dialog[0].setVisible(true);
				dialog[0].appendText("Compiling expressions\n");
				dialog[0].enableOK();
			});
			assertTrue(dialog[0].isShowing());
			assertEquals("Compile Progress", dialog[0].getTitle());
			assertEquals("Compiling expressions\n", dialog[0].compileProgressTextArea.getText());
			assertTrue(dialog[0].okButton.isEnabled());
		}
		finally {
			if (dialog[0] != null)
				dialog[0].dispose();
			frame.dispose();
		}
	}
}
