package wt.epm.modelitems;

import wt.fc.Persistable;

public interface ModelItemContainer extends Persistable {
}
