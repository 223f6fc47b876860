package wt.clients.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import org.junit.Test;

import wt.vc.views.View;

public class ViewChoiceTest {

	@Test
	public void showsViewsBehindBlankEntry() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("ViewChoice test");
		ViewChoice[] choice = new ViewChoice[1];
		View design = new View();
		View manufacturing = new View();
		design.setName("Design");
		manufacturing.setName("Manufacturing");
		try {
			EventQueue.invokeAndWait(() -> {
				choice[0] = new ViewChoice();
				choice[0].setViewModel(new View[] {design, manufacturing});
				choice[0].setBlankChoiceAllowed(true);
				frame.add(choice[0]);
				frame.setSize(300, 100);
				frame.setVisible(true);
			});
			ViewChoice c = choice[0];
			assertTrue(c.isShowing());
			assertEquals(3, c.getItemCount());
			assertEquals("Manufacturing", c.getItem(2));
			EventQueue.invokeAndWait(() -> c.setSelectedView(manufacturing));
			assertSame(manufacturing, c.getSelectedView());
			EventQueue.invokeAndWait(() -> c.setSelectedView(null));
			assertNull(c.getSelectedView());
		}
		finally {
			frame.dispose();
		}
	}

	@Test
	public void allChoiceSelectsTheGivenView() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("ViewChoice all choice");
		ViewChoice[] choice = new ViewChoice[1];
		View design = new View();
		View manufacturing = new View();
		design.setName("Design");
		manufacturing.setName("Manufacturing");
		try {
			EventQueue.invokeAndWait(() -> {
				choice[0] = new ViewChoice();
				choice[0].setViewModel(new View[] {design, manufacturing});
				choice[0].setAllChoiceAllowed(true);
				frame.add(choice[0]);
				frame.setSize(300, 100);
				frame.setVisible(true);
			});
			ViewChoice c = choice[0];
			EventQueue.invokeAndWait(() -> c.setSelectedView(manufacturing));
			assertSame(manufacturing, c.getSelectedView());
			EventQueue.invokeAndWait(() -> c.select(0));
			assertSame(design, c.getSelectedView());
		}
		finally {
			frame.dispose();
		}
	}
}
