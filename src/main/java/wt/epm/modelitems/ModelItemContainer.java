package wt.epm.modelitems;

import wt.fc.ObjectReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

public interface ModelItemContainer extends Iterated {

    ObjectReference getRootItemReference();

    void setRootItemReference(ObjectReference rootItemReference) throws WTPropertyVetoException;

    void setRootItem(ModelItem rootItem) throws WTPropertyVetoException, WTException;
}
