package wt.clients.filevault;

import wt.fv.FvPolicyRule;

public class FvListEntryInfo {

	private String className;
	private String state;
	private String vaultName;
	private String siteName;
	private FvPolicyRule rule;
	private Object parent;
	private int action;

	public FvListEntryInfo(String className, String state, String vaultName) {
		this.className = className;
		this.state = state;
		this.vaultName = vaultName;
	}

	public String getClassName() {
		return className;
	}

	public String getState() {
		return state;
	}

	public String getVaultName() {
		return vaultName;
	}

	public String getSiteName() {
		return siteName;
	}

	public void setSiteName(String siteName) {
		this.siteName = siteName;
	}

	public FvPolicyRule getRule() {
		return rule;
	}

	public void setRule(FvPolicyRule rule) {
		this.rule = rule;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}
}
