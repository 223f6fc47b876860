package wt.epm;

import java.io.Serializable;

import wt.fc.collections.WTKeyedMap;
import wt.services.StandardManager;
import wt.util.WTException;

public class StandardEPMDocumentManager extends StandardManager implements EPMDocumentManager, Serializable {

    static final long serialVersionUID = 1;

    private static final String[] NAMED_BY_NAME = { "ARBORTEXT", "GRAPHICSEDITOR", "ISODRAW", "WINDCHILL" };

    public static StandardEPMDocumentManager newStandardEPMDocumentManager() throws WTException {
        StandardEPMDocumentManager manager = new StandardEPMDocumentManager();
        manager.initialize();
        return manager;
    }

    public WTKeyedMap reviseAll(WTKeyedMap objectsToOptions) throws WTException {
        return ReviseManagerUtility.reviseAll(objectsToOptions);
    }

    public boolean isCADNameRequired(EPMAuthoringAppType authoringApplication) throws WTException {
        for (String app : NAMED_BY_NAME) {
            if (authoringApplication == EPMAuthoringAppType.toEPMAuthoringAppType(app)) {
                return false;
            }
        }
        return true;
    }

    public void changeCADName(WTKeyedMap mastersToCADNames) throws WTException {
        EPMCADNameHelper.changeCADName(mastersToCADNames);
    }
}
