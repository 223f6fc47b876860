package wt.epm.workspaces;

import wt.method.MethodContext;
import wt.services.ManagerServiceFactory;

public class EPMWorkspaceHelper {

    public static final EPMWorkspaceManager manager = (EPMWorkspaceManager) ManagerServiceFactory.getDefault().getManager(EPMWorkspaceManager.class);

    public static void setNonlatestCheckoutInProgress(boolean flag) {
        if (flag)
            MethodContext.getContext().put("wt.epm.workspaces.EPMWorkspaceHelper.NONLATEST_CHECKOUT_IN_PROGRESS", Boolean.TRUE);
        else
            MethodContext.getContext().remove("wt.epm.workspaces.EPMWorkspaceHelper.NONLATEST_CHECKOUT_IN_PROGRESS");
    }

    public static boolean isNonlatestCheckoutInProgress() {
        Boolean flag = (Boolean) MethodContext.getContext().get("wt.epm.workspaces.EPMWorkspaceHelper.NONLATEST_CHECKOUT_IN_PROGRESS");
        return flag != null ? flag.booleanValue() : false;
    }
}
