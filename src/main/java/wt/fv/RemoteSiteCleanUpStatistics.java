package wt.fv;

import java.io.Serializable;

public class RemoteSiteCleanUpStatistics implements Serializable {

	static final long serialVersionUID = 1;

	public static final String SUCCESS = "SUCCESS";
	public static final String FAILED = "FAILED";

	private String status = SUCCESS;
	private final DeletedFilesStatistics deletedFiles = new DeletedFilesStatistics();

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public DeletedFilesStatistics getDeletedFiles() {
		return deletedFiles;
	}
}
