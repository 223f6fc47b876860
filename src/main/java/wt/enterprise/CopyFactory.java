package wt.enterprise;

import java.util.List;

import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTObject;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedHashMap;
import wt.iba.value.IBAHolder;
import wt.iba.value.service.IBAValueHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.wip.CheckoutInfo;

public class CopyFactory {

    public static RevisionControlled newCopy(RevisionControlled original) throws WTException {
        RevisionControlled copy = (RevisionControlled) original.duplicate();
        try {
            Mastered master = original.getMaster();
            if (master instanceof WTObject) {
                copy.setMaster((Mastered) ((WTObject) master).duplicate());
            }
            copy.setIterationInfo(null);
            copy.setVersionInfo(null);
            copy.setCheckoutInfo(CheckoutInfo.newCheckoutInfo());
            copy.setLock(null);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return copy;
    }

    public static void copyForwardIBAValues(WTKeyedMap originalToCopy) throws WTException {
        WTValuedHashMap holders = new WTValuedHashMap();
        for (Object key : originalToCopy.wtKeySet().persistableCollection()) {
            Persistable copy = (Persistable) originalToCopy.get((Persistable) key);
            if (key instanceof IBAHolder && copy instanceof IBAHolder) {
                holders.put((Persistable) key, copy);
            }
        }
        if (!holders.isEmpty()) {
            try {
                IBAValueHelper.service.copyAttributes(holders, false);
            } catch (java.rmi.RemoteException e) {
                throw new WTException(e);
            }
        }
    }

    public static WTKeyedMap copyRelationships(WTList originalLinks, WTList copies, List roles, WTList otherSideCopies) throws WTException {
        return PersistenceServerHelper.manager.copyLink(PersistenceServerHelper.buildCopyLinkMap(originalLinks, copies, roles, otherSideCopies));
    }

    public static BinaryLink copyRelationship(Persistable original, Persistable copy, BinaryLink link, String otherSideRole) throws WTException {
        return copyRelationship(original, copy, link.getRoleObject(otherSideRole), link, otherSideRole);
    }

    public static BinaryLink copyRelationship(Persistable original, Persistable copy, Persistable otherSide, BinaryLink link, String otherSideRole) throws WTException {
        return PersistenceServerHelper.manager.copyLink(link, otherSide, otherSideRole, copy);
    }
}
