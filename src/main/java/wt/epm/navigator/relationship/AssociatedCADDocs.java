package wt.epm.navigator.relationship;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.Configuration;
import wt.epm.navigator.ExecutionContext;
import wt.epm.navigator.Filter;
import wt.epm.navigator.Filters;
import wt.epm.navigator.NavigatorUtils;
import wt.epm.navigator.Relationship;
import wt.epm.navigator.SelectItem;
import wt.epm.navigator.Selector;
import wt.epm.navigator.configuration.LatestFoundConfigRule;
import wt.epm.structure.EPMDescribeLink;
import wt.epm.structure.EPMReferenceType;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerHelper;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.preference.PreferenceHelper;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

/**
 * Navigates from a WTPart seed to associated EPMDocuments. Active, passive and calculated
 * associations are each collected by their own relationship and then merged, or filtered together
 * when the other side is selected.
 */
public class AssociatedCADDocs extends Relationship {
	
	public static final ClassAlias CALCULATED_BUILD_LINK = CalculatedLinks.BUILD_LINK;
	public static final Filter OWNERS_ONLY = CalculatedLinks.OWNERS_ONLY;
	public static final Filter OWNERS_AND_IMAGES = CalculatedLinks.OWNERS_AND_IMAGES;
	public static final Filter DRAWINGS_ONLY = CalculatedLinks.DRAWINGS_ONLY;
	
	/**
	 * Each link type maps to the CalculatedLinks type it is queried with. ACTIVE and PASSIVE map
	 * to null because they are not calculated links. IMPLICIT and CALCULATED_BUILD both map to
	 * BUILD.
	 */
	public enum Type {
		
		ACTIVE(null) {},
		PASSIVE(null) {},
		IMPLICIT(CalculatedLinks.Type.BUILD) {},
		CALCULATED_BUILD(CalculatedLinks.Type.BUILD) {},
		CALCULATED_CONTENT(CalculatedLinks.Type.CONTENT) {};
		
		private CalculatedLinks.Type calculatedLinkType;
		
		Type(CalculatedLinks.Type calculatedLinkType) {
			this.calculatedLinkType = calculatedLinkType;
		}
		
		public CalculatedLinks.Type getCalculatedLinkType() {
			return calculatedLinkType;
		}
	}
	
	public AssociatedCADDocs() {
		super(WTPart.class, EPMDocument.class);
		typeSpecificFilters = new EnumMap<Type, List<Filter>>(Type.class);
	}
	
	/**
	 * Copy constructor used by duplicate(). The types set, the reference types array and each
	 * filter list are copied, so later changes to the duplicate do not reach the original.
	 */
	protected AssociatedCADDocs(AssociatedCADDocs relationship) {
		super(relationship);
		this.navigateViaModelItems = relationship.navigateViaModelItems;
		this.returnLatestPerVersion = relationship.returnLatestPerVersion;
		this.ignoreBuildHistoryForLatest = relationship.ignoreBuildHistoryForLatest;
		// EnumSet.copyOf on a Set accepts an empty set, so a copy of an empty types set is fine.
		this.types = EnumSet.copyOf(relationship.types);
		if (relationship.referenceTypes != null) {
			this.referenceTypes = Arrays.copyOf(relationship.referenceTypes,
					relationship.referenceTypes.length);
		}
		typeSpecificFilters = new EnumMap<Type, List<Filter>>(Type.class);
		for (Map.Entry<Type, List<Filter>> entry : relationship.typeSpecificFilters
				.entrySet()) {
			typeSpecificFilters.put(entry.getKey(),
					new ArrayList<wt.epm.navigator.Filter>(entry.getValue()));
		}
	}
	
	@Override
	public AssociatedCADDocs duplicate() {
		return new AssociatedCADDocs(this);
	}
	
	private boolean navigateViaModelItems = false;
	
	public void setNavigateViaModelItems(boolean navigateViaModelItems) {
		this.navigateViaModelItems = navigateViaModelItems;
	}
	
	/**
	 * Null means "not set" and is distinct from false. returnLatestPerVersion(context) then
	 * decides from the seed, and only when there is exactly one seed.
	 */
	private Boolean returnLatestPerVersion = null;
	
	public void setReturnLatestPerVersion(boolean returnLatestPerVersion) {
		this.returnLatestPerVersion = returnLatestPerVersion;
	}
	
	private Boolean getReturnLatestPerVersion() {
		return returnLatestPerVersion;
	}
	
	public boolean isReturnLatestPerVersion() {
		return (returnLatestPerVersion == null) ? false : returnLatestPerVersion;
	}
	
	private boolean ignoreBuildHistoryForLatest = false;
	
	/**
	 * Specifies whether the active (build) links query should ignore the
	 * build history return latest per version logic.
	 * 
	 * @param ignoreBuildHistoryForLatest - whether or not to ignore the history
	 * 	return latest logic.
	 */
	public void setIgnoreBuildHistoryForLatest(boolean ignoreBuildHistoryForLatest) {
		this.ignoreBuildHistoryForLatest = ignoreBuildHistoryForLatest;
	}
	
	public boolean isIgnoreBuildHistoryForLatest() {
		return ignoreBuildHistoryForLatest;
	}
	
	/**
	 * Default is ACTIVE and PASSIVE only, so calculated links are not returned unless they are
	 * requested explicitly.
	 */
	private Set<Type> types = EnumSet.of(Type.ACTIVE, Type.PASSIVE);
	private EPMReferenceType referenceTypes[];
	private Map<Type, List<Filter>> typeSpecificFilters;
	
	/**
	 * Sets the Types of links to return. Default = ACTIVE, PASSIVE.
	 * 
	 * @param types
	 *            - a list of types of links that will be returned in the
	 *            relationship.
	 */
	public void setTypes(Type... types) {
		// EnumSet.copyOf on a collection throws IllegalArgumentException when it is empty. Calling
		// setTypes() with no arguments therefore fails instead of clearing the set. Duplicate
		// arguments collapse into one entry.
		this.types = EnumSet.copyOf(Arrays.asList(types));
	}
	
	public Set<Type> getTypes() {
		return Collections.unmodifiableSet(types);
	}
	
	/**
	 * The array is stored as given, not copied. Null or an empty array means no referenceType
	 * filter is applied to calculated links.
	 */
	public void filterImplicitBy(EPMReferenceType... referenceTypes) {
		this.referenceTypes = referenceTypes;
	}
	
	/**
	 * Filters accumulate across calls for the same type. They are applied only to that type's
	 * sub-query, in addition to the common filters.
	 */
	public void filterByType(Type type, Filter... filters) {
		List<Filter> tsFilters = typeSpecificFilters.get(type);
		if (null == tsFilters) {
			tsFilters = new ArrayList<Filter>();
			typeSpecificFilters.put(type, tsFilters);
		}
		tsFilters.addAll(Arrays.asList(filters));
	}
	
	protected List<Filter> getFiltersByType(Type type) {
		List<Filter> tsFilters = typeSpecificFilters.get(type);
		return (null == tsFilters) ? Collections.<Filter> emptyList() : Collections
				.unmodifiableList(tsFilters);
	}
	
	@Override
	protected String optionsToString() {
		StringBuilder sb = new StringBuilder();
		String superOptions = super.optionsToString();
		if (!superOptions.isEmpty()) {
			sb.append(superOptions).append(", ");
		}
		sb.append("types=").append(EPMLogHelper.toString(types))
			.append(", navigateViaModelItems=").append(navigateViaModelItems)
			.append(", returnLatestPerVersion=").append(returnLatestPerVersion)
			.append(", ignoreBuildHistoryForLatest=").append(ignoreBuildHistoryForLatest)
			.append(", referenceTypes=")
			.append(
					(referenceTypes != null) ? EPMLogHelper
							.toString(referenceTypes) : "[ ]");
		return sb.toString();
	}
	
	@Override
	protected List<String> filtersToString() {
		List<String> output = super.filtersToString();
		for (Map.Entry<Type, List<Filter>> filtersEntry : typeSpecificFilters
				.entrySet()) {
			for (Filter filter : filtersEntry.getValue()) {
				StringBuilder sb = new StringBuilder();
				sb.append("[ ").append(filtersEntry.getKey()).append(" ] ")
						.append(filter.toString());
				output.add(sb.toString());
			}
		}
		return output;
	}
	
	/**
	 * Attribute path for the iteration "latest" flag, used in the passive latest filters.
	 */
	private final String LATEST = "iterationInfo.latest";
	private static final String DRAWING_COLLECT_CONTENT_NOT_CALCULATED = "drawing.collect.content.not.calculated";
	/**
	 * Read once at class load, and true when the property is missing or the file cannot be read.
	 * When it is false, calculated links are never returned.
	 */
	private static boolean isDisplayCalculatedLink = true;
	static {
		try {
			isDisplayCalculatedLink = WTProperties.getLocalProperties().getProperty(
					"wt.epm.displayCalculatedLink", true);
		} catch (IOException e) {
			isDisplayCalculatedLink = true;
		}
	}
	
	private static final EPMLogger logger = EPMLogger.getLogger(AssociatedCADDocs.class);
	
	/**
	 * Each selected link type is queried separately. When the other side is selected, the rows are
	 * deduplicated by version or master. Otherwise the three lists are simply concatenated with
	 * active first, so the active list is mutated.
	 */
	@Override
	protected List<? extends Object[]> process(ExecutionContext context) throws WTException {
		Selector selector = context.getSelector();
		
		List<Object[]> active = isSelected(Type.ACTIVE) ? processActive(context)
				: new ArrayList<Object[]>();
		List<Object[]> passive = isSelected(Type.PASSIVE) ? processPassive(context)
				: new ArrayList<Object[]>();
		// A single calculated query covers all three calculated types, which avoids querying the
		// same CalculatedLinks more than once.
		List<Object[]> calculated = (isSelected(Type.IMPLICIT)
				|| isSelected(Type.CALCULATED_BUILD) || isSelected(Type.CALCULATED_CONTENT)) ? processCalculated(
				context, getCalculatedTypes()) : new ArrayList<Object[]>();
				
		if (selector.isSelected(ClassAlias.OTHERSIDE)) {
			return filterResults(active, passive, calculated,
					selector.getIndexOf(ClassAlias.OTHERSIDE),
					returnLatestPerVersion(context));
			
		} else {
			active.addAll(passive);
			active.addAll(calculated);
			return active;
		}
	}
	
	private boolean isSelected(Type type) {
		return types.contains(type);
	}
	
	/**
	 * Returns the Calculated Link types selected in the AssociatedCADDocs.
	 */
	private Set<Type> getCalculatedTypes() {
		Set<Type> resultSet = EnumSet.noneOf(Type.class);
		for (Type type : EnumSet.of(Type.IMPLICIT, Type.CALCULATED_BUILD,
				Type.CALCULATED_CONTENT)) {
			if (types.contains(type)) {
				resultSet.add(type);
			}
		}
		return resultSet;
	}
	
	private List<Object[]> processActive(ExecutionContext context) throws WTException {
		BuildLinks links = new BuildLinks(WTPart.class, EPMDocument.class);
		links.setNavigateViaModelItems(navigateViaModelItems);
		
		links.setConfiguration(getConfiguration());
		links.filterBy(getFilters());
		links.filterBy(getFiltersByType(Type.ACTIVE));
		
		links.setReturnLatestPerVersion(isReturnLatestPerVersion());
		links.setIgnoreBuildHistoryForLatest(isIgnoreBuildHistoryForLatest());
		
		// Without a configuration, a latest-per-version active query is limited to other sides in
		// containers compatible with the seed's container.
		if (null == getConfiguration() && isReturnLatestPerVersion()
				&& context.getSelector().isSelected(ClassAlias.OTHERSIDE)) {
			links.filterBy(Filters.inCompatibleContainers(ClassAlias.SEED,
					ClassAlias.OTHERSIDE));
		}
		List<Object[]> results = links.process(context);
		logger.trace("ACTIVE Associations found: %1$s", results);
		return results;
	}
	
	private List<Object[]> processPassive(ExecutionContext context) throws WTException {
		LinkRelationship linkRelationship = new LinkRelationship(WTPart.class,
				EPMDocument.class, EPMDescribeLink.class);
		linkRelationship.setConfiguration(getConfiguration());
		linkRelationship.filterBy(getFilters());
		linkRelationship.filterBy(getFiltersByType(Type.PASSIVE));
		
		// Latest-filtering in the query: seed not latest, or both seed and
		// otherside latest.
		Filter lowerNotLatest = new Filter(ClassAlias.SEED, LATEST, false);
		Filter lowerLatest = new Filter(ClassAlias.SEED, LATEST, true);
		Filter upperLatest = new Filter(ClassAlias.OTHERSIDE, LATEST, true);
		Filter latestCombo = new Filter(lowerLatest, Filter.Condition.AND,
				upperLatest);
		Filter comboSet = new Filter(lowerNotLatest, Filter.Condition.OR, latestCombo);
		linkRelationship.filterBy(comboSet);
		// Without a configuration, the passive query either resolves the other side to the latest
		// found iteration, or keeps every version limited to compatible containers when
		// latest-per-version is requested.
		if (null == getConfiguration()
				&& context.getSelector().isSelected(ClassAlias.OTHERSIDE)) {
			if (!isReturnLatestPerVersion()) {
				linkRelationship.setConfiguration(new Configuration(
						new LatestFoundConfigRule()));
			} else {
				linkRelationship.filterBy(Filters.inCompatibleContainers(ClassAlias.SEED,
						ClassAlias.OTHERSIDE));
			}
		}
		List<Object[]> passive = linkRelationship.process(context);
		
		logger.trace("PASSIVE Associations found (before removing shared): %1$s",
				passive);
		// Without a configuration, shared objects are removed from the results.
		Selector selector = context.getSelector();
		if (null == getConfiguration() && selector.isSelected(ClassAlias.OTHERSIDE)) {
			passive = NavigatorUtils.removeSharedObjects(passive,
					selector.getIndexOf(ClassAlias.OTHERSIDE));
		}
		logger.trace("PASSIVE Associations found: %1$s", passive);
		
		return passive;
	}
	
	/**
	 * The types parameter shadows the field and holds only the selected calculated types.
	 */
	private List<Object[]> processCalculated(ExecutionContext context, Set<Type> types)
			throws WTException {
			
		if (false == isDisplayCalculatedLink) {
			logger.trace("CALCULATED Associations disabled");
			return new ArrayList<Object[]>();
		}
		
		CalculatedLinks calculatedLinks = new CalculatedLinks(WTPart.class,
				EPMDocument.class);
		Set<CalculatedLinks.Type> calcTypes = EnumSet
				.noneOf(CalculatedLinks.Type.class);
		// IMPLICIT and CALCULATED_BUILD both add BUILD, which the EnumSet collapses into one
		// entry.
		for (Type type : types) {
			calcTypes.add(type.getCalculatedLinkType());
		}
		calculatedLinks
				.setTypes(calcTypes.toArray(new CalculatedLinks.Type[] {}));
		calculatedLinks.setReturnLatestPerVersion(isReturnLatestPerVersion());
		
		calculatedLinks.filterBy(getFilters());
		
		// Filters for IMPLICIT and CALCULATED_BUILD are both added under BUILD, so each also
		// affects the other.
		for (Type type : types) {
			calculatedLinks.filterByType(type.getCalculatedLinkType(),
					getFiltersByType(type).toArray(new Filter[] {}));
		}
		if (referenceTypes != null && referenceTypes.length > 0) {
			calculatedLinks.filterBy(new Filter(ClassAlias.LINK,
					"referenceType", Filter.Membership.IN, referenceTypes));
		}
		List<Object[]> calclulated = calculatedLinks.process(context);
		Selector selector = context.getSelector();
		
		// getIndexOf returns -1 when the item is not selected. When neither seed form is present,
		// removeDuplicates returns the list unchanged.
		int seedIdx = selector.getIndexOf(ClassAlias.SEED);
		// fall back to SEED_ID when the seed alias is not selected
		if (seedIdx == -1) {
			seedIdx = selector.getIndexOf(SelectItem.SEED_ID);
		}
		
		List<Object[]> noDuplicates = removeDuplicates(calclulated, seedIdx,
				selector.getIndexOf(ClassAlias.OTHERSIDE));
		logger.trace("CALCULATED Associations found: %1$s", noDuplicates);
		return noDuplicates;
	}
	
	/**
	 * Keeps the first row for each distinct (seed, other side) pair and drops the rest, preserving
	 * order. For example, rows (P1,D1), (P1,D1), (P1,D2) become (P1,D1), (P1,D2).
	 */
	private List<Object[]> removeDuplicates(List<Object[]> source, int seedIndex, int otherSideIndex) {
		logger.debug("removeDuplicates - seed/otherside index: " + seedIndex + "/" + otherSideIndex);
		// without both a seed and an otherSide index the source list is returned as is
		if (seedIndex == -1 || otherSideIndex == -1)
			return source;
		List<Object[]> target = new ArrayList<Object[]>(source.size());
		// map contains unique seed oid and its set of unique otherSide objects
		WTKeyedMap seedMap = new WTKeyedHashMap(source.size());
		for (int i = 0; i < source.size(); i++) {
			Object[] row = source.get(i);
			Object seed = row[seedIndex];
			Object otherSide = row[otherSideIndex];
			
			WTSet otherSideSet = (WTSet) seedMap.get(seed);
			if (null == otherSideSet) {
				otherSideSet = new WTHashSet();
				seedMap.put(seed, otherSideSet);
			}
			if (!otherSideSet.contains(otherSide)) {
				target.add(row);
				otherSideSet.add(otherSide);
			}
		}
		return target;
	}
	
	/**
	 * Filters the active and passive associations by version or master and
	 * appends the filtered implicit associations.
	 * 
	 * @param active
	 *            - the active associations
	 * @param passive
	 *            - the passive associations
	 * @param implicit
	 *            - the implicit associations
	 * @param otherSideIdx
	 *            - the index of the otherside in the each record (used to store
	 *            associations)
	 * @param latest
	 *            - true if the results must be returned "latest per version".
	 * @return - the results of the query with the implicit filtered to remove
	 *         any shared and less than latest objects.
	 * @throws WTException
	 */
	private List<Object[]> filterResults(List<Object[]> active,
			List<Object[]> passive, List<Object[]> implicit, int otherSideIdx,
			boolean latest) throws WTException {
		List<Object[]> all = new ArrayList<Object[]>();
		List<Object[]> result = new ArrayList<Object[]>();
		
		all.addAll(active);
		all.addAll(passive);
		if (latest) {
			result.addAll(NavigatorUtils.filterByVersion(all, otherSideIdx));
		} else {
			result.addAll(NavigatorUtils.filterByMaster(all, otherSideIdx));
		}
		
		result.addAll(filterCalculated(implicit, result, otherSideIdx, latest));
		
		return result;
	}
	
	/**
	 * Filters the implicit associations to remove any shared or less than
	 * latest objects.
	 * 
	 * @param implicit
	 *            - the implicit associations
	 * @param nonImplicit
	 *            - the non-implicit associations
	 * @param otherSideIdx
	 *            - the otherside index in the records (used to store
	 *            associations)
	 * @param latest
	 *            - true if the results must be returned "latest per version".
	 * @return - the filtered implicit associations
	 * @throws WTException
	 */
	private List<Object[]> filterCalculated(List<Object[]> implicit,
			List<Object[]> nonImplicit, int otherSideIdx, boolean latest)
			throws WTException {
		List<Object[]> result = new ArrayList<Object[]>();
		
		if (implicit.isEmpty()) {
			return result;
		}
		
		List<Object[]> implicitToKeep;
		// When the content-not-calculated preference is on, calculated rows are compared by master
		// even in latest mode. Any master already reached by an active or passive link then drops
		// its calculated rows.
		if (returnContentNotCalculated() || !latest) {
			implicitToKeep = NavigatorUtils.filterByMaster(implicit,
					nonImplicit, otherSideIdx);
		} else {
			implicitToKeep = NavigatorUtils.filterByVersion(implicit,
					nonImplicit, otherSideIdx);
		}
		
		logger.trace("IMPLICIT Associations to keep: %1$s", implicitToKeep);
		// A second pass deduplicates the remaining calculated rows among themselves.
		if (latest) {
			result.addAll(NavigatorUtils.filterByVersion(implicitToKeep,
					otherSideIdx));
		} else {
			result.addAll(NavigatorUtils.filterByMaster(implicitToKeep,
					otherSideIdx));
		}
		return result;
	}
	
	/**
	 * Determines whether the results from this query must be returned "latest
	 * per version". Uses the relationship's setting; if it has not been set
	 * and there is a single seed, determines whether that seed is the latest
	 * iteration.
	 * 
	 * @param context
	 *            - the context for this query process.
	 * @return - true if results should be returned "latest per version".
	 * @throws WTException
	 */
	private boolean returnLatestPerVersion(ExecutionContext context)
			throws WTException {
		WTCollection seeds = context.getSeedSource().getSeeds();
		boolean latest = isReturnLatestPerVersion();
		if ((null == getReturnLatestPerVersion()) && seeds.size() == 1) {
			// The collection size is exactly 1, so next() always has an element here.
			latest = VersionControlHelper.isLatestIteration((Iterated) seeds
					.persistableIterator().next());
			logger.debug("Return Latest Per Version (Calculated Links only) = "
					+ latest);
		}
		return latest;
	}
	
	/**
	 * Determines whether the "Return Content Not Calculated" preference is set
	 * in the organization container of the current principal.
	 * 
	 * @throws WTException
	 */
	private boolean returnContentNotCalculated() throws WTException {
		WTPrincipal user = SessionHelper.manager.getPrincipal();
		OrgContainer orgContainer = WTContainerHelper.service
				.getOrgContainer(user.getOrganization());
		boolean contentNotCalculated = ((Boolean) PreferenceHelper.service.getValue(
				DRAWING_COLLECT_CONTENT_NOT_CALCULATED, "WINDCHILL", orgContainer))
				.booleanValue();
		
		return contentNotCalculated;
	}
}
