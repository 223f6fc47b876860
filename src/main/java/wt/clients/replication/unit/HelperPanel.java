package wt.clients.replication.unit;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Panel;
import java.util.ResourceBundle;

import wt.clients.gui.MessageDialog;
import wt.help.HelpContext;
import wt.util.WTContext;

public class HelperPanel extends Panel {

	private static final String RESOURCE = "wt.clients.replication.unit.ReplUnitRB";

	private PartItem partItem = null;
	private HelpContext helpContext = null;

	public PartItem getPartItem() {
		return partItem;
	}

	public void setPartItem(PartItem partItem) {
		this.partItem = partItem;
	}

	public HelpContext getHelpContext() {
		return helpContext;
	}

	public void setHelpContext(HelpContext helpContext) {
		this.helpContext = helpContext;
	}

	protected Frame getParentFrame() {
		Component parent = this;
		while (parent != null && !(parent instanceof Frame))
			parent = parent.getParent();
		return (Frame) parent;
	}

	protected Applet getApplet() {
		return WTContext.getContext(this).getApplet();
	}

	protected ResourceBundle getLabelsRB() {
		return ResourceBundle.getBundle(RESOURCE, WTContext.getContext(this).getLocale());
	}

	protected String getLocalizedMessage(String key, Object[] args) {
		return ResourceHelper.getLocalizedMessage(key, args);
	}

	protected void showMessageDialog(String message, boolean modal) {
		new MessageDialog(this, modal, message).setVisible(true);
	}
}
