package wt.fc.archive;

import wt.fc.Persistable;

public interface Archiveable extends Persistable {
}
