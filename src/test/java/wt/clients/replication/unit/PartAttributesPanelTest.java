package wt.clients.replication.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;

import org.junit.Test;

import wt.clients.AppletHost;
import wt.clients.util.EnumeratedChoice;
import wt.part.Source;

public class PartAttributesPanelTest {

	/** An object with a Boolean and an Integer attribute. */
	public static class Counted {
		private Boolean done = Boolean.TRUE;
		private Integer count = Integer.valueOf(7);

		public Boolean getDone() {
			return done;
		}

		public void setDone(Boolean done) {
			this.done = done;
		}

		public Integer getCount() {
			return count;
		}

		public void setCount(Integer count) {
			this.count = count;
		}
	}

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

	@Test
	public void savesABooleanAndAWholeNumberAttribute() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("PartAttributesPanel save test");
		try {
			Counted counted = new Counted();
			PartAttributesPanel p = AppletHost.show(frame, () -> {
				PartAttributesPanel panel = new PartAttributesPanel();
				panel.setObjectClassName(Counted.class.getName());
				panel.setAttributes(new String[] {"Done", "Count"});
				panel.setEdits(new String[] {"true", "true"});
				panel.setLabels(new String[] {"Done:", "Count:"});
				panel.setObject(counted);
				return panel;
			}, 700, 300);
			assertTrue(((Checkbox) p.uiAttributes.elementAt(0)).getState());
			((TextField) p.uiAttributes.elementAt(1)).setText("8");
			p.setObjectAttributeValues();
			assertEquals(Boolean.TRUE, counted.getDone());
			assertEquals(Integer.valueOf(8), counted.getCount());
		}
		finally {
			frame.dispose();
		}
	}
}
