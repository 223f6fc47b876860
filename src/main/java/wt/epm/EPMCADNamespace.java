package wt.epm;

import wt.fc.ObjectReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMCADNamespace extends _EPMCADNamespace {

    static final long serialVersionUID = 1;

    public static EPMCADNamespace newEPMCADNamespace(ObjectReference masterReference, ObjectReference contextReference, String CADName)
            throws WTException {
        EPMCADNamespace namespace = new EPMCADNamespace();
        namespace.initialize();
        try {
            namespace.setMasterReference(masterReference);
            namespace.setContextReference(contextReference);
            namespace.setCADName(CADName);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return namespace;
    }
}
