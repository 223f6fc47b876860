package wt.fv.uploadtocache;

import java.io.Serializable;

public class CachedContentDescriptor implements Serializable {

	private static final long serialVersionUID = 1L;

	private long streamId;
	private long folderId;
	private long fileSize;
	private long checksum;
	private String contentIdentity;

	public CachedContentDescriptor() {
	}

	public CachedContentDescriptor(long streamId, long folderId, long fileSize, long checksum, String contentIdentity) {
		this.streamId = streamId;
		this.folderId = folderId;
		this.fileSize = fileSize;
		this.checksum = checksum;
		this.contentIdentity = contentIdentity;
	}

	public long getStreamId() {
		return streamId;
	}

	public void setStreamId(long streamId) {
		this.streamId = streamId;
	}

	public long getFolderId() {
		return folderId;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getChecksum() {
		return checksum;
	}

	public void setChecksum(long checksum) {
		this.checksum = checksum;
	}

	public String getContentIdentity() {
		return contentIdentity;
	}

	public void setContentIdentity(String contentIdentity) {
		this.contentIdentity = contentIdentity;
	}
}
