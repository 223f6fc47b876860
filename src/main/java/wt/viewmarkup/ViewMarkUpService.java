/*
 * Declares the operations, under the RemoteInterface annotation, for mark-ups on viewable objects,
 * derived images, publishing prohibitions and links between clash items and clash reports. Most
 * lookups come in pairs. One form takes a single object and returns a QueryResult, WTCollection or
 * single value. The batch form takes a WTCollection and returns a WTKeyedMap or WTValuedMap, so
 * many objects can be handled in one call instead of a loop. Store, delete and lock operations sit
 * beside the lookups.
 */
package wt.viewmarkup;

import java.beans.PropertyVetoException;

import wt.doc.WTDocument;
import wt.fc.ObjectReference;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.filter.NavigationCriteria;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleTemplate;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.pom.PersistenceException;
import wt.query.QueryException;
import wt.representation.Representable;
import wt.representation.RepresentationContributor;
import wt.representation.RepresentationType;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.config.ConfigSpec;

/**
 * ViewMarkUpService provides the interface for managing MarkUps.
 */
@RemoteInterface
public interface ViewMarkUpService{

	/**
	 * Each of these two takes one mark-up and returns a QueryResult. The WTCollection overloads
	 * below answer the same question for many mark-ups in one call and return a WTKeyedMap.
	 */
	public QueryResult getIncludedMarkUps(MarkUp markUp) throws WTException;
	
	public QueryResult getIncludedInMarkUps(MarkUp markUp) throws WTException;

	public WTKeyedMap getIncludedMarkUps(WTCollection markups) throws WTException;
	
	public WTKeyedMap getIncludedInMarkUps(WTCollection markups) throws WTException;
	
	public QueryResult getMarkUps(Viewable viewable)	throws WTException;
	
	public WTKeyedMap getMarkUps(WTCollection viewables) throws WTException;
	
	/**
	 * Passing a MarkUpType narrows the lookup, and the result is a WTCollection rather than the
	 * QueryResult of the untyped single-viewable form.
	 */
	public WTCollection getMarkUps(Viewable viewable, MarkUpType lookupType) throws WTException;
	
	public WTKeyedMap getMarkUps(WTCollection viewables, MarkUpType lookupType) throws WTException;
	
	/**
	 * Takes two mark-up collections and returns a map, so one call relates whole sets rather than
	 * one pair at a time.
	 */
	public WTKeyedMap getInterferences(WTCollection thisMarkUps, WTCollection otherMarkUps) throws WTException;

	/**
	 * Unlike the other single-viewable typed lookup, this returns a WTKeyedMap and adds a flag for
	 * including clash definitions.
	 */
	public WTKeyedMap getMarkUps(Viewable viewable, MarkUpType lookupType, boolean i_includeClashDefinitions) throws WTException;

	public WTCollection getViewables(WTContainer container)
			throws WTException;

	public Viewable getViewable(MarkUp markUp) throws WTException;

	public WTValuedMap getViewable(WTCollection viewables) throws WTException;
	
	/**
	 * Declared Void rather than void, so the only value an implementation can return is null and
	 * callers get nothing from the result.
	 */
	public Void deleteMarkUp(MarkUp markUp) throws WTException;
	
	public Void deleteMarkUp(WTSet markUps) throws WTException;
	
	/**
	 * Both lock methods can also fail with WTPropertyVetoException, which callers must handle
	 * along with WTException.
	 */
	public void unLockMarkUp(MarkUp markUp) throws WTException, WTPropertyVetoException;

	public void lockMarkUp(MarkUp markUp) throws WTException, WTPropertyVetoException;
	
	/**
	 * The four storeDerivedImage overloads split two ways: this pair takes ConfigSpec values and
	 * the later pair takes NavigationCriteria, and the longer form of each adds two more label
	 * strings.
	 */
	public DerivedImage storeDerivedImage(Representable representable, String className, String label, String fileName, RepresentationType representationType, DerivationType derivationType, ConfigSpec configSpec, ConfigSpec navigationCriteriaDescription, RepresentationContributor contributor) throws WTException, WTPropertyVetoException, PropertyVetoException;
	
	public DerivedImage storeDerivedImage(Representable representable, String className, String label, String fileName, RepresentationType representationType, DerivationType derivationType, ConfigSpec configSpec, ConfigSpec navigationCriteriaDescription, RepresentationContributor contributor, String label2, String label3 ) throws WTException, WTPropertyVetoException, PropertyVetoException;
	
	public DerivedImage storeDerivedImage( Representable representable, String className, String label, String fileName, RepresentationType representationType, DerivationType derivationType, NavigationCriteria configSpec, NavigationCriteria navigationCriteriaDescription, RepresentationContributor contributor) throws WTException, WTPropertyVetoException, PropertyVetoException;
	
	public DerivedImage storeDerivedImage( Representable representable, String className, String label, String fileName, RepresentationType representationType, DerivationType derivationType, NavigationCriteria configSpec, NavigationCriteria navigationCriteriaDescription, RepresentationContributor contributor, String label2, String label3 ) throws WTException, WTPropertyVetoException, PropertyVetoException;
	
	public MarkUp storeMarkUp(Viewable viewable, MarkUp markUp) throws WTException, WTPropertyVetoException;
	
	/**
	 * Batch form of storeMarkUp: many mark-ups against one viewable, returned as a WTCollection.
	 */
	public WTCollection storeMarkUps( Viewable viewable, WTCollection markUps ) throws WTException, WTPropertyVetoException;
	
	/**
	 * isNewDerivedImage is a boxed Boolean, unlike the primitive flags elsewhere, so null can be
	 * passed at the type level.
	 */
	public DerivedImage postStoreDerivedImage(DerivedImage derivedImage, Boolean isNewDerivedImage) throws WTException, PropertyVetoException;
	
	public Void deleteDerivedImage( DerivedImage derivedImage ) throws WTException;
	
	/**
	 * The one-argument overload above omits the deleteChildren flag that this form and the WTSet
	 * form take.
	 */
	public Void deleteDerivedImage( DerivedImage derivedImage, boolean deleteChildren ) throws WTException;

	public Void deleteDerivedImage( WTSet derivedImages, boolean deleteChildren ) throws WTException;
	
	/**
	 * Derived-from and representable settings each exist for ConfigSpec and NavigationCriteria.
	 * Each has a single getter, a batch getter returning a WTKeyedMap, and a setter whose return
	 * type matches the value passed.
	 */
	public ConfigSpec getDerivedFromConfigSpec( DerivedImage derivedImage) throws WTException;

	public WTKeyedMap getDerivedFromConfigSpec( WTCollection derivedImageList) throws WTException;
	
	public NavigationCriteria getDerivedFromNavigationCriteria( DerivedImage derivedImage) throws WTException;

	public WTKeyedMap getDerivedFromNavigationCriteria( WTCollection derivedImageList) throws WTException;
	
	public ConfigSpec setDerivedFromConfigSpec(ConfigSpec configSpec, DerivedImage derivedImage) throws WTException, WTPropertyVetoException;

	public NavigationCriteria setDerivedFromNavigationCriteria(NavigationCriteria navigationCriteria, DerivedImage derivedImage) throws WTException, WTPropertyVetoException;

	public ConfigSpec getRepresentableConfigSpec( DerivedImage derivedImage) throws WTException;

	public WTKeyedMap getRepresentableConfigSpec( WTCollection derivedImageList) throws WTException;
	
	public NavigationCriteria getRepresentableNavigationCriteria( DerivedImage derivedImage) throws WTException;

	public WTKeyedMap getRepresentableNavigationCriteria( WTCollection derivedImageList) throws WTException;
	
	public ConfigSpec setRepresentableConfigSpec(ConfigSpec configSpec, DerivedImage derivedImage) throws WTException, WTPropertyVetoException;

	public NavigationCriteria setRepresentableNavigationCriteria(NavigationCriteria navigationCriteria, DerivedImage derivedImage) throws WTException, WTPropertyVetoException;

	/**
	 * Returns a QueryResult of derived images matched against the given one.
	 */
	public QueryResult findDuplicateDerivedImages( DerivedImage derivedImage ) throws WTException;

	/**
	 * The single form returns one PublishingProhibition, and the batch form a WTValuedMap over the
	 * representables passed.
	 */
	public PublishingProhibition getPublishingProhibition( Representable representable) throws WTException;

	public WTValuedMap getPublishingProhibition( WTCollection representableList) throws WTException;

	public WTCollection getPriorIterations( Iterated iterated ) throws PersistenceException, WTException;

	public WTCollection getAssociatedClashReports( WTCollection clashItems ) throws WTException;

	public WTCollection getClashDefinitions( WTContainer context ) throws WTException;

	public QueryResult getClashToClashReportLinks( MarkUp clashItem ) throws WTException;

	public WTKeyedMap getClashToClashReportLinks( WTCollection clashItems ) throws WTException;

	public WTKeyedMap getClashToClashReportLinksForLcMarkups( WTCollection clashItems ) throws WTException ;

	public WTCollection getReferencingClashToClashReportLinks( WTCollection clashReports ) throws WTException;

	public WTCollection getLatestAssociatedClashToClashReportLinks( WTDocument clashItem ) throws WTException;

	public WTCollection getLatestAssociatedClashToClashReportLinks( Iterated iterated ) throws WTException;

	/**
	 * Takes a LifeCycleManagedWtMarkUp rather than a plain MarkUp and returns at most one link
	 * object; the batch form returns a map.
	 */
	public ClashToClashReportLink getLatestClashToClashReportLink( LifeCycleManagedWtMarkUp clashItem ) throws WTException ;

	public WTKeyedMap getLatestClashToClashReportLinks( WTCollection lifeCycleMarkups ) throws WTException;

	/**
	 * Looks up links by principal and also declares QueryException.
	 */
	public WTCollection getLatestAssignedClashToClashReportLinks( WTPrincipal resource ) throws QueryException, WTException ;

	public WTCollection getLatestAssociatedClashToClashReportLinks( WTCollection referencingClashReports ) throws WTException ;

	/**
	 * Java cannot overload on return type alone, so this name differs from
	 * getAssociatedClashToClashReportLinks. That method takes the same Iterated but returns a
	 * QueryResult instead of a WTCollection.
	 */
	public WTCollection getAssociatedClashToClashReportLinks2( Iterated clashItem ) throws WTException ;

	public QueryResult getAssociatedClashToClashReportLinks( Iterated clashItem ) throws WTException;

	/**
	 * Builds one link between two mark-ups, carrying the test value, statuses, clash type, two
	 * object references, a tolerance zone and an ignored flag. testValue is boxed and may be null.
	 */
	public ClashToClashReportLink createClashToClashReportLink( MarkUp item1, MarkUp item2, String name, String type, Double testValue, AdditionalProperties additionalProperties, String testInfo, String finalStatus, String additionalFollowUpAction, String clashType, ObjectReference reference1, ObjectReference reference2, String toleranceZone, boolean ignored) throws WTException, WTPropertyVetoException ;

	/**
	 * Declares no checked exception, so an implementation cannot throw WTException out of it.
	 */
	public WTCollection filterToLatestClash( WTCollection collection ) ;

	public LifeCycleTemplate getDefaultLifeCycleTemplate( MarkUpType markUpType) throws WTException;

	/**
	 * Same lookup as the overload above, with a container reference added.
	 */
	public LifeCycleTemplate getDefaultLifeCycleTemplate( MarkUpType markUpType, WTContainerRef containerRef) throws WTException;
	
}
