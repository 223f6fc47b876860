package wt.epm.modelitems;

import wt.fc.ObjectReference;
import wt.fc.Persistable;

public interface ModelItemContainer extends Persistable {

    ObjectReference getRootItemReference();
}
