package wt.fv.tools;

import java.io.File;

public class WMP_Argument {

	private static final WMP_Argument INSTANCE = new WMP_Argument();

	private String userName;
	private File outputStorageDirectory;
	private boolean confirmBeforeDelete = true;

	private WMP_Argument() {
	}

	public static WMP_Argument getInstance() {
		return INSTANCE;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public File getOutputStorageDirectory() {
		return outputStorageDirectory;
	}

	public void setOutputStorageDirectory(File outputStorageDirectory) {
		this.outputStorageDirectory = outputStorageDirectory;
	}

	public boolean isConfirmBeforeDelete() {
		return confirmBeforeDelete;
	}

	public void setConfirmBeforeDelete(boolean confirmBeforeDelete) {
		this.confirmBeforeDelete = confirmBeforeDelete;
	}
}
