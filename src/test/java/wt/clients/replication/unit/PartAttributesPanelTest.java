package wt.clients.replication.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;

import org.junit.Test;

import wt.clients.AppletHost;
import wt.clients.util.EnumeratedChoice;
import wt.part.Source;

public class PartAttributesPanelTest {

	@Test
	public void showsPartItemAttributes() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("PartAttributesPanel test");
		try {
			PartAttributesPanel p = AppletHost.show(frame, () -> {
				PartAttributesPanel panel = new PartAttributesPanel();
				panel.setObjectClassName(PartItem.class.getName());
				panel.setAttributes(new String[] {"Number", "Name", "Source", "Type"});
				panel.setEdits(new String[] {"true", "true", "true", "true"});
				panel.setLabels(new String[] {"Number:", "Name:", "Source:", "Type:"});
				return panel;
			}, 700, 600);
			assertTrue(p.isShowing());
			assertEquals(4, p.uiAttributes.size());
			assertTrue(p.uiAttributes.elementAt(0) instanceof TextField);
			assertTrue(p.uiAttributes.elementAt(1) instanceof TextField);
			EnumeratedChoice source = (EnumeratedChoice) p.uiAttributes.elementAt(2);
			assertTrue(source.isShowing());
			assertEquals(Source.class, source.getEnumeratedTypeClass());
			assertEquals(Source.getSourceSet().length, source.getItemCount());
		}
		finally {
			frame.dispose();
		}
	}
}
