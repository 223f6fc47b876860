package wt.clients.replication.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;

import org.junit.Test;

import wt.clients.util.EnumeratedChoice;
import wt.part.Source;

public class PartAttributesPanelTest {

	@Test
	public void showsPartItemAttributes() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("PartAttributesPanel test");
		PartAttributesPanel[] panel = new PartAttributesPanel[1];
		try {
			EventQueue.invokeAndWait(() -> {
				try {
					panel[0] = new PartAttributesPanel();
					panel[0].setObjectClassName(PartItem.class.getName());
					panel[0].setAttributes(new String[] {"Number", "Name", "Source", "Type"});
					panel[0].setEdits(new String[] {"true", "true", "true", "true"});
					panel[0].setLabels(new String[] {"Number:", "Name:", "Source:", "Type:"});
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
				frame.add(panel[0]);
				frame.setSize(700, 600);
				frame.setVisible(true);
			});
			PartAttributesPanel p = panel[0];
			assertTrue(p.isShowing());
			assertEquals(4, p.uiAttributes.size());
			assertTrue(p.uiAttributes.elementAt(0) instanceof TextField);
			assertTrue(p.uiAttributes.elementAt(1) instanceof TextField);
			EnumeratedChoice source = (EnumeratedChoice) p.uiAttributes.elementAt(2);
			assertTrue(source.isShowing());
			assertEquals(Source.class, source.getEnumeratedTypeClass());
		}
		finally {
			frame.dispose();
		}
	}
}
