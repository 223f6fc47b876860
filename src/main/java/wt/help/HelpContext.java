package wt.help;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.LinkedHashMap;
import java.util.Map;

public class HelpContext
{
	public static final String TOOL_DESCRIPTION = "HelpContext.toolDescription";

	private final HelpSystem helpSystem;
	private final String context;
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
	private final Map<Component, String> components = new LinkedHashMap<>();
	private String toolDescription;

	private final MouseAdapter mouseListener = new MouseAdapter() {
		public void mouseEntered(MouseEvent e) {
			setToolDescription(helpKey(components.get(e.getComponent())));
		}

		public void mouseExited(MouseEvent e) {
			setToolDescription(null);
		}
	};

	private final KeyAdapter keyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_F1 && helpSystem != null)
				helpSystem.showHelp(helpKey(components.get(e.getComponent())));
		}
	};

	public HelpContext(HelpSystem helpSystem, String context) {
		this.helpSystem = helpSystem;
		this.context = context;
	}

	private String helpKey(String id) {
		return id == null ? context : context + "/" + id;
	}

	private void setToolDescription(String description) {
		String old = toolDescription;
		toolDescription = description;
		changes.firePropertyChange(TOOL_DESCRIPTION, old, description);
	}

	public void addComponentHelp(Component component, String id) {
		if (component == null)
			return;
		boolean added = !components.containsKey(component);
		components.put(component, id);
		if (added) {
			component.addMouseListener(mouseListener);
			component.addKeyListener(keyListener);
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}

	public void stopIt() {
		for (Component component : components.keySet()) {
			component.removeMouseListener(mouseListener);
			component.removeKeyListener(keyListener);
		}
		components.clear();
	}
}
