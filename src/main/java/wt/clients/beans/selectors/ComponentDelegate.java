package wt.clients.beans.selectors;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeListener;

import wt.util.WTException;

public interface ComponentDelegate {

	public Component getComponent();

	public boolean isDirect();

	public Object getObject() throws WTException;

	public void setObject(Object object) throws WTException;

	public Object getValue() throws WTException;

	public void setValue(Object value) throws WTException;

	public void addObjectPropertyChangeListener(PropertyChangeListener listener);

	public Dimension getComponentPreferredGridSize();

	public boolean hasOwnLabel();
}
