package wt.epm.interfaces;

import wt.fc.Persistable;

public interface WorkspaceTrackable extends Persistable {
}
