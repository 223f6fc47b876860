package wt.epm.structure;

import wt.services.ManagerServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMStructureHelper {

    public static final EPMStructureService service = (EPMStructureService) ManagerServiceFactory.getDefault().getManager(EPMStructureService.class);

    public static FabricateOptions fabricate(FabricateOptions options) throws WTException, WTPropertyVetoException {
        options.link.setSuppressed(options.suppress);
        if (options.replaceBy != null) {
            options.link.setRoleBObjectRef(options.replaceBy);
        }
        return options;
    }
}
