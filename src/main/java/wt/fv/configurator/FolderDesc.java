package wt.fv.configurator;

import java.io.Serializable;

import wt.fv.FvMountStatus;

public class FolderDesc implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final String name;
	private final int seqNumber;
	private final VaultDesc vaultDesc;
	private final RootFolderDesc rootFolderDesc;
	private String path;
	private FvMountStatus mountStatus;
	private boolean readOnly;

	public FolderDesc(long id, String name, int seqNumber, VaultDesc vaultDesc, RootFolderDesc rootFolderDesc, String path,
			FvMountStatus mountStatus, boolean readOnly) {
		this.id = id;
		this.name = name;
		this.seqNumber = seqNumber;
		this.vaultDesc = vaultDesc;
		this.rootFolderDesc = rootFolderDesc;
		this.path = path;
		this.mountStatus = mountStatus;
		this.readOnly = readOnly;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getSeqNumber() {
		return seqNumber;
	}

	public VaultDesc getVaultDesc() {
		return vaultDesc;
	}

	public RootFolderDesc getRootFolderDesc() {
		return rootFolderDesc;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public FvMountStatus getMountStatus() {
		return mountStatus;
	}

	public void setMountStatus(FvMountStatus mountStatus) {
		this.mountStatus = mountStatus;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public String toString() {
		return name + "(" + id + ")";
	}
}
