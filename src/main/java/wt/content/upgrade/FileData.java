package wt.content.upgrade;

import java.io.Serializable;

public class FileData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String fileName;
	private final String identity;

	public FileData(String fileName, String identity) {
		this.fileName = fileName;
		this.identity = identity;
	}

	public String getFileName() {
		return fileName;
	}

	public String getIdentity() {
		return identity;
	}
}
