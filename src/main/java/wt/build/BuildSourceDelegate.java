package wt.build;

import wt.util.WTException;

/**
 * The BuildSourceDelegate is used for performing filters on a collection of BuildSource's
 * and looking up BuildRule's for a collection of BuildSource's.
 */
public interface BuildSourceDelegate
{

  /**
   * Filters the specified collection of objects down to those which can be built from,
   * regardless of whether a build rule currently exists which specifies that the
   * object can be built from.  For example, if a user must be a member of a group
   * in order to build from an object, this method should return only those objects
   * in the collection which the User is a member.  Once an object is returned, a
   * search will be performed for all BuildRule where the relevant source is
   * specified as an object to build from.
   *
   * @param  aBuildSourceCollection the source objects to be filtered.
   * @return a filtered collection of the specified objects
   * @exception wt.util.WTException thrown if any problem occurred getting the filter results
   */
  public wt.fc.collections.WTCollection filterBuildSources(wt.fc.collections.WTCollection aBuildSourceCollection)
    throws WTException;

  /**
   * In the event that an object participates, in some way, in a check in/out/undo
   * checkout transformation, the BuildService will call out to the registered
   * implementation of this method in order to perform additional filtering. Objects
   * returned by this method will be used to look up any BuildRule's which are
   * specified as having the corresponding object as the source to be built from.
   *
   * @param  aBuildSourceCollection  the objects to be filtered.
   * @return a filtered collection of the specified objects.
   * @exception wt.util.WTException thrown if any problem occurred getting the filter results
   */
  public wt.fc.collections.WTCollection getBuildRuleForSources(wt.fc.collections.WTCollection aBuildSourceCollection)
    throws WTException;

  /**
   * Returns theBuildRule objects for the specified build source objects.
   * @param aBuildSourceCollection Collection of build source objects whose build rules are to be found.
   * @param bldRulesForSrcs Collection of build rules to be used for this query.
   * @return Collection of build source objects and associated build rules
   * @throws WTException
   */
  public wt.fc.collections.WTCollection getBuildRuleForSources(wt.fc.collections.WTCollection aBuildSourceCollection, wt.fc.collections.WTCollection bldRulesForSrcs)
    throws WTException;

  /**
   * Returns a collection of BuildSources for which a build rule should be created.
   * @param buildSources collection of build sources
   * @param existingRules existing rules for build sources
   * @param isChkDedOut flag indicating whether the rule is for checked out iterations
   * @param bldTargets an initially empty collection which should be populated with
   *  any targets
   * @param buildTransactionResults a collection which should be incrementally populated with BuildTransactionResults
   * @throws WTException
   */
  public wt.fc.collections.WTCollection getRulesToBeBuildForSources(wt.fc.collections.WTCollection buildSources, wt.fc.collections.WTCollection existingRules, boolean isChkDedOut, wt.fc.collections.WTCollection bldTargets, java.util.ArrayList buildTransactionResults)
    throws WTException;
}
