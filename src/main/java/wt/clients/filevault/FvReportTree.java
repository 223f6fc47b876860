package wt.clients.filevault;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import wt.fv.FvPolicyRule;
import wt.fv.Vault;
import wt.lifecycle.State;
import wt.util.WTContext;
import wt.util.WTException;

public class FvReportTree extends Frame {

	private static final long serialVersionUID = 1L;

	private Applet parentApplet;

	public FvReportTree(Applet parent) {
		parentApplet = parent;
		setLayout(new BorderLayout());
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				dispose();
			}
		});
	}

	public void show(String domainName, int ruleCode) throws WTException {
		ResourceBundle rb = ResourceBundle.getBundle("wt.clients.filevault.filevaultResource", WTContext.getContext().getLocale());
		FvPolicyRule[] rules = (ruleCode == fv.LOCAL_FILEVAULT_RULE) ? fv.getAllPolicyRules(domainName) : fv.getAllRemotePolicyRules(domainName);
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(domainName);
		Hashtable vaultNodes = new Hashtable();
		for (int i = 0; rules != null && i < rules.length; i++) {
			String vaultName = ((Vault) rules[i].getVaultReference().getObject()).getName();
			DefaultMutableTreeNode vaultNode = (DefaultMutableTreeNode) vaultNodes.get(vaultName);
			if (vaultNode == null) {
				vaultNode = new DefaultMutableTreeNode(vaultName);
				vaultNodes.put(vaultName, vaultNode);
				root.add(vaultNode);
			}
			String state = rules[i].getSelector().getStateName();
			state = "ALL".equals(state) ? rb.getString("361") : State.toState(state).getDisplay();
			vaultNode.add(new DefaultMutableTreeNode(rules[i].getSelector().getTypeId() + " / " + state));
		}
		JTree tree = new JTree(root);
		for (int row = 0; row < tree.getRowCount(); row++)
			tree.expandRow(row);
		setTitle(rb.getString("366") + " - " + domainName);
		add("Center", new JScrollPane(tree));
		setSize(400, 400);
		setVisible(true);
	}
}
