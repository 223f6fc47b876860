package wt.manager;

import wt.log4j.LoggingFacade;
import wt.util.WTMessage;

public final class IncompatibleCodebaseWarning {

    private static final String RESOURCE = "wt.manager.managerResource";

    private static final LoggingFacade.LoggerFacade logger =
        LoggingFacade.getLogger(IncompatibleCodebaseWarning.class.getName());

    private IncompatibleCodebaseWarning() {
    }

    public static void show(String localVersion, String serverVersion) {
        logger.error(WTMessage.getLocalizedMessage(RESOURCE, managerResource.INCOMPATIBLE_CODEBASE_TITLE, null) + ": "
            + WTMessage.getLocalizedMessage(RESOURCE, managerResource.INCOMPATIBLE_CODEBASE_MSG, new Object[] { localVersion, serverVersion }));
    }
}
