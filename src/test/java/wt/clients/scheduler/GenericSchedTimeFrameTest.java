package wt.clients.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.util.ListResourceBundle;

import org.junit.Test;

public class GenericSchedTimeFrameTest {

	/** The texts that a calling program hands the frame. */
	public static class Texts extends ListResourceBundle {
		protected Object[][] getContents() {
			return new Object[][] { { "scheduleTimeTitle", "Test schedule" }, { "scheduleTimeObjectLab", "Text:" } };
		}
	}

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

	@Test
	public void createsForAMethodTakingText() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		GenericSchedTimeFrame[] frame = new GenericSchedTimeFrame[1];
		try {
			EventQueue.invokeAndWait(() -> {
				SchedInfo info = new SchedInfo(GenericSchedTimeFrameTest.class.getName() + ".take", "schedulingQueue", 1,
						Texts.class.getName());
				frame[0] = new GenericSchedTimeFrame(GenericSchedTimeFrame.CREATE_MODE, info, (String) null);
				frame[0].setVisible(true);
			});
			assertTrue(frame[0].okButt.isEnabled());
			assertTrue(frame[0].startTimeField.isEditable());
		}
		finally {
			if (frame[0] != null)
				frame[0].dispose();
		}
	}

	public static void take(String text) {
	}
}
