package wt.vc.wip;

import java.util.Iterator;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.org.WTPrincipal;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.util.WTException;

public class WorkInProgressHelper {

    public static final WorkInProgressService service = ServiceFactory.getService(WorkInProgressService.class);

    public static SearchCondition getSearchCondition_WRK(Class workableClass) {
        return new SearchCondition(workableClass, "checkoutInfo.state", SearchCondition.EQUAL, WorkInProgressState.WORKING.toString());
    }

    public static SearchCondition getSearchCondition_CO(Class workableClass) {
        return new SearchCondition(workableClass, "checkoutInfo.state", SearchCondition.EQUAL, WorkInProgressState.CHECKED_OUT.toString());
    }

    public static WorkInProgressState getState(Workable workable) {
        CheckoutInfo info = workable.getCheckoutInfo();
        return (info == null) ? null : info.getState();
    }

    public static boolean isCheckedOut(Workable workable) {
        return getState(workable) == WorkInProgressState.CHECKED_OUT;
    }

    public static boolean isCheckedOut(Workable workable, WTPrincipal principal) throws WTException {
        WorkInProgressState state = getState(workable);
        if (state != WorkInProgressState.CHECKED_OUT && state != WorkInProgressState.WORKING) {
            return false;
        }
        Workable workingCopy = (state == WorkInProgressState.WORKING) ? workable : service.workingCopyOf(workable);
        return workingCopy instanceof Ownable && OwnershipHelper.isOwnedBy((Ownable) workingCopy, principal);
    }

    public static boolean isWorkingCopy(Workable workable) {
        return isWorkingCopy(getState(workable));
    }

    public static boolean isWorkingCopy(WorkInProgressState state) {
        return state == WorkInProgressState.WORKING || state == WorkInProgressState.PRIVATE_WORKING;
    }

    public static boolean isPrivateWorkingCopy(Workable workable) {
        return getState(workable) == WorkInProgressState.PRIVATE_WORKING;
    }

    public static boolean isReservedWorkingCopy(WorkInProgressState state) {
        return state == WorkInProgressState.WORKING;
    }

    public static boolean isReservedWorkingCopy(Workable workable) {
        return isReservedWorkingCopy(getState(workable));
    }

    public static SearchCondition getSearchCondition(Class workableClass, boolean checkedOut) {
        return getSearchCondition(workableClass, WorkInProgressState.CHECKED_OUT, checkedOut);
    }

    public static SearchCondition getSearchCondition(Class workableClass, WorkInProgressState state, boolean inState) {
        return new SearchCondition(workableClass, "checkoutInfo.state", inState ? SearchCondition.EQUAL : SearchCondition.NOT_EQUAL, state.toString());
    }

    public static SearchCondition getSearchCondition(Class workableClass, boolean inStates, WorkInProgressState state, WorkInProgressState other) {
        return new SearchCondition(workableClass, "checkoutInfo.state", inStates ? SearchCondition.IN : SearchCondition.NOT_IN,
                new String[] { state.toString(), other.toString() });
    }

    public static WTCollection getCheckedOut(WTCollection objects) throws WTException {
        WTHashSet checkedOut = new WTHashSet();
        for (Iterator it = objects.persistableIterator(); it.hasNext();) {
            Object object = it.next();
            if (object instanceof Workable && isCheckedOut((Workable) object)) {
                checkedOut.add(object);
            }
        }
        return checkedOut;
    }
}
