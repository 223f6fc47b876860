package wt.clients.beans.selectors;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.TextField;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class StringComponentDelegate extends ComponentDelegateAdapter {

	static final long serialVersionUID = 1L;

	public Component getComponent() {
		TextField field = new TextField();
		ComponentContext context = getCurrentComponentContext();
		field.setEditable(context == null || context.getMode() != 0);
		try {
			setCurrentComponent(field);
		}
		catch (WTPropertyVetoException e) {
			e.printStackTrace();
		}
		return field;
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
		Component field = getCurrentComponent();
		if (field instanceof TextField) {
			String text = ((TextField) field).getText();
			int max = getCurrentComponentContext() == null ? 0 : getCurrentComponentContext().getMaxTextFieldLength();
			return (max > 0 && text.length() > max) ? text.substring(0, max) : text;
		}
		return super.getValue();
	}

	public void setValue(Object value) throws WTException {
		super.setValue(value);
		Component field = getCurrentComponent();
		if (field instanceof TextField)
			((TextField) field).setText(value == null ? "" : value.toString());
	}

	public Dimension getComponentPreferredGridSize() {
		return new Dimension(1, 1);
	}

	public boolean hasOwnLabel() {
		return false;
	}
}
