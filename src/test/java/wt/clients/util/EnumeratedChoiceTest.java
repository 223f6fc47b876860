package wt.clients.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

import wt.lifecycle.State;

public class EnumeratedChoiceTest {

	@Test
	public void listsStatesAfterBlankEntry() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("EnumeratedChoice");
		try {
			EnumeratedChoice choice = new EnumeratedChoice();
			EventQueue.invokeAndWait(() -> {
				try {
					choice.setEnumeratedTypeClassName("wt.lifecycle.State");
				}
				catch (java.beans.PropertyVetoException e) {
					throw new AssertionError(e);
				}
				choice.setDisplayNonSelectable(true);
				choice.setBlankChoiceAllowed(true);
				frame.add(choice);
				frame.pack();
				frame.setVisible(true);
			});
			assertTrue(choice.isShowing());
			assertEquals(" ", choice.getItem(0));
			assertEquals(State.getStateSet().length + 1, choice.getItemCount());
			EventQueue.invokeAndWait(() -> choice.select(State.RELEASED.getDisplay()));
			assertSame(State.RELEASED, choice.getSelectedEnumeratedType());
		}
		finally {
			frame.dispose();
		}
	}

	@Test
	public void hasNoSelectedValueBeforeAClassIsSet() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		EnumeratedChoice choice = new EnumeratedChoice();
		choice.setBlankChoiceAllowed(true);
		assertNull(choice.getSelectedEnumeratedType());
	}
}
