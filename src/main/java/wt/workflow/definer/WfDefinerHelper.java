package wt.workflow.definer;

import wt.services.ServiceFactory;

public final class WfDefinerHelper {

    public static final WfDefinerService service = ServiceFactory.getService(WfDefinerService.class);

    private WfDefinerHelper() {
    }
}
