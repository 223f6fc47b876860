package wt.vc;

import wt.conflict.ConflictType;

@SuppressWarnings("serial")
public class VersionControlConflictType extends _VersionControlConflictType {

	protected VersionControlConflictType() {}

	public static final VersionControlConflictType LATEST_ITERATION_DELETE = toVersionControlConflictType("LATEST_ITERATION_DELETE");
}
