package wt.epm.structure;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.epm.EPMDocument;
import wt.fc.BinaryLink;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTObject;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class CopyEPMObject implements Externalizable {
    private static final String CLASSNAME = CopyEPMObject.class.getName();

    static final long serialVersionUID = 1L;

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(CopyEPMObject copyEPMObject, ObjectInput input, long version, boolean skipSuper, boolean calledDuringVersionRead)
            throws IOException, ClassNotFoundException {
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version
                    + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        return true;
    }

    protected BinaryLink copyGenericLinks(EPMDocument original, EPMDocument copy, WTObject otherSideObject, BinaryLink link, String role,
            String documentRole) throws WTException, WTPropertyVetoException {
        if (!documentRole.equals(role)) {
            return null;
        }
        boolean documentIsRoleA = link.getLinkInfo().isRoleA(documentRole);
        if (!PersistenceHelper.isEquivalent(documentIsRoleA ? link.getRoleAObject() : link.getRoleBObject(), original)) {
            return null;
        }
        BinaryLink newLink = (BinaryLink) ((WTObject) link).duplicate();
        if (documentIsRoleA) {
            newLink.setRoleAObject(copy);
        } else {
            newLink.setRoleBObject(copy);
        }
        if (otherSideObject != null) {
            if (documentIsRoleA) {
                newLink.setRoleBObject(otherSideObject);
            } else {
                newLink.setRoleAObject(otherSideObject);
            }
        }
        AccessControlHelper.manager.checkAccess(newLink, AccessPermission.CREATE);
        PersistenceServerHelper.manager.insert(newLink);
        return newLink;
    }
}
