package wt.esi;

import wt.fc.Persistable;

public interface Releasable extends Persistable {
}
