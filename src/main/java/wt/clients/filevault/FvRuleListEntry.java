package wt.clients.filevault;

public class FvRuleListEntry extends FvListEntry {

	public FvRuleListEntry(FvListEntryInfo info) {
		super(info);
	}

	public String listFormat() {
		return getClassName() + ";" + shortClassName() + ";" + getState() + ";" + getVaultName();
	}
}
