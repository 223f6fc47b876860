package wt.clients.filevault;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.clients.administrator.RefreshService;
import wt.fv.FvPolicyRule;
import wt.fv.FvVault;
import wt.fv.Vault;
import wt.help.HelpSystem;
import wt.intersvrcom.Site;
import wt.lifecycle.State;
import wt.util.WTContext;
import wt.util.WTException;

public class FraFvRule extends Frame {

	private static final long serialVersionUID = 1L;
	private static final String RESOURCE = "wt.clients.filevault.filevaultResource";

	private Applet parentApplet;
	private PanelFv panel;
	private FvMountInfoMaster master;
	private int ruleCode;
	private String domainName;
	private HelpSystem helpSystem;
	private FvPolicyRule rule;
	private ResourceBundle rb;

	TextField txtClass = new TextField(30);
	Choice chcState = new Choice();
	Choice chcSite = new Choice();
	Choice chcVault = new Choice();
	Vector states = new Vector();
	Vector vaults = new Vector();
	Button btnOk = new Button();
	Button btnCancel = new Button();
	Button btnHelp = new Button();

	public FraFvRule(Applet parent, PanelFv panel, FvMountInfoMaster master, String title, int ruleCode, String domainName, HelpSystem helpSystem) {
		this(parent, panel, master, title, ruleCode, domainName, helpSystem, null, null, null, null, null);
	}

	public FraFvRule(Applet parent, PanelFv panel, FvMountInfoMaster master, String title, int ruleCode, String domainName, HelpSystem helpSystem,
			String className, State state, String vaultName, String siteName, FvPolicyRule rule) {
		super(title);
		this.parentApplet = parent;
		this.panel = panel;
		this.master = master;
		this.ruleCode = ruleCode;
		this.domainName = domainName;
		this.helpSystem = helpSystem;
		this.rule = rule;
		rb = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
		setBackground(Color.lightGray);
		setLayout(new BorderLayout());
		Panel fields = new Panel(new GridLayout(0, 2, 5, 5));
		fields.add(new Label(rb.getString("362")));
		fields.add(txtClass);
		fields.add(new Label(rb.getString("364")));
		fields.add(chcState);
		if (ruleCode != fv.LOCAL_FILEVAULT_RULE) {
			fields.add(new Label(rb.getString("351")));
			fields.add(chcSite);
		}
		fields.add(new Label(rb.getString("365")));
		fields.add(chcVault);
		add("Center", fields);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		btnOk.setLabel(rb.getString("1"));
		btnCancel.setLabel(rb.getString("2"));
		btnHelp.setLabel(rb.getString("3"));
		buttons.add(btnOk);
		buttons.add(btnCancel);
		buttons.add(btnHelp);
		add("South", buttons);

		states.addElement("ALL");
		chcState.add(rb.getString("361"));
		State[] set = State.getStateSet();
		for (int i = 0; i < set.length; i++) {
			states.addElement(set[i]);
			chcState.add(set[i].getDisplay());
		}
		if (ruleCode != fv.LOCAL_FILEVAULT_RULE) {
			for (Enumeration sites = master.getSites(); sites.hasMoreElements();)
				chcSite.add(((Site) sites.nextElement()).getName());
			if (siteName != null)
				chcSite.select(siteName);
			chcSite.addItemListener(e -> fillVaults(null));
		}
		fillVaults(vaultName);
		if (className != null) {
			txtClass.setText(className);
			txtClass.setEditable(false);
			chcState.select(state == null ? 0 : states.indexOf(state));
			chcState.setEnabled(false);
		}

		btnOk.addActionListener(e -> save());
		btnCancel.addActionListener(e -> dispose());
		btnHelp.addActionListener(e -> showHelp());
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				dispose();
			}
		});
		pack();
	}

	private void fillVaults(String selected) {
		chcVault.removeAll();
		vaults.removeAllElements();
		String siteName = (ruleCode == fv.LOCAL_FILEVAULT_RULE) ? null : chcSite.getSelectedItem();
		for (Enumeration all = master.getVaults(); all.hasMoreElements();) {
			Vault vault = (Vault) all.nextElement();
			if ((vault instanceof FvVault) != (ruleCode == fv.LOCAL_FILEVAULT_RULE))
				continue;
			if (siteName != null && !siteName.equals(master.getVaultSite(vault).getName()))
				continue;
			vaults.addElement(vault);
			chcVault.add(vault.getName());
		}
		if (selected != null)
			chcVault.select(selected);
	}

	void save() {
		try {
			WTContext.setContext(parentApplet);
			int vaultIndex = chcVault.getSelectedIndex();
			if (txtClass.getText().trim().length() == 0 || vaultIndex < 0)
				return;
			Object state = states.elementAt(chcState.getSelectedIndex());
			String stateName = (state instanceof State) ? ((State) state).toString() : (String) state;
			boolean created = rule == null;
			FvPolicyRule saved = fv.savePolicyRule(domainName, txtClass.getText().trim(), stateName, (Vault) vaults.elementAt(vaultIndex), rule);
			FvListEntryInfo info = new FvListEntryInfo(txtClass.getText().trim(), chcState.getSelectedItem(), chcVault.getSelectedItem());
			info.setRule(saved);
			info.setParent(panel);
			info.setAction(created ? 0 : 1);
			FvListEntry entry;
			if (ruleCode == fv.LOCAL_FILEVAULT_RULE) {
				entry = new FvRuleListEntry(info);
			}
			else {
				info.setSiteName(chcSite.getSelectedItem());
				entry = new RemoteVaultListEntry(info);
			}
			RefreshService.getRefreshService().dispatchRefresh(entry);
			dispose();
		}
		catch (WTException e) {
			new wt.clients.gui.MessageDialog(this, getTitle(), true, e.getLocalizedMessage()).setVisible(true);
		}
		finally {
			WTContext.setContext(null);
		}
	}

	private void showHelp() {
		if (helpSystem != null)
			helpSystem.showHelp(ruleCode == fv.LOCAL_FILEVAULT_RULE ? "FvCreate" : "Create");
	}
}
