package wt.epm;

import wt.fc.ObjectReference;
import wt.util.WTException;

public class EPMAuthAppVersionRef extends ObjectReference {

    static final long serialVersionUID = 1;

    public static EPMAuthAppVersionRef newEPMAuthAppVersionRef(EPMAuthoringAppVersion version) throws WTException {
        EPMAuthAppVersionRef ref = new EPMAuthAppVersionRef();
        ref.setObject(version);
        return ref;
    }
}
