package wt.build;

import wt.util.WTException;

/**
 * The BuildTargetDelegate is used for performing filters on a collection of BuildTarget's
 * and looking up BuildRule's for a collection of BuildTarget's.
 */
public interface BuildTargetDelegate
{


	/**
	 * Filters the specified collection of BuildTarget objects down to only those
	 * which can actually be built.
	 * Once an object is returned, a search
	 * will be performed for all BuildRule objects where the relevant target is
	 * specified as an object to be built.
	 *
	 * @param  aBuildTargetCollection the build targets to be filtered.
	 * @return a filtered collection of BuildTarget objects
	 */
	public wt.fc.collections.WTCollection
		filterBuildTargets(wt.fc.collections.WTCollection aBuildTargetCollection);


	/**
	 * Filters the specified collection of BuildRule objects down to only those which are valid,
	 * considering any conditions imposed by the delegate.
	 *
	 * @param  bldTargets  the build targets of the rules.
	 * @param  aBuildRuleCollection the build rules to be filtered.
	 * @return a filtered collection of BuildRule objects
	 */
	public wt.fc.collections.WTCollection
		filterBuildRules(wt.fc.collections.WTCollection bldTargets, wt.fc.collections.WTCollection aBuildRuleCollection)
			throws WTException;

    /**
     * Returns a collection of BuildTargets for which a build rule should be created.
     * @param buildTargets collection of build targets
     * @param existingRules existing rules for build targets
     * @param isChkDedOut flag indicating whether the rule is for checked out iterations
     * @param bldSources an initially empty collection which should be populated with
     *  any sources
	 * @param buildTransactionResults a collection which should be incrementally populated with BuildTransactionResults
     * @return a collection of target objects
     * @throws WTException
     */
	public wt.fc.collections.WTCollection
		getRulesToBeBuildForTargets(wt.fc.collections.WTCollection buildTargets, wt.fc.collections.WTCollection existingRules, boolean isChkDedOut, wt.fc.collections.WTCollection bldSources, java.util.ArrayList buildTransactionResults)
			throws WTException;
}
