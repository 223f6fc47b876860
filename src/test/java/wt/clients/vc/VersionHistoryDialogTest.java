package wt.clients.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

public class VersionHistoryDialogTest {

	@Test
	public void showsLocalizedVersionColumnsAndButtons() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame();
		VersionHistoryDialog[] dialog = new VersionHistoryDialog[1];
		try {
			EventQueue.invokeAndWait(() -> {
				frame.setVisible(true);
				dialog[0] = new VersionHistoryDialog(frame, false);
				dialog[0].setVisible(true);
			});
			assertTrue(dialog[0].isShowing());
			assertEquals("All Versions of", dialog[0].versionHistoryLabel.getText());
			assertEquals("Windchill Explorer", dialog[0].explorerButton.getLabel());
			assertEquals("Compare", dialog[0].compareButton.getLabel());
			assertEquals(7, dialog[0].versionMultiList.getNumberOfCols());
			assertEquals(0, dialog[0].versionMultiList.getNumberOfRows());
		}
		finally {
			if (dialog[0] != null)
				dialog[0].dispose();
			frame.dispose();
		}
	}
}
