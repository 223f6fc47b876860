package wt.clients.util.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

public class ChooseFileOperationTypeDialogTest {

	@Test
	public void okOpensTheFile() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame();
		ChooseFileOperationTypeDialog[] dialog = new ChooseFileOperationTypeDialog[1];
		try {
			EventQueue.invokeAndWait(() -> dialog[0] = new ChooseFileOperationTypeDialog(frame, "spec.pdf"));
			EventQueue.invokeLater(() -> dialog[0].setVisible(true));
			long end = System.currentTimeMillis() + 10000;
			while (!dialog[0].isShowing() && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertTrue(dialog[0].isShowing());
			assertEquals("Choose File Operation", dialog[0].getTitle());
			assertTrue(dialog[0].wrappingLabel1.getText().contains("spec.pdf"));
			EventQueue.invokeAndWait(() -> dialog[0].processOkAction());
			assertFalse(dialog[0].isShowing());
			assertTrue(dialog[0].isConfirmed());
			assertEquals(2, dialog[0].getFileOperationType());
		}
		finally {
			if (dialog[0] != null)
				dialog[0].dispose();
			frame.dispose();
		}
	}
}
