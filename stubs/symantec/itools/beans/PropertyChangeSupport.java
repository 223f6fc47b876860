package symantec.itools.beans;

/**
 * Replaces the PropertyChangeSupport of the Symantec Visual Cafe runtime (symantec.itools.beans): the bean property
 * change listener list, as java.beans.PropertyChangeSupport keeps it.
 */
public class PropertyChangeSupport extends java.beans.PropertyChangeSupport {

	public PropertyChangeSupport(Object source) {
		super(source);
	}
}
