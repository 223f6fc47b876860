package wt.clients.filevault;

public class RemoteVaultListEntry extends FvListEntry {

	public RemoteVaultListEntry(FvListEntryInfo info) {
		super(info);
	}

	public String getSiteName() {
		return info.getSiteName();
	}

	public String listFormat() {
		return getClassName() + ";" + shortClassName() + ";" + getState() + ";" + getSiteName() + ";" + getVaultName();
	}
}
