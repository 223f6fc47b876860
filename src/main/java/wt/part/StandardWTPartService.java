package wt.part;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.services.StandardManager;
import wt.util.WTException;

public class StandardWTPartService extends StandardManager implements WTPartService {

    private static final String CLASSNAME = StandardWTPartService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardWTPartService newStandardWTPartService() throws WTException {
        StandardWTPartService instance = new StandardWTPartService();
        instance.initialize();
        return instance;
    }

    public QueryResult getUsesWTPartMasters(WTPart part) throws WTException {
        return PersistenceHelper.manager.navigate(part, "uses", WTPartUsageLink.class, false);
    }
}
