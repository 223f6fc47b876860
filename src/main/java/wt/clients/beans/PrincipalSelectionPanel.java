package wt.clients.beans;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.clients.gui.MessageDialog;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.util.WTContext;
import wt.util.WTException;

public class PrincipalSelectionPanel extends Panel
{
	private static final String BEANS_RESOURCE = "wt.clients.beans.BeansRB";
	private static final String UTIL_RESOURCE = "wt.clients.util.UtilRB";

	private WTContainerRef containerRef = null;
	private int labelMode = 0;
	private int principalMode = 0;
	private WTPrincipal selectedParticipant = null;

	Label principalLabel = new Label();
	TextField principalField = new TextField();
	Button browseButton = new Button();

	public PrincipalSelectionPanel()
	{
		setLayout(new BorderLayout(5, 0));
		principalField.setEditable(false);
		ResourceBundle rb = ResourceBundle.getBundle(UTIL_RESOURCE, WTContext.getContext().getLocale());
		browseButton.setLabel(rb.getString("45"));
		browseButton.addActionListener(event -> browse());
		add("Center", principalField);
		add("East", browseButton);
		setPrincipalMode(0);
	}

	public WTContainerRef getContainerRef()
	{
		return containerRef;
	}

	public void setContainerRef(WTContainerRef containerRef)
	{
		this.containerRef = containerRef;
	}

	public void setLabelMode(int labelMode)
	{
		this.labelMode = labelMode;
		remove(principalLabel);
		if (labelMode == 0)
			add("West", principalLabel);
		validate();
	}

	public void setPrincipalMode(int principalMode)
	{
		this.principalMode = principalMode;
		ResourceBundle rb = ResourceBundle.getBundle(BEANS_RESOURCE, WTContext.getContext().getLocale());
		principalLabel.setText(principalMode == 0 ? rb.getString("36") : principalMode == 1 ? rb.getString("35") : rb.getString("94"));
		setLabelMode(labelMode);
	}

	public WTPrincipal getSelectedParticipant()
	{
		return selectedParticipant;
	}

	public void setSelectedParticipant(WTPrincipal principal)
	{
		selectedParticipant = principal;
		principalField.setText(principal == null ? "" : principal.getName());
	}

	private void browse()
	{
		Component c = this;
		while (c != null && !(c instanceof Frame))
			c = c.getParent();
		ResourceBundle rb = ResourceBundle.getBundle(UTIL_RESOURCE, WTContext.getContext().getLocale());
		Dialog dialog = new Dialog((Frame) c, principalLabel.getText(), true);
		PrincipalSelectionBrowser browser = new PrincipalSelectionBrowser();
		browser.setMultipleSelection(false);
		browser.setUserSelectionTabVisible(principalMode != 1);
		browser.setGroupSelectionTabVisible(principalMode != 0);
		browser.setOrgSelectionTabVisible(principalMode != 0 && principalMode != 1);
		browser.setActorSelectionTabVisible(false);
		browser.setRoleSelectionTabVisible(false);
		try {
			if (containerRef != null)
				browser.setContainerRef(containerRef);
		}
		catch (WTException e) {
			new MessageDialog(this, true, e.getLocalizedMessage()).setVisible(true);
			return;
		}
		Button ok = new Button(rb.getString("46"));
		Button cancel = new Button(rb.getString("47"));
		ok.addActionListener(event -> {
			Vector selected = browser.getSelectedParticipants();
			if (!selected.isEmpty() && selected.firstElement() instanceof WTPrincipal)
				setSelectedParticipant((WTPrincipal) selected.firstElement());
			dialog.dispose();
		});
		cancel.addActionListener(event -> dialog.dispose());
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		dialog.add("Center", browser);
		dialog.add("South", buttons);
		dialog.pack();
		dialog.setVisible(true);
	}
}
