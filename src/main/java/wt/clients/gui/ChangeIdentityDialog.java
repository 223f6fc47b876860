package wt.clients.gui;

import java.applet.Applet;
import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.Vector;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.IdentityHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;

public class ChangeIdentityDialog extends java.awt.Dialog {

	private static final String RESOURCES = "wt.clients.gui.GuiRB";
	private static final String NAME = "name";

	private Frame parentFrame;
	private Identified identifiedObject;
	private IdentificationObject identification;
	private boolean allowNullName = true;
	private ActionListener actionListener;

	private final Vector properties = new Vector();
	private final Vector fields = new Vector();
	private final Panel fieldPanel = new Panel();
	private final Button okButton = new Button();
	private final Button cancelButton = new Button();

	public ChangeIdentityDialog(Frame parent, boolean modal) {
		super(parent, modal);
		okButton.setLabel(message("okButtonLbl", null));
		cancelButton.setLabel(message("cancelButtonLbl", null));
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		setLayout(new BorderLayout(5, 5));
		add(fieldPanel, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				ok();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				close("Cancel");
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				close("Cancel");
			}
		});
	}

	private static String message(String key, Object[] inserts) {
		return WTMessage.getLocalizedMessage(RESOURCES, key, inserts, WTContext.getContext().getLocale());
	}

	public void setParentApplet(Applet applet) {
	}

	public void setParentFrame(Frame frame) {
		parentFrame = frame;
	}

	public void setSelectedObject(Object object) throws WTException {
		String identity = object instanceof Identified ? ((Identified) object).getIdentificationObject().getIdentity() : String.valueOf(object);
		setTitle(message("renameTitle", new Object[] { identity }));
	}

	public void setIdentifiedObject(Identified object) throws WTException {
		identifiedObject = object;
		identification = object.getIdentificationObject();
		properties.removeAllElements();
		fields.removeAllElements();
		fieldPanel.removeAll();
		PropertyDescriptor[] descriptors;
		try {
			descriptors = Introspector.getBeanInfo(identification.getClass(), IdentificationObject.class).getPropertyDescriptors();
		}
		catch (IntrospectionException e) {
			throw new WTException(e);
		}
		for (int i = 0; i < descriptors.length; i++) {
			PropertyDescriptor descriptor = descriptors[i];
			if (descriptor.getPropertyType() != String.class || descriptor.getReadMethod() == null || descriptor.getWriteMethod() == null)
				continue;
			Object value;
			try {
				value = descriptor.getReadMethod().invoke(identification);
			}
			catch (ReflectiveOperationException e) {
				throw new WTException(e);
			}
			TextField field = new TextField(value == null ? "" : (String) value, 30);
			properties.addElement(descriptor);
			fields.addElement(field);
		}
		fieldPanel.setLayout(new GridLayout(properties.size(), 2, 5, 5));
		for (int i = 0; i < properties.size(); i++) {
			String name = ((PropertyDescriptor) properties.elementAt(i)).getName();
			fieldPanel.add(new Label(Character.toUpperCase(name.charAt(0)) + name.substring(1) + ":"));
			fieldPanel.add((TextField) fields.elementAt(i));
		}
		pack();
		setLocationRelativeTo(parentFrame != null ? parentFrame : getOwner());
	}

	public Identified getIdentifiedObject() {
		return identifiedObject;
	}

	public void setAllowNullName(boolean allow) {
		allowNullName = allow;
	}

	public synchronized void addActionListener(ActionListener listener) {
		actionListener = AWTEventMulticaster.add(actionListener, listener);
	}

	private void ok() {
		try {
			for (int i = 0; i < properties.size(); i++) {
				PropertyDescriptor descriptor = (PropertyDescriptor) properties.elementAt(i);
				String value = ((TextField) fields.elementAt(i)).getText().trim();
				if (!allowNullName && NAME.equals(descriptor.getName()) && value.length() == 0)
					throw new WTException(RESOURCES, "nameRequired", null);
				descriptor.getWriteMethod().invoke(identification, value);
			}
			identifiedObject = IdentityHelper.service.changeIdentity(identifiedObject, identification);
		}
		catch (WTException e) {
			new ExceptionDialog(this, true, e).setVisible(true);
			return;
		}
		catch (ReflectiveOperationException e) {
			new ExceptionDialog(this, true, e).setVisible(true);
			return;
		}
		close("OK");
	}

	private void close(String command) {
		dispose();
		ActionListener listener = actionListener;
		if (listener != null)
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
	}
}
