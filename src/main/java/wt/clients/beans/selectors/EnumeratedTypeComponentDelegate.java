package wt.clients.beans.selectors;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyVetoException;

import wt.clients.util.EnumeratedChoice;
import wt.fc.EnumeratedType;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EnumeratedTypeComponentDelegate extends ComponentDelegateAdapter {

	static final long serialVersionUID = 1L;

	public Component getComponent() {
		EnumeratedChoice choice = new EnumeratedChoice();
		ComponentContext context = getCurrentComponentContext();
		choice.setEnabled(context == null || context.getMode() != 0);
		try {
			setCurrentComponent(choice);
		}
		catch (WTPropertyVetoException e) {
			e.printStackTrace();
		}
		return choice;
	}

	public boolean isDirect() {
		return false;
	}

	public Object getObject() throws WTException {
		return getCurrentObject();
	}

	public void setObject(Object object) throws WTException {
		setValue(object);
	}

	public Object getValue() throws WTException {
		Component choice = getCurrentComponent();
		if (choice instanceof EnumeratedChoice && ((EnumeratedChoice) choice).getSelectedIndex() >= 0)
			return ((EnumeratedChoice) choice).getSelectedEnumeratedType();
		return super.getValue();
	}

	public void setValue(Object value) throws WTException {
		super.setValue(value);
		Component component = getCurrentComponent();
		if (value instanceof EnumeratedType && component instanceof EnumeratedChoice) {
			EnumeratedChoice choice = (EnumeratedChoice) component;
			try {
				if (choice.getEnumeratedTypeClass() != value.getClass())
					choice.setEnumeratedTypeClass(value.getClass());
			}
			catch (PropertyVetoException e) {
				throw new WTException(e);
			}
			choice.setSelectedEnumeratedType((EnumeratedType) value);
		}
	}

	public Dimension getComponentPreferredGridSize() {
		return new Dimension(1, 1);
	}

	public boolean hasOwnLabel() {
		return false;
	}
}
