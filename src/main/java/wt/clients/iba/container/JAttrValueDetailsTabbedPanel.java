package wt.clients.iba.container;

import java.awt.Component;

import javax.swing.JPanel;

public interface JAttrValueDetailsTabbedPanel
{
	JPanel create(Component dialog, boolean mode);

	void apply();

	void cancel();

	boolean isDirty();

	String getTabName();
}
