package wt.epm.workspaces;

import wt.services.ManagerServiceFactory;

public class EPMBaselineHelper {

    public static final EPMBaselineService service = (EPMBaselineService) ManagerServiceFactory.getDefault().getManager(EPMBaselineService.class);
}
