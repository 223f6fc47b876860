package wt.facade.ixb;

import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;

public class FederationImportEvent extends KeyedEvent {
    private static final long serialVersionUID = 1L;

    public static final String CREATE_COLLABORATION_EVENT = "CREATE_COLLABORATION_EVENT";

    private final WTKeyedMap objAndParamMap;

    public FederationImportEvent(WTCollection objects, WTKeyedMap objAndParamMap) {
        super(CREATE_COLLABORATION_EVENT, objects);
        this.objAndParamMap = objAndParamMap;
    }

    public WTKeyedMap getObjAndParamMap() {
        return objAndParamMap;
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(FederationImportEvent.class.getName(), eventType);
    }
}
