package symantec.itools.beans;

/**
 * Replaces the VetoableChangeSupport of the Symantec Visual Cafe runtime (symantec.itools.beans): the bean vetoable
 * change listener list, as java.beans.VetoableChangeSupport keeps it.
 */
public class VetoableChangeSupport extends java.beans.VetoableChangeSupport {

	public VetoableChangeSupport(Object source) {
		super(source);
	}
}
