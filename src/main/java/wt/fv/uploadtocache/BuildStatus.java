package wt.fv.uploadtocache;

import java.io.Serializable;

public class BuildStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private long transactionId;
	private String uploadStatus;
	private int uploadProgress;
	private String buildObjectReference;
	private String message;

	public long getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}

	public String getUploadStatus() {
		return uploadStatus;
	}

	public void setUploadStatus(String uploadStatus) {
		this.uploadStatus = uploadStatus;
	}

	public int getUploadProgress() {
		return uploadProgress;
	}

	public void setUploadProgress(int uploadProgress) {
		this.uploadProgress = uploadProgress;
	}

	public String getBuildObjectReference() {
		return buildObjectReference;
	}

	public void setBuildObjectReference(String buildObjectReference) {
		this.buildObjectReference = buildObjectReference;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
