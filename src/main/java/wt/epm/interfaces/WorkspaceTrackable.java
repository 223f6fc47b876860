package wt.epm.interfaces;

public interface WorkspaceTrackable extends Trackable {
}
