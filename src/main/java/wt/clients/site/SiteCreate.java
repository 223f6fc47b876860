package wt.clients.site;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import wt.inf.container.WTContainerHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class SiteCreate extends Dialog implements ActionListener {

	private static final String RESOURCES = "wt.clients.site.SiteResource";

	private final ResourceBundle rb;
	private final SiteInfoMaster infoMaster;
	private final String siteName;
	private final boolean readOnly;
	private boolean changed = false;

	TextField nameField = new TextField(30);
	TextField urlField = new TextField(30);
	TextField principalField = new TextField(30);
	TextField descriptionField = new TextField(30);
	Checkbox masterBox = new Checkbox();
	Checkbox replicaBox = new Checkbox();
	Checkbox prodReplPeerBox = new Checkbox();
	Label messageLabel = new Label();
	Button okButton = new Button();
	Button cancelButton = new Button();

	public SiteCreate(Frame parent, String title, SiteInfoMaster infoMaster, boolean modal, boolean readOnly) {
		this(parent, title, modal, infoMaster, null, readOnly);
	}

	public SiteCreate(Frame parent, String title, boolean modal, SiteInfoMaster infoMaster, String siteName, boolean readOnly) {
		super(parent, title, modal);
		this.rb = ResourceBundle.getBundle(RESOURCES, WTContext.getContext().getLocale());
		this.infoMaster = infoMaster;
		this.siteName = siteName;
		this.readOnly = readOnly;
		setLayout(new BorderLayout());
		Panel fields = new Panel(new GridBagLayout());
		addRow(fields, 0, rb.getString("15"), nameField);
		addRow(fields, 1, rb.getString("19"), urlField);
		addRow(fields, 2, rb.getString("37"), principalField);
		addRow(fields, 3, rb.getString("21"), descriptionField);
		masterBox.setLabel(rb.getString("22"));
		replicaBox.setLabel(rb.getString("23"));
		prodReplPeerBox.setLabel(rb.getString("24"));
		addRow(fields, 4, "", masterBox);
		addRow(fields, 5, "", replicaBox);
		addRow(fields, 6, "", prodReplPeerBox);
		add(fields, BorderLayout.CENTER);
		Panel bottom = new Panel(new BorderLayout());
		bottom.add(messageLabel, BorderLayout.CENTER);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		okButton.setLabel(rb.getString("28"));
		cancelButton.setLabel(rb.getString(readOnly ? "4" : "29"));
		if (!readOnly)
			buttons.add(okButton);
		buttons.add(cancelButton);
		bottom.add(buttons, BorderLayout.SOUTH);
		add(bottom, BorderLayout.SOUTH);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		if (siteName != null)
			fill(infoMaster.getSiteByName(siteName));
		if (readOnly) {
			nameField.setEditable(false);
			urlField.setEditable(false);
			principalField.setEditable(false);
			descriptionField.setEditable(false);
			masterBox.setEnabled(false);
			replicaBox.setEnabled(false);
			prodReplPeerBox.setEnabled(false);
		}
	}

	private void addRow(Panel panel, int row, String label, java.awt.Component field) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.insets = new Insets(4, 8, 4, 8);
		c.anchor = GridBagConstraints.WEST;
		panel.add(new Label(label), c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		panel.add(field, c);
	}

	private void fill(SiteInfoMaster.GUISite site) {
		if (site == null)
			return;
		nameField.setText(site.getSiteName());
		urlField.setText(site.getSiteURL());
		WTPrincipal principal = site.getPrincipalFromLink();
		principalField.setText(principal == null ? "" : principal.getName());
		descriptionField.setText(site.getSiteDescription() == null ? "" : site.getSiteDescription());
		masterBox.setState(site.isSiteMaster());
		replicaBox.setState(site.isSiteReplica());
		prodReplPeerBox.setState(site.isSiteProdReplPeer());
	}

	public boolean showDialog() {
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
		return changed;
	}

	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == okButton)
			save();
		else if (event.getSource() == cancelButton)
			dispose();
	}

	private void save() {
		String name = nameField.getText().trim();
		String url = urlField.getText().trim();
		if (name.length() == 0 || url.length() == 0) {
			messageLabel.setText(rb.getString("30"));
			return;
		}
		try {
			WTPrincipal principal = null;
			String principalName = principalField.getText().trim();
			if (principalName.length() > 0) {
				principal = OrganizationServicesHelper.manager.getPrincipal(principalName);
				if (principal == null) {
					messageLabel.setText(WTMessage.getLocalizedMessage(RESOURCES, "31", new Object[] { principalName }, getLocale()));
					return;
				}
			}
			String description = descriptionField.getText().trim();
			if (siteName == null)
				infoMaster.addSite(name, url, principal, description, masterBox.getState(), replicaBox.getState(), prodReplPeerBox.getState(), WTContainerHelper.getExchangeRef());
			else
				infoMaster.updateSite(infoMaster.getSiteObjectID(siteName), name, url, principal, description, masterBox.getState(), replicaBox.getState(), prodReplPeerBox.getState());
			changed = true;
			dispose();
		}
		catch (WTException e) {
			messageLabel.setText(e.getLocalizedMessage());
		}
		catch (WTPropertyVetoException e) {
			messageLabel.setText(e.getLocalizedMessage());
		}
	}
}
