package wt.vc.wip;

import wt.fc.collections.WTValuedMap;

public class ObjectsAlreadyCheckedOutException extends WorkInProgressException {

    static final long serialVersionUID = 1;

    private final WTValuedMap checkedOutMap;

    public ObjectsAlreadyCheckedOutException(String resource, String key, Object[] inserts, WTValuedMap checkedOutMap) {
        super(resource, key, inserts);
        this.checkedOutMap = checkedOutMap;
    }

    public WTValuedMap getCheckedOutMap() {
        return checkedOutMap;
    }
}
