package wt.folder.history;

import wt.fc.Persistable;

public interface Movable extends Persistable {
}
