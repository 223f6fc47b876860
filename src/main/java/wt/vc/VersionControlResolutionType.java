package wt.vc;

import wt.conflict.ResolutionType;

@SuppressWarnings("serial")
public class VersionControlResolutionType extends _VersionControlResolutionType {

	protected VersionControlResolutionType() {}

	public static final VersionControlResolutionType ALLOW_LATEST_ITERATION_DELETE = toVersionControlResolutionType("ALLOW_LATEST_ITERATION_DELETE");
}
