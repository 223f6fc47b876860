package wt.clients.vc;

import java.util.Iterator;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTValuedHashMap;
import wt.folder.Folder;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.IterationInfo;
import wt.vc.wip.CheckoutLink;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class CheckInOutTaskLogic {

    public static WTPrincipal getCheckedOutBy(Workable original) throws WTException {
        Workable workingCopy = WorkInProgressHelper.service.workingCopyOf(original);
        IterationInfo info = (workingCopy == null) ? null : workingCopy.getIterationInfo();
        WTPrincipalReference creator = (info == null) ? null : info.getCreator();
        return (creator == null) ? null : creator.getPrincipal();
    }

    public static Workable checkInObject(Workable workable, Folder folder, String note) throws WTException {
        WTKeyedHashMap notes = new WTKeyedHashMap();
        notes.put(workable, note);
        WTValuedHashMap folders = new WTValuedHashMap();
        folders.put(workable, folder);
        WTCollection checkedIn;
        try {
            checkedIn = WorkInProgressHelper.service.checkin(notes, folders);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        Iterator iter = checkedIn.persistableIterator();
        return iter.hasNext() ? (Workable) iter.next() : workable;
    }

    public static boolean isCheckedOutByOther(Workable workable) throws WTException {
        return WorkInProgressHelper.isCheckedOut(workable) && !WorkInProgressHelper.isCheckedOut(workable, SessionHelper.manager.getPrincipal());
    }

    public static boolean isCheckinAllowed(Workable workable) throws WTException {
        return WorkInProgressHelper.isWorkingCopy(workable) && WorkInProgressHelper.isCheckedOut(workable, SessionHelper.manager.getPrincipal());
    }

    public static Folder getCheckoutFolder() throws WTException {
        return WorkInProgressHelper.service.getCheckoutFolder();
    }

    public static CheckoutLink checkOutObject(Workable workable, Folder folder, String note) throws WTException, WTPropertyVetoException {
        return WorkInProgressHelper.service.checkout(workable, folder, note);
    }

    public static Workable checkInObject(Workable workable, String note) throws WTException, WTPropertyVetoException {
        return WorkInProgressHelper.service.checkin(workable, note);
    }

    public static boolean isCheckoutAllowed(Workable workable) throws WTException {
        return !WorkInProgressHelper.isWorkingCopy(workable) && !WorkInProgressHelper.isCheckedOut(workable);
    }

    public static boolean isWorkingCopy(Workable workable) throws WTException {
        return WorkInProgressHelper.isWorkingCopy(workable);
    }

    public static boolean isCheckedOut(Workable workable) throws WTException {
        return WorkInProgressHelper.isCheckedOut(workable);
    }

    public static boolean isCheckedOutByUser(Workable workable) throws WTException {
        return WorkInProgressHelper.isCheckedOut(workable, SessionHelper.manager.getPrincipal());
    }

    public static Workable getWorkingCopy(Workable workable) throws WTException {
        return WorkInProgressHelper.isWorkingCopy(workable) ? workable : WorkInProgressHelper.service.workingCopyOf(workable);
    }

    public static Workable getOriginalCopy(Workable workable) throws WTException {
        return WorkInProgressHelper.isWorkingCopy(workable) ? WorkInProgressHelper.service.originalCopyOf(workable) : workable;
    }
}
