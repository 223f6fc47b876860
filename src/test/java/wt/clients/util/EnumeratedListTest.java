package wt.clients.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

import wt.lifecycle.State;

public class EnumeratedListTest {

	@Test
	public void listsAllEntryThenStates() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("EnumeratedList");
		try {
			EnumeratedList list = new EnumeratedList(6);
			EventQueue.invokeAndWait(() -> {
				try {
					list.setEnumeratedTypeClassName("wt.lifecycle.State");
				}
				catch (java.beans.PropertyVetoException e) {
					throw new AssertionError(e);
				}
				list.setDisplayNonSelectable(true);
				list.setAllChoiceAllowed(true);
				frame.add(list);
				frame.pack();
				frame.setVisible(true);
			});
			assertTrue(list.isShowing());
			assertEquals("All", list.getItem(0));
			assertEquals(State.getStateSet().length + 1, list.getItemCount());
			EventQueue.invokeAndWait(() -> list.setSelectedEnumeratedType(State.RELEASED));
			assertSame(State.RELEASED, list.getSelectedEnumeratedType());
		}
		finally {
			frame.dispose();
		}
	}
}
