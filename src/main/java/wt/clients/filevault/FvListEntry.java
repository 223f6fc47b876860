package wt.clients.filevault;

import wt.fv.FvPolicyRule;

public abstract class FvListEntry {

	protected FvListEntryInfo info;

	protected FvListEntry(FvListEntryInfo info) {
		this.info = info;
	}

	public String getClassName() {
		return info.getClassName();
	}

	public String getState() {
		return info.getState();
	}

	public String getVaultName() {
		return info.getVaultName();
	}

	public FvPolicyRule getRule() {
		return info.getRule();
	}

	public Object getParent() {
		return info.getParent();
	}

	public int getAction() {
		return info.getAction();
	}

	public boolean isEquivalent(FvListEntry other) {
		return other != null && getClass() == other.getClass() && getClassName().equals(other.getClassName())
				&& getState().equals(other.getState());
	}

	protected String shortClassName() {
		String name = getClassName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public abstract String listFormat();
}
