package wt.epm.modelitems;

import wt.method.MethodContext;
import wt.services.ManagerServiceFactory;

public class ModelItemHelper {

    public static final ModelItemManager manager = (ModelItemManager) ManagerServiceFactory.getDefault().getManager(ModelItemManager.class);

    public static void setMakeWorkableInProgress(boolean flag) {
        if (flag)
            MethodContext.getContext().put("wt.epm.modelitems.ModelItemHelper.MAKE_WORKABLE_IN_PROGRESS", Boolean.TRUE);
        else
            MethodContext.getContext().remove("wt.epm.modelitems.ModelItemHelper.MAKE_WORKABLE_IN_PROGRESS");
    }

    public static boolean isMakeWorkableInProgress() {
        Boolean flag = (Boolean) MethodContext.getContext().get("wt.epm.modelitems.ModelItemHelper.MAKE_WORKABLE_IN_PROGRESS");
        return flag != null ? flag.booleanValue() : false;
    }

    public static void setMakeWorkableAndStoreInProgress(boolean flag) {
        if (flag)
            MethodContext.getContext().put("wt.epm.modelitems.ModelItemHelper.MAKE_WORKABLE_AND_STORE_IN_PROGRESS", Boolean.TRUE);
        else
            MethodContext.getContext().remove("wt.epm.modelitems.ModelItemHelper.MAKE_WORKABLE_AND_STORE_IN_PROGRESS");
    }

    public static void setModelItemContainedInOperationInProgress(boolean flag) {
        if (flag)
            MethodContext.getContext().put("wt.epm.modelitems.ModelItemHelper.MODEL_ITEM_CONTAINED_IN_OPERATION_IN_PROGRESS", Boolean.TRUE);
        else
            MethodContext.getContext().remove("wt.epm.modelitems.ModelItemHelper.MODEL_ITEM_CONTAINED_IN_OPERATION_IN_PROGRESS");
    }

    public static boolean isModelItemContainedInOperationInProgress() {
        Boolean flag = (Boolean) MethodContext.getContext().get("wt.epm.modelitems.ModelItemHelper.MODEL_ITEM_CONTAINED_IN_OPERATION_IN_PROGRESS");
        return flag != null ? flag.booleanValue() : false;
    }

    public static boolean isIXBModelItemContainedInOperationInProgress() {
        Boolean flag = (Boolean) MethodContext.getContext().get("wt.epm.modelitems.ModelItemHelper.IXB_MODEL_ITEM_CONTAINED_IN_OPERATION_IN_PROGRESS");
        return flag != null ? flag.booleanValue() : false;
    }

    public static boolean isIXBModelItemLinkOperationInProgress() {
        Boolean flag = (Boolean) MethodContext.getContext().get("wt.epm.modelitems.ModelItemHelper.IXB_MODEL_ITEM_LINK_OPERATION_IN_PROGRESS");
        return flag != null ? flag.booleanValue() : false;
    }

    public static boolean isIXBModelItemPartLinkOperationInProgress() {
        Boolean flag = (Boolean) MethodContext.getContext().get("wt.epm.modelitems.ModelItemHelper.IXB_MODEL_ITEM_PART_LINK_OPERATION_IN_PROGRESS");
        return flag != null ? flag.booleanValue() : false;
    }
}
