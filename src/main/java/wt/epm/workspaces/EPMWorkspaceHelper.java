package wt.epm.workspaces;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import wt.epm.EPMDocument;
import wt.method.MethodContext;
import wt.part.WTPart;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.vc.wip.WorkInProgressState;

public class EPMWorkspaceHelper {

    public static final EPMWorkspaceManager manager = (EPMWorkspaceManager) ServiceFactory.getService(EPMWorkspaceManager.class);

    public static final List<Class<?>> CLS_ALLOWED_IN_WORKSPACE = Collections.unmodifiableList(Arrays.<Class<?>>asList(EPMDocument.class, WTPart.class));

    public static SearchCondition getSearchConditionToFilterWorkingCopies(Class clz) {
        return new SearchCondition(clz, "checkoutInfo.state", SearchCondition.NOT_EQUAL, WorkInProgressState.WORKING);
    }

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
