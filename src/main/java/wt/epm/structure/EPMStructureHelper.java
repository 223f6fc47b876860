package wt.epm.structure;

import wt.services.ManagerServiceFactory;

public class EPMStructureHelper {

    public static final EPMStructureService service = (EPMStructureService) ManagerServiceFactory.getDefault().getManager(EPMStructureService.class);
}
