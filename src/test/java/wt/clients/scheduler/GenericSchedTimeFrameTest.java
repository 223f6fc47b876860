package wt.clients.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

public class GenericSchedTimeFrameTest {

	@Test
	public void showsLocalizedTimingControls() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		GenericSchedTimeFrame[] frame = new GenericSchedTimeFrame[1];
		try {
			EventQueue.invokeAndWait(() -> {
				frame[0] = new GenericSchedTimeFrame();
				frame[0].setVisible(true);
			});
			assertTrue(frame[0].isShowing());
			assertTrue(frame[0].daySpin.isShowing());
			assertTrue(frame[0].startTimeField.isShowing());
			assertEquals("On Schedule", frame[0].onTimeButt.getLabel());
			assertEquals("Periodic", frame[0].periodButt.getLabel());
			assertEquals("Start Time (yyyy-MM-dd HH:mm):", frame[0].startLab.getText());
		}
		finally {
			if (frame[0] != null)
				frame[0].dispose();
		}
	}
}
