package wt.fc.archive;

import wt.ufid.Federatable;

public interface Archiveable extends Federatable {
}
