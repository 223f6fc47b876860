package wt.fv.uploadtocache;

import java.io.Serializable;

import wt.content.ApplicationData;
import wt.fc.Persistable;

public class UploadInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String user;
	private String password;
	private ApplicationData applicationData;
	private String pullURL;
	private long fileSize = -1;

	public UploadInfo(ApplicationData applicationData, String pullURL, String user, String password, long fileSize) {
		this.applicationData = applicationData;
		this.pullURL = pullURL;
		this.user = user;
		this.password = password;
		this.fileSize = fileSize;
	}

	public boolean isValidData(Persistable holder) {
		return holder != null && applicationData != null && pullURL != null && pullURL.length() > 0;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public ApplicationData getApplicationData() {
		return applicationData;
	}

	public String getPullURL() {
		return pullURL;
	}

	public long getFileSize() {
		return fileSize;
	}
}
