package wt.build;

import wt.util.WTException;

public interface ValidateTargetForBuildDelegate {

	void validateTargetForBuild(BuildTarget target) throws WTException;
}
