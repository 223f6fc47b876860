package wt.epm;

import wt.fc.CachedObjectReference;
import wt.util.WTException;

public class EPMAuthAppVersionRef extends CachedObjectReference {

    static final long serialVersionUID = 1;

    public static EPMAuthAppVersionRef newEPMAuthAppVersionRef(EPMAuthoringAppVersion version) throws WTException {
        EPMAuthAppVersionRef ref = new EPMAuthAppVersionRef();
        ref.setObject(version);
        return ref;
    }
}
