package wt.fv.uploadtocache;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public class CacheDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private long[] streamIds;
	private long[] fileNames;
	private String masterUrl;
	private String cacheUrl;
	private String replicaUrl;
	private long folderId;
	private long vaultId;
	private boolean localMasterUsed;
	private int currentFile;

	public long[] getStreamIds() {
		return streamIds;
	}

	public void setStreamIds(long[] streamIds) {
		this.streamIds = streamIds;
	}

	public long[] getFileNames() {
		return fileNames;
	}

	public void setFileNames(long[] fileNames) {
		this.fileNames = fileNames;
	}

	public String getMasterUrl() {
		return masterUrl;
	}

	public void setMasterUrl(String masterUrl) {
		this.masterUrl = masterUrl;
	}

	public String getCacheUrl() {
		return cacheUrl;
	}

	public void setCacheUrl(String cacheUrl) {
		this.cacheUrl = cacheUrl;
	}

	public String getReplicaUrl() {
		return replicaUrl;
	}

	public void setReplicaUrl(String replicaUrl) {
		this.replicaUrl = replicaUrl;
	}

	public long getFolderId() {
		return folderId;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public long getVaultId() {
		return vaultId;
	}

	public void setVaultId(long vaultId) {
		this.vaultId = vaultId;
	}

	public boolean isLocalMasterUsed() {
		return localMasterUsed;
	}

	public void setLocalMasterUsed(boolean localMasterUsed) throws WTPropertyVetoException {
		this.localMasterUsed = localMasterUsed;
	}

	public void goToNextFile() {
		currentFile++;
	}

	public long getCurrentFileStreamId() {
		return streamIds[currentFile];
	}

	public long getCurrentFileName() {
		return fileNames[currentFile];
	}
}
