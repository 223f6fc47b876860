package wt.enterprise;

import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.util.WTException;

public class CopyFactory {

    public static BinaryLink copyRelationship(Persistable original, Persistable copy, BinaryLink link, String otherSideRole) throws WTException {
        return copyRelationship(original, copy, link.getRoleObject(otherSideRole), link, otherSideRole);
    }

    public static BinaryLink copyRelationship(Persistable original, Persistable copy, Persistable otherSide, BinaryLink link, String otherSideRole) throws WTException {
        return PersistenceServerHelper.manager.copyLink(link, otherSide, otherSideRole, copy);
    }
}
