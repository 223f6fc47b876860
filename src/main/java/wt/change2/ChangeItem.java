package wt.change2;

import wt.fc.Persistable;

public interface ChangeItem extends Persistable {
}
