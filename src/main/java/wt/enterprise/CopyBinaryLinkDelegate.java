package wt.enterprise;

import wt.fc.BinaryLink;
import wt.fc.WTObject;
import wt.util.WTException;

public interface CopyBinaryLinkDelegate {

    public BinaryLink copyRelationship(WTObject newObject, WTObject objectToCopy, BinaryLink linkToCopy, String side) throws WTException;

    public BinaryLink copyRelationship(WTObject newObject, WTObject objectToCopy, WTObject newVersionedObject, BinaryLink linkToCopy, String side) throws WTException;
}
