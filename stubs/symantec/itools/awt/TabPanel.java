package symantec.itools.awt;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.util.Vector;

/**
 * Replaces the TabPanel of the Symantec Visual Cafe runtime (symantec.itools.awt): a row of tabs over a stack of
 * panels, one panel shown at a time; listeners hear of a change of the current tab.
 */
public class TabPanel extends Panel {

	private final Panel tabs = new Panel(new FlowLayout(FlowLayout.LEFT, 2, 0));
	private final CardLayout cards = new CardLayout();
	private final Panel pages = new Panel(cards);
	private final Vector<Component> panels = new Vector<Component>();
	private final Vector<String> labels = new Vector<String>();
	private final PropertyChangeSupport currentTabListeners = new PropertyChangeSupport(this);
	private int current = -1;

	public TabPanel() {
		super(new BorderLayout());
		super.addImpl(tabs, BorderLayout.NORTH, -1);
		super.addImpl(pages, BorderLayout.CENTER, -1);
	}

	public void setPanelLabels(String[] panelLabels) throws PropertyVetoException {
		labels.removeAllElements();
		for (int i = 0; i < panelLabels.length; i++)
			labels.addElement(panelLabels[i]);
		layoutTabs();
	}

	protected void addImpl(Component component, Object constraints, int index) {
		addTabPanel(panels.size() < labels.size() ? labels.elementAt(panels.size()) : "", true, component);
	}

	public synchronized int addTabPanel(String label, boolean enabled, Component panel) {
		int index = panels.size();
		panels.addElement(panel);
		if (labels.size() <= index)
			labels.addElement(label);
		else labels.setElementAt(label, index);
		panel.setVisible(true);
		pages.add(panel, String.valueOf(index));
		layoutTabs();
		if (current < 0)
			showTab(index);
		return index;
	}

	public Component getTabPanel(int index) {
		return index >= 0 && index < panels.size() ? panels.elementAt(index) : null;
	}

	public synchronized void removeAllTabPanels() {
		pages.removeAll();
		panels.removeAllElements();
		labels.removeAllElements();
		current = -1;
		layoutTabs();
	}

	public int getCurrentPanelNdx() {
		return current;
	}

	public void setCurrentPanelNdx(int index) throws PropertyVetoException {
		if (index >= 0 && index < panels.size())
			showTab(index);
	}

	public void addCurrentTabListener(PropertyChangeListener listener) {
		currentTabListeners.addPropertyChangeListener("currentTab", listener);
	}

	private void showTab(int index) {
		int old = current;
		current = index;
		for (int i = 0; i < panels.size(); i++)
			panels.elementAt(i).setVisible(false);
		cards.show(pages, String.valueOf(index));
		currentTabListeners.firePropertyChange("currentTab", old, index);
	}

	private void layoutTabs() {
		tabs.removeAll();
		for (int i = 0; i < panels.size(); i++) {
			final int index = i;
			Button tab = new Button(labels.elementAt(i));
			tab.addActionListener(e -> showTab(index));
			tabs.add(tab);
		}
		validate();
	}
}
