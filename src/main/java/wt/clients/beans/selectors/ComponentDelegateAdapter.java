package wt.clients.beans.selectors;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class ComponentDelegateAdapter implements ComponentDelegate, Externalizable {

	static final long serialVersionUID = 1;

	private final PropertyChangeSupport objectListeners = new PropertyChangeSupport(this);
	private ComponentContext currentComponentContext;
	private Component currentComponent;
	private Object currentObject;

	public ComponentContext getCurrentComponentContext() {
		return currentComponentContext;
	}

	public void setCurrentComponentContext(ComponentContext currentComponentContext) {
		this.currentComponentContext = currentComponentContext;
	}

	public Component getCurrentComponent() {
		return currentComponent;
	}

	public void setCurrentComponent(Component currentComponent) throws WTPropertyVetoException {
		this.currentComponent = currentComponent;
	}

	public Object getCurrentObject() {
		return currentObject;
	}

	public void setCurrentObject(Object currentObject) throws WTPropertyVetoException {
		Object old = this.currentObject;
		this.currentObject = currentObject;
		objectListeners.firePropertyChange("object", old, currentObject);
	}

	public Object getValue() throws WTException {
		return currentObject;
	}

	public void setValue(Object value) throws WTException {
		try {
			setCurrentObject(value);
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	public void addObjectPropertyChangeListener(PropertyChangeListener listener) {
		objectListeners.addPropertyChangeListener(listener);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(currentComponentContext);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		currentComponentContext = (ComponentContext) in.readObject();
	}
}
