package wt.fv;

import wt.fc.Persistable;

public interface Recordable extends Persistable {
}
