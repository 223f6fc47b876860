package wt.clients.lifecycle.administrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.ResourceBundle;

import org.junit.Test;

import wt.clients.AppletHost;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.State;
import wt.util.WTContext;
import wt.util.WTException;

public class LifeCycleAdminAppletTest {

	@Test
	public void appletOpensWithItsButtons() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		LifeCycleAdminApplet applet = new LifeCycleAdminApplet();
		Frame frame = new Frame("LifeCycleAdminApplet");
		try {
			AppletHost.open(frame, applet, 900, 500, Collections.emptyMap());
			ResourceBundle rb = ResourceBundle.getBundle("wt.clients.lifecycle.administrator.LifeCycleAdminRB");
			EventQueue.invokeAndWait(() -> {
				assertEquals(rb.getString("35"), applet.newButton.getText());
				assertEquals(rb.getString("47"), applet.exportButton.getText());
				assertTrue(applet.newButton.isShowing());
			});
			AppletHost.dismissDialogs(frame);
		}
		finally {
			AppletHost.close(frame);
		}
	}

	@Test
	public void definitionFrameRefusesNoPhaseThenAddsAndReordersPhases() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		CLifeCycleTemplate template = new CLifeCycleTemplate(LifeCycleTemplate.newLifeCycleTemplate());
		LifeCycleDefinitionFrame frame = new LifeCycleDefinitionFrame();
		try {
			LifeCycleDefinitionPanel panel = frame.getLifeCycleDefinitionPanel();
			State[] states = State.getStateSet();
			EventQueue.invokeAndWait(() -> {
				try {
					frame.setVisible(true);
					frame.setCLifeCycleTemplate(template);
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
				try {
					panel.save();
					fail("a template with no phase was saved");
				}
				catch (WTException e) {
					assertEquals(ResourceBundle.getBundle("wt.clients.lifecycle.administrator.LifeCycleAdminRB").getString(LifeCycleAdminRB.NO_PHASE), e.getLocalizedMessage());
				}
				for (int i = 0; i < 2; i++) {
					panel.stateChoice.select(i);
					panel.addPhaseButton.dispatchEvent(new ActionEvent(panel.addPhaseButton, ActionEvent.ACTION_PERFORMED, "add"));
				}
			});
			CPhaseTemplateList list = template.getCPhaseTemplateList();
			assertEquals(2, list.size());
			assertSame(states[1], ((CPhaseTemplate) list.elementAt(1)).getPhaseTemplate().getPhaseState());
			Phase second = (Phase) panel.lifeCycleFlow.flowEditor.phaseVector.elementAt(1);
			assertEquals(states[1].getDisplay(WTContext.getContext().getLocale()), second.getState());
			EventQueue.invokeAndWait(() -> second.dispatchEvent(new MouseEvent(second, MouseEvent.MOUSE_RELEASED, 0, 0,
					-second.getX() + 5, 5, 1, false)));
			assertSame(states[1], ((CPhaseTemplate) list.elementAt(0)).getPhaseTemplate().getPhaseState());
			assertSame(second, panel.lifeCycleFlow.getSelectedItem());
		}
		finally {
			EventQueue.invokeAndWait(frame::dispose);
		}
	}
}
