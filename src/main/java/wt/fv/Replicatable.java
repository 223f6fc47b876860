package wt.fv;

import wt.fc.Persistable;

public interface Replicatable extends Persistable {
}
