package wt.build;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.method.RemoteInterface;
import wt.occurrence.OccurrenceableLink;
import wt.occurrence.UsesOccurrence;
import wt.occurrence.UsesOccurrenceContext;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

/**
 * Every operation declares WTException, and the build and target-lookup operations also declare
 * NoRulesToBuildException.
 */
@RemoteInterface
public abstract interface BuildService {

	/**
	* Return the BuildTargets that apply to the the BuildSources argument
	**/
	public abstract QueryResult buildTargetsForSource(BuildSource newBuildSource)
		throws WTException, wt.build.NoRulesToBuildException;

	/**
	* Return the BuildTargets that apply to the the BuildSources argument
	* in the configuration defined by the ConfigSpec argument
	**/
	public abstract QueryResult buildTargetsForSource(BuildSource newBuildSource,
		wt.vc.config.ConfigSpec newConfigSpec)
		throws WTException, wt.build.NoRulesToBuildException;

	/**
	* Build a BuildTarget
	**/
	public abstract BuildTarget buildTarget(BuildTarget newBuildTarget)
		throws WTException, wt.build.NoRulesToBuildException;

	/**
	* Build a BuildTarget in the configuration defined by the
	* ConfigSpec argument
	**/
	public abstract BuildTarget buildTarget(BuildTarget newBuildTarget,
		wt.vc.config.ConfigSpec newConfigSpec)
		throws WTException, wt.build.NoRulesToBuildException;

	/**
	 * This is the shorter overload of the next method, which adds replaceOccurrencesFlag.
	 */
	public abstract BuildableLink newBuildableLink(Class pClass,
		BuildTarget buildTarget, Persistable buildSource, BuildReference newBuildRef)
		throws WTException;

	public abstract BuildableLink newBuildableLink(Class buildableLinkClass,
		BuildTarget buildTarget, Persistable buildSource, BuildReference newBuildRef,
		boolean replaceOccurrencesFlag)
		throws WTException;

	/**
	 * Takes the sources as a QueryResult and a single Class filter, unlike the
	 * buildTargetsForSource overloads, which take a WTCollection filter.
	 */
	public abstract QueryResult getTargetsForSources(QueryResult theSourcesQR,
		Class buildTargetClassFilter)
		throws WTException;

	public abstract void markAsNeeded(BuildableObject bo)
		throws WTException;

	public abstract QueryResult getCandidateOccurrences(OccurrenceableLink olink)
		throws WTException;

	/**
	 * Quantities are returned as double and counts as long, so a quantity can be fractional while
	 * a count is always a whole number of occurrences.
	 */
	public abstract double getToBeBuiltQuantity(OccurrenceableLink olink)
		throws WTException;

	public abstract WTCollection getNonBuildableOccurrences(OccurrenceableLink olink)
		throws WTException;

	public abstract double getNonBuildableQuantity(OccurrenceableLink olink)
		throws WTException;

	public abstract long getNonBuiltOccurrenceCount(OccurrenceableLink olink)
		throws WTException;

	/**
	 * For a single link the occurrences come back as a WTCollection. The context-based overload
	 * below returns a QueryResult instead.
	 */
	public abstract WTCollection getBuiltOccurrences(OccurrenceableLink olink)
		throws WTException;

	public abstract long getBuiltOccurrenceCount(OccurrenceableLink olink)
		throws WTException;

	public abstract double getBuiltQuantity(OccurrenceableLink olink)
		throws WTException;

	public abstract QueryResult getBuiltOccurrences(UsesOccurrenceContext context)
		throws WTException;

	/**
	 * Looks up by link and build reference and returns one occurrence, not a collection.
	 */
	public abstract BuildableOccurrence getBuiltOccurrence(OccurrenceableLink olink,
		BuildReference newBuildRef)
		throws WTException;

	/**
	* Build the objects contained in the collection argument
	*
	* @param buildTargetsVHM collection of
	*    BuildTarget objects to build
	**/
	public abstract WTValuedMap buildTarget(WTCollection buildTargetsVHM,
		wt.vc.config.ConfigSpec cs)
		throws WTException, wt.build.NoRulesToBuildException;

	/**
	* Build the objects contained in the collection argument
	*
	* @param buildTargetsVHM collection of
	*    BuildTarget objects to build
	* @param buildSourcesVHM collection of
	*    BuildSource objects to use for building the BuildTargets
	**/
	public abstract WTValuedMap buildTarget(WTCollection buildTargetsVHM,
		WTCollection buildSourcesVHM,
		wt.vc.config.ConfigSpec cs)
		throws WTException, wt.build.NoRulesToBuildException;

	/**
	* Build the objects contained in the collection argument
	*
	* @param buildTargetsVHM collection of
	*    BuildTarget objects to build
	* @param buildSourcesVHM collection of
	*    BuildSource objects to use for building the BuildTargets
	**/
	public abstract WTValuedMap buildTarget(WTCollection buildTargetsVHM,
		WTCollection buildSourcesVHM, BuildResolverDelegate[] buildResolverDelegates,
		wt.vc.config.ConfigSpec cs)
		throws WTException, wt.build.NoRulesToBuildException;

	/**
	* Return the BuildTargets that apply to the the BuildSources
	* in the collection argument buildSourcesVHM
	* in a specific configuration defined by the ConfigSpec argument
	*
	* @param buildSourcesVHM collection of
	*    BuildSource objects to filter the BuildTargets by
	* @param targetClassFilter If not null, then any build targets that match the
	*               BuildTarget Class are added, and all other classes of targets
	*               are dropped.
	**/
	public abstract QueryResult buildTargetsForSource(WTCollection buildSourcesVHM,
		WTCollection targetClassFilter,
		wt.vc.config.ConfigSpec cs)
		throws WTException, wt.build.NoRulesToBuildException;

	/**
	 * Same parameters as the documented overload above, plus the resolver delegates.
	 */
	public abstract QueryResult buildTargetsForSource(WTCollection buildSourcesVHM,
		WTCollection buildTargetClassFilter, BuildResolverDelegate[] buildResolverDelegates,
		wt.vc.config.ConfigSpec cs)
		throws WTException, wt.build.NoRulesToBuildException;

	/**
	* Return the BuildTargets that apply to the the BuildSources
	* in the collection argument buildSourcesVHM
	* in a specific configuration defined by the ConfigSpec argument
	**/
	public abstract QueryResult buildTargetsForSource(WTCollection buildSourcesVHM,
		wt.vc.config.ConfigSpec cs)
		throws WTException, wt.build.NoRulesToBuildException;

	/**
	* Return the BuildTargets based on each BuildTargetMaster argument
	**/
	public abstract QueryResult buildTargetMaster(BuildTargetMaster[] btmaster)
		throws WTException;

	/**
	* @param btstarget collection of BuildTargetMaster objects to create new instances of
	**/
	public abstract WTCollection buildTargetMaster(WTCollection btstarget)
		throws WTException;

	/**
	* Return the BuildTargets based on the BuildTargetMasters of each
	*    BuildSourceMaster argument
	**/
	public abstract QueryResult buildTargetMasterForSourceMaster(BuildSourceMaster[] sources)
		throws WTException;

	/**
	* Return BuildTargets based on one BuildSourceMaster
	**/
	public abstract QueryResult buildTargetMasterForSourceMaster(BuildSourceMaster source)
		throws WTException;

	/**
	 * This no-argument form has no link or context to narrow the result.
	 */
	public abstract QueryResult getBuiltOccurrences()
		throws WTException;

	/**
	 * Takes a WTSet and returns a WTSet.
	 */
	public abstract WTSet deleteOccurrences(WTSet buildableOccs)
		throws WTException;

	public abstract WTCollection storeBuildableLinks(WTCollection links)
		throws WTException;

	public abstract void storeLinks(WTCollection rulesvec,
		WTCollection deletelinksvec)
		throws WTException;

	public abstract void deleteLinks(WTSet newRemoveLinks)
		throws WTException;

	public abstract WTCollection storeAsNonBuildableLinks(WTCollection yStartVector)
		throws WTException;

	public abstract WTCollection getUnusedBuildableLinks()
		throws WTException;

	/**
	 * These three link queries share one signature and take plain Persistable arguments, not
	 * BuildSource and BuildTarget.
	 */
	public abstract QueryResult getBuiltLinks(Persistable buildSource,
		Persistable buildTarget)
		throws WTException;

	public abstract QueryResult getCandidateLinks(Persistable buildSource,
		Persistable buildTarget)
		throws WTException;

	public abstract QueryResult getNonBuildableLinks(Persistable buildSource,
		Persistable buildTarget)
		throws WTException;

	/**
	* Build the objects contained in the Array argument.
	*
    * @param   buildTargetsVHM     Array, the object is an array of
    *                               BuildTarget objects to build
    * @param   cs                  ConfigSpec the desired configspec
    * @return  QueryResult of BuildTarget and BuildableLink objects
    **/
	public abstract QueryResult buildTarget(BuildTarget[] buildTargetsVHM,
		ConfigSpec cs)
		throws WTException, wt.build.NoRulesToBuildException;

	/**
	* Build the targets of the BuildSources in the Array argument
	*
    * @param buildSources Array of
    *     BuildSource objects to filter the BuildTargets by
    * @param cs, the desired ConfigSpec
    * @return QueryResult of BuildTargets and BuilableLink objects
    **/
	public abstract QueryResult buildTargetsForSource(BuildSource[] buildSources,
		ConfigSpec cs)
		throws WTException, wt.build.NoRulesToBuildException;

	/**
	* Get the BuildTarget built from BuildSource argument
	*
	* @return the BuildTarget built from the BuildSource argument
	**/
	public abstract BuildableLink getBuiltLink(BuildTarget buildTarget,
		BuildReference buildSourceReference)
		throws WTException;

	/**
	* Get the BuildTarget built from BuildSource argument
	*
	* @param checkAllVersionsFlag if true will return built link if built from
	*   any previous version of the build source given by the build source reference
	* @return the BuildTarget built from the BuildSource argument
	**/
	public abstract BuildableLink getBuiltLink(BuildTarget buildTarget,
		BuildReference buildSourceReference,
		boolean checkAllVersionsFlag)
		throws WTException;

	/**
	* allow an edited from occurrence to store additional data
	**/
	public abstract QueryResult saveUsesOccurrenceAndData(UsesOccurrence occ,
		WTCollection data)
		throws WTException;

	/**
	 * Keyed on the same UsesOccurrence type as saveUsesOccurrenceAndData, but returns a
	 * WTCollection rather than a QueryResult.
	 */
	public abstract WTCollection getUsesOccurrenceData(UsesOccurrence occ)
		throws WTException;

	/**
	 * Sources and targetFilter are both collections. predecessorNotNullOnly is the only flag.
	 */
	public abstract WTCollection getRulesToBeBuiltForSources(WTCollection sources,
		WTCollection targetFilter, boolean predecessorNotNullOnly)
		throws WTException;

	public abstract BuildableLink updateBuiltReference(BuildableLink link,
		BuildReference oldBuildRef)
		throws WTException;

}
