package wt.build;

import wt.util.WTException;

public interface SourceRequiresLocalBuildDelegate {

	boolean localBuildRequired(BuildSource source) throws WTException;
}
