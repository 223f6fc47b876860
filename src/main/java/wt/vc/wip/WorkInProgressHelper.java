package wt.vc.wip;

import wt.services.ServiceFactory;

public class WorkInProgressHelper {

    public static final WorkInProgressService service = ServiceFactory.getService(WorkInProgressService.class);

    public static WorkInProgressState getState(Workable workable) {
        CheckoutInfo info = workable.getCheckoutInfo();
        return (info == null) ? null : info.getState();
    }

    public static boolean isCheckedOut(Workable workable) {
        return getState(workable) == WorkInProgressState.CHECKED_OUT;
    }

    public static boolean isWorkingCopy(Workable workable) {
        return getState(workable) == WorkInProgressState.WORKING;
    }

    public static boolean isPrivateWorkingCopy(Workable workable) {
        return isWorkingCopy(workable);
    }
}
