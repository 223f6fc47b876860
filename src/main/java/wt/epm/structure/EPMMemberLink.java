package wt.epm.structure;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMMemberLink extends _EPMMemberLink {

    static final long serialVersionUID = 1;

    public static EPMMemberLink newEPMMemberLink(EPMDocument usedBy, EPMDocumentMaster uses) throws WTException {
        EPMMemberLink link = new EPMMemberLink();
        link.initialize(usedBy, uses);
        return link;
    }

    public static EPMMemberLink newEPMMemberLink(EPMDocument usedBy, EPMDocumentMaster uses, String asStoredChildName, int identifier) throws WTException {
        EPMMemberLink link = newEPMMemberLink(usedBy, uses);
        try {
            link.setAsStoredChildName(asStoredChildName);
            link.setIdentifier(Integer.valueOf(identifier));
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return link;
    }

    protected void initialize(EPMDocument usedBy, EPMDocumentMaster uses) throws WTException {
        initialize();
        setRoleAObject(usedBy);
        setRoleBObject(uses);
    }

    boolean readVersion6929983481934594105L(ObjectInput input, long readObjVers, boolean obsoleteNestedEvolvableVersionedLinks) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Stream layout " + readObjVers + " predates the current layout " + EXTERNALIZATION_VERSION_UID);
    }
}
