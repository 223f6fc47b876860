package wt.fv.uploadtocache;

import java.io.Serializable;

public class ChapteredCacheDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private String masterUrl;
	private String replicaUrl;
	private long vaultId;
	private long folderId;
	private boolean localMasterUsed;
	private final long[] streamIds;
	private final long[] fileNames;
	private final String[] contentIdentities;
	private final String[] previousIdentities;
	private final String[] previousSignInfos;
	private int count;

	public ChapteredCacheDescriptor(int size) {
		streamIds = new long[size];
		fileNames = new long[size];
		contentIdentities = new String[size];
		previousIdentities = new String[size];
		previousSignInfos = new String[size];
	}

	public void addItem(long streamId, long fileName, String contentIdentity, String previousIdentity,
			String previousSignInfo) {
		streamIds[count] = streamId;
		fileNames[count] = fileName;
		contentIdentities[count] = contentIdentity;
		previousIdentities[count] = previousIdentity;
		previousSignInfos[count] = previousSignInfo;
		count++;
	}

	public int size() {
		return count;
	}

	public long[] getStreamIds() {
		return streamIds;
	}

	public long[] getFileNames() {
		return fileNames;
	}

	public String[] getContentIdentities() {
		return contentIdentities;
	}

	public String[] getPreviousIdentities() {
		return previousIdentities;
	}

	public String[] getPreviousSignInfos() {
		return previousSignInfos;
	}

	public String getMasterUrl() {
		return masterUrl;
	}

	public void setMasterUrl(String masterUrl) {
		this.masterUrl = masterUrl;
	}

	public String getReplicaUrl() {
		return replicaUrl;
	}

	public void setReplicaUrl(String replicaUrl) {
		this.replicaUrl = replicaUrl;
	}

	public long getVaultId() {
		return vaultId;
	}

	public void setVaultId(long vaultId) {
		this.vaultId = vaultId;
	}

	public long getFolderId() {
		return folderId;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public boolean isLocalMasterUsed() {
		return localMasterUsed;
	}

	public void setLocalMasterUsed(boolean localMasterUsed) {
		this.localMasterUsed = localMasterUsed;
	}
}
