package wt.clients.beans.selectors;

import java.awt.Component;
import java.awt.Dimension;

import wt.clients.beans.ViewChoice;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.views.View;
import wt.vc.views.ViewReference;

public class ViewComponentDelegate extends ComponentDelegateAdapter {

	static final long serialVersionUID = 1L;

	public Component getComponent() {
		ViewChoice choice = new ViewChoice();
		choice.setBlankChoiceAllowed(true);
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
		if (choice instanceof ViewChoice) {
			View view = ((ViewChoice) choice).getSelectedView();
			return view == null ? null : ViewReference.newViewReference(view);
		}
		return super.getValue();
	}

	public void setValue(Object value) throws WTException {
		super.setValue(value);
		Component choice = getCurrentComponent();
		if (choice instanceof ViewChoice)
			((ViewChoice) choice).setSelectedView(value == null ? null : (View) ((ViewReference) value).getObject());
	}

	public Dimension getComponentPreferredGridSize() {
		return new Dimension(1, 1);
	}

	public boolean hasOwnLabel() {
		return false;
	}
}
