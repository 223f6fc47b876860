package wt.build;

import wt.util.WTException;

public interface TargetSupportsLocalBuildDelegate {

	void validateTargetForLocalBuild(BuildTarget target) throws WTException;
}
