package wt.clients.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.TextField;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import wt.clients.beans.lifecycle.ProjectPanel;
import wt.help.HelpContext;
import wt.part.WTPart;

public class AttributesFormTest {

	private static AttributesForm show(Frame frame, WTPart part, String[] attributes, String[] edits) throws Exception {
		AttributesForm[] form = new AttributesForm[1];
		EventQueue.invokeAndWait(() -> {
			try {
				form[0] = new AttributesForm();
				form[0].setObjectClassName("wt.part.WTPart");
				form[0].setAttributes(attributes);
				form[0].setEdits(edits);
				frame.setLayout(new BorderLayout());
				frame.add(form[0], BorderLayout.CENTER);
				form[0].setObject(part);
				frame.pack();
				frame.setVisible(true);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return form[0];
	}

	@Test
	public void showsPartTeamTemplateThroughDelegate() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("AttributesForm test");
		WTPart part = WTPart.newWTPart("airplane", "747");
		try {
			AttributesForm f = show(frame, part, new String[] {"teamTemplateId"}, new String[] {"false"});
			assertTrue(f.isShowing());
			assertEquals(2, f.getComponentCount());
			assertTrue(((Label) f.getComponent(0)).getText().endsWith(":"));
			Component field = f.getComponent(1);
			assertTrue(field instanceof ProjectPanel);
			assertEquals(ProjectPanel.VIEW_MODE, ((ProjectPanel) field).getMode());
		}
		finally {
			frame.dispose();
		}
	}

	@Test
	public void writesBackOnlyEditableTextFields() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("AttributesForm test");
		WTPart part = WTPart.newWTPart("airplane", "747");
		try {
			AttributesForm f = show(frame, part, new String[] {"number", "name"}, new String[] {"false", "true"});
			TextField number = (TextField) f.getComponent(1);
			TextField name = (TextField) f.getComponent(3);
			assertEquals(part.getNumber(), number.getText());
			assertEquals(part.getName(), name.getText());
			assertFalse(number.isEditable());
			assertTrue(name.isEditable());
			String originalNumber = part.getNumber();
			number.setText("changed");
			name.setText("737");
			f.setObjectAttributeValues();
			assertEquals("737", part.getName());
			assertEquals(originalNumber, part.getNumber());
		}
		finally {
			frame.dispose();
		}
	}

	@Test
	public void readBackFormRebuildsItsFields() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("AttributesForm test");
		WTPart part = WTPart.newWTPart("airplane", "747");
		try {
			AttributesForm f = show(frame, part, new String[] {"number", "name"}, new String[] {"false", "true"});
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			AttributesForm[] copy = new AttributesForm[1];
			EventQueue.invokeAndWait(() -> {
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					out.writeObject(f);
					out.flush();
					copy[0] = (AttributesForm) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			assertEquals(f.getComponentCount(), copy[0].getComponentCount());
			assertTrue(copy[0].getComponent(3) instanceof TextField);
		}
		finally {
			frame.dispose();
		}
	}

	@Test
	public void formWithHelpShowsEveryAttribute() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Frame frame = new Frame("AttributesForm test");
		try {
			AttributesForm[] form = new AttributesForm[1];
			EventQueue.invokeAndWait(() -> {
				try {
					form[0] = new AttributesForm();
					form[0].setHelpContext(new HelpContext(null, "AttributesForm"));
					form[0].setObjectClassName("wt.part.WTPart");
					form[0].setAttributes(new String[] {"number", "name"});
					form[0].setEdits(new String[] {"false", "true"});
					frame.add(form[0]);
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			assertEquals(4, form[0].getComponentCount());
		}
		finally {
			frame.dispose();
		}
	}
}
