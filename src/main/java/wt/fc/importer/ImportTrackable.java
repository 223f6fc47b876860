package wt.fc.importer;

import wt.fc.Persistable;

public interface ImportTrackable extends Persistable {
}
