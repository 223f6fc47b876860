package wt.clients.beans.selectors;

import java.awt.Component;
import java.awt.Dimension;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.clients.beans.lifecycle.ProjectPanel;
import wt.lifecycle.LifeCycleManaged;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * This is a component delegate provides the UI for the project templates component editable by
 * end user.
 **/
public class TeamTemplatesComponentDelegate extends ComponentDelegateAdapter implements Externalizable {

	/**
	 * Resource for this class.
	 */
	private static final String RESOURCE = "wt.clients.beans.selectors.selectorsResource";

	// Used for externalization.
	private static final String CLASSNAME = (wt.clients.beans.selectors.TeamTemplatesComponentDelegate.class)
			.getName();

	private static final String versionID = "$Header: $";

	/**
	 * Written after the superclass data. readExternal expects exactly this value at that position.
	 */
	private static final long EXTERNALIZATION_VERSION_UID = -317646465886469323L;

	// Used for externalization.
	static final long serialVersionUID = 1L;

	/**
	 * An empty constructor.
	 */
	public TeamTemplatesComponentDelegate() {
	}

	/**
	 * Writes the serialized form of this object into the stream. This implementation always writes the
	 * newest serial version id.
	 * 
	 * @param out -
	 *          The output stream.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Order matters: superclass state first, then the version id. readExternal reads in the
		// same order.
		super.writeExternal(out);
		out.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	/**
	 * Reads the serialized form of this stream from the stream.
	 * 
	 * @param in -
	 *          The input stream.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		long serialVerId = in.readLong();
		// Any other id is passed to readOldVersion, which always throws InvalidClassException. So
		// only streams written with this exact id can be read.
		if (serialVerId != EXTERNALIZATION_VERSION_UID) {
			readOldVersion(in, serialVerId);
		}
	}

	private void readOldVersion(ObjectInput in, long serialVerId) throws IOException,
			ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible");
	}

	/**
	 * Return the visual <code>Component</code> corresponding to this delegate.
	 * 
	 */
	public Component getComponent() {
		Component comp = null;
		try {
			ProjectPanel panel = new ProjectPanel();
			// Context mode 0 maps to panel mode 3, and every other mode maps to panel mode 2.
			if (getCurrentComponentContext().getMode() == 0) {
				panel.setMode(ProjectPanel.VIEW_MODE);
			} else {
				panel.setMode(ProjectPanel.CREATE_MODE);
			}
			comp = panel;
			// The panel is stored so getObject and setObject can reach it. If a veto is caught,
			// null is returned and the previously stored component stays as it was.
			setCurrentComponent(comp);
		} catch (WTPropertyVetoException wtpve) {
			wtpve.printStackTrace();
		}
		return comp;
	}

	/**
	 * Returns <code>true</code> always.
	 */
	public boolean isDirect() {
		return true;
	}

	/**
	 * Get the refined (user-edited) object.
	 * 
	 * @throws WTException
	 *           if the panel cannot assign the edited values.
	 */
	public Object getObject() throws WTException {
		Component panel = getCurrentComponent();
		// assign copies the panel's edits into the object before it is returned. Without a
		// ProjectPanel, the current object is returned unchanged.
		if (panel instanceof ProjectPanel) {
			((ProjectPanel)panel).assign();
		}
		return getCurrentObject();
	}

	/**
	 * Set the object to refine. Refinement begins at this object properties.
	 */
	public void setObject(Object obj) {
		try {
			setCurrentObject(obj);
			Component panel = getCurrentComponent();
			// obj is cast to LifeCycleManaged only when a ProjectPanel exists, so a different
			// object type throws ClassCastException there. If no panel has been built yet, the
			// object is only stored.
			if (panel instanceof ProjectPanel) {
				((ProjectPanel)panel).setObject((LifeCycleManaged)obj);
			}
		} catch (WTPropertyVetoException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a preferred grid size to accommodate this component's visual representation.
	 */
	public Dimension getComponentPreferredGridSize() {
		return new Dimension(1, 1);
	}

	/**
	 * The component built by this refinery does not provide its own label. Returns <code>false</code>.
	 */
	public boolean hasOwnLabel() {
		return false;
	}
}
