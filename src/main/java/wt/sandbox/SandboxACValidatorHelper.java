package wt.sandbox;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.access.accessResource;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.folder.Folder;
import wt.util.WTException;

public class SandboxACValidatorHelper {

    public static void checkAccessForShareOperation(WTCollection objects, Folder sharedFolder) throws WTException {
        if (sharedFolder != null && !AccessControlHelper.manager.hasAccess(sharedFolder, AccessPermission.MODIFY)) {
            throw new NotAuthorizedException(null, "wt.access.accessResource", accessResource.NOT_AUTHORIZED_EXCEPTION, null);
        }
        AccessControlHelper.manager.checkAccess(objects, AccessPermission.READ);
    }

    public static void checkAccessForShareOperation(Persistable object, Folder sharedFolder) throws WTException {
        WTArrayList objects = new WTArrayList(1);
        objects.add(object);
        checkAccessForShareOperation(objects, sharedFolder);
    }
}
