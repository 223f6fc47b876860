package wt.fv;

import wt.fc.ForeignKeyLink;

public class RootFolderFileFolderLink extends ForeignKeyLink {

	static final long serialVersionUID = 1;

	public static final String FILE_FOLDER_ROLE = "fileFolder";
	public static final String ROOT_FOLDER_ROLE = "rootFolder";

	public FileFolder getFileFolder() {
		return (FileFolder) getRoleAObject();
	}

	public RootFolder getRootFolder() {
		return (RootFolder) getRoleBObject();
	}

	public String getConceptualClassname() {
		return RootFolderFileFolderLink.class.getName();
	}
}
