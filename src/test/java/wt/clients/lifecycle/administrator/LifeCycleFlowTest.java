package wt.clients.lifecycle.administrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

import org.junit.Test;

import wt.clients.gui.MessageDialog;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.State;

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

	@Test
	public void basicFlowRefusesAStateItHolds() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		CLifeCycleTemplate template = new CLifeCycleTemplate(LifeCycleTemplate.newLifeCycleTemplate());
		template.setBasic(true);
		LifeCycleFlow flow = new LifeCycleFlow();
		flow.setCLifeCycleTemplate(template);
		Frame frame = new Frame();
		frame.add(flow);
		Thread closer = new Thread(() -> {
			for (int i = 0; i < 100; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof MessageDialog && w.isShowing()) {
						w.dispose();
						return;
					}
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.start();
		try {
			flow.addPhase(new Phase(new CPhaseTemplate(State.toState("INWORK"))));
			flow.addPhase(new Phase(new CPhaseTemplate(State.toState("INWORK"))));
			assertEquals(1, flow.flowEditor.phaseVector.size());
		}
		finally {
			closer.interrupt();
			frame.dispose();
		}
	}
}
