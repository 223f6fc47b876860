package wt.build;

import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

public interface BuildDelegate {

	WTCollection filterTargetToBuildStructure(WTCollection buildRules) throws WTException;

	QueryResult buildTargetMaster(BuildRule[] buildRules) throws WTException;

	BuildTarget[] build(WTCollection buildRules, BuildResolverDelegate[] buildResolverDelegates) throws WTException;

	BuildTarget[] build(WTCollection buildRules, ConfigSpec configSpec, BuildResolverDelegate[] buildResolverDelegates) throws WTException;
}
