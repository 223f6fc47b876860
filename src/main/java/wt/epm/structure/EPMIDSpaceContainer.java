package wt.epm.structure;

import java.util.Map;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface EPMIDSpaceContainer extends Persistable {

    boolean isRefreshRequired();

    boolean isIdSpaceContainerDirty();

    void addID(String spaceName, Object id);

    Object getID(String spaceName);

    Map getIDSpaceInfo();

    EPMIDGroup getIDGroup();

    ObjectReference getIDGroupReference();

    void setIDGroup(EPMIDGroup group) throws WTPropertyVetoException, WTException;
}
