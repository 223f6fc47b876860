package wt.clients.lifecycle.administrator;

import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public class Util {

    private static final String SYSTEM_FOLDER = "/System";

    public static Folder getUserSystemFolder(WTContainerRef containerRef) throws WTException {
        return FolderHelper.service.getFolder(SYSTEM_FOLDER, containerRef);
    }
}
