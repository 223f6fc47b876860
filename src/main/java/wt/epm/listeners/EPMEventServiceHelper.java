package wt.epm.listeners;

import wt.method.MethodContext;
import wt.services.ManagerServiceFactory;

public class EPMEventServiceHelper {

    public static final EPMEventService service = (EPMEventService) ManagerServiceFactory.getDefault().getManager(EPMEventService.class);

    private static final String SANDBOX_CHECKIN_IN_PROGRESS = "wt.epm.listeners.EPMEventServiceHelper.SANDBOX_CHECKIN_IN_PROGRESS";
    private static final String SANDBOX_CHECKOUT_IN_PROGRESS = "wt.epm.listeners.EPMEventServiceHelper.SANDBOX_CHECKOUT_IN_PROGRESS";
    private static final String SANDBOX_UNDO_CHECKOUT_IN_PROGRESS = "wt.epm.listeners.EPMEventServiceHelper.SANDBOX_UNDO_CHECKOUT_IN_PROGRESS";

    public static void setSandboxCheckinInProgress(boolean flag) {
        setFlag(SANDBOX_CHECKIN_IN_PROGRESS, flag);
    }

    public static boolean isSandboxCheckinInProgress() {
        return isFlagSet(SANDBOX_CHECKIN_IN_PROGRESS);
    }

    public static void setSandboxCheckoutInProgress(boolean flag) {
        setFlag(SANDBOX_CHECKOUT_IN_PROGRESS, flag);
    }

    public static boolean isSandboxCheckoutInProgress() {
        return isFlagSet(SANDBOX_CHECKOUT_IN_PROGRESS);
    }

    public static void setSandboxUndoCheckoutInProgress(boolean flag) {
        setFlag(SANDBOX_UNDO_CHECKOUT_IN_PROGRESS, flag);
    }

    public static boolean isSandboxUndoCheckoutInProgress() {
        return isFlagSet(SANDBOX_UNDO_CHECKOUT_IN_PROGRESS);
    }

    private static void setFlag(String key, boolean flag) {
        if (flag)
            MethodContext.getContext().put(key, Boolean.TRUE);
        else
            MethodContext.getContext().remove(key);
    }

    private static boolean isFlagSet(String key) {
        Boolean flag = (Boolean) MethodContext.getContext().get(key);
        return flag != null && flag.booleanValue();
    }
}
