package wt.clients.folder;

import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.util.WTException;

public class FolderTaskLogic {

	public static Folder getFolder(String path) throws WTException {
		return FolderHelper.service.getFolder(path);
	}
}
