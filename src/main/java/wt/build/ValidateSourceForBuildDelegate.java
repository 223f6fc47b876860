package wt.build;

import wt.util.WTException;

public interface ValidateSourceForBuildDelegate {

	void validateSourceForBuild(BuildSource source) throws WTException;
}
