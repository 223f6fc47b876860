package wt.clients.lifecycle.administrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

public class LifeCycleFlowTest {

	@Test
	public void mainShowsEmptyFlow() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		EventQueue.invokeAndWait(() -> LifeCycleFlow.main(new String[0]));
		LifeCycleFlow flow = null;
		Frame shown = null;
		for (Frame f : Frame.getFrames())
			for (Component c : f.getComponents())
				if (c instanceof LifeCycleFlow && f.isShowing()) {
					flow = (LifeCycleFlow) c;
					shown = f;
				}
		try {
			assertNotNull(flow);
			assertTrue(flow.isShowing());
			assertEquals(0, flow.getSelectedObjects().length);
		}
		finally {
			if (shown != null)
				EventQueue.invokeAndWait(shown::dispose);
		}
	}
}
