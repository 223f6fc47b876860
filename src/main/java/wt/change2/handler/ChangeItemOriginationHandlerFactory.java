package wt.change2.handler;

import wt.change2.ChangeItem;
import wt.services.ac.DefaultServices;

public class ChangeItemOriginationHandlerFactory {

    public static ChangeItemOriginationHandler getHandler(ChangeItem item) {
        return (ChangeItemOriginationHandler) DefaultServices.getService(item, ChangeItemOriginationHandler.class, null);
    }
}
