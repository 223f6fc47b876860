package wt.epm.navigator.relationship;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.build.BuildHistory;
import wt.epm.EPMDocument;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.ExecutionContext;
import wt.epm.navigator.Filter;
import wt.epm.navigator.Filters;
import wt.epm.navigator.NavigatorUtils;
import wt.epm.navigator.Relationship;
import wt.epm.navigator.Selector;
import wt.epm.structure.EPMDescribeLink;
import wt.epm.structure.EPMReferenceType;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerHelper;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.preference.PreferenceHelper;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Navigate Drawing to Part links. Providing types to control
 * mode of defining links:
 * <pre>
 *   <ul>
 *     <li><b>ACTIVE</b> - Active associations from WTPart to EPMDocuments (default)</li>
 *     <li><b>PASSIVE</b> - Passive associations from WTPart to EPMDocuments (default)</li>
 *     <li><b>IMPLICIT</b> - Implicit build links calculated from primary and
 *         secondary content of a drawing</li>
 *     <li><b>CALCULATED_BUILD</b> - Indirect build history links from parts
 *         implicitly linked by objects consumed by build history of seed drawing</li>
 *     <li><b>CALCULATED_CONTENT</b> - Indirect build history links calculated
 *         from content</li>
 *   </ul>
 * </pre>
 *
 * The {@link #IMPLICIT_BUILD_LINK}, {@link #OWNERS_ONLY}, {@link #OWNERS_AND_IMAGES}
 * and {@link #DRAWINGS_ONLY} definitions are taken from the {@link CalculatedLinks} relationship.
 */
public class CADAssociatedParts extends Relationship {

    /**
     * Build links (direct and indirect)
     */
    public static final ClassAlias IMPLICIT_BUILD_LINK = CalculatedLinks.BUILD_LINK;

    /**
     * retrieve only the primary content (ownership links) in calculated links mode.
     */
    public static final Filter OWNERS_ONLY = CalculatedLinks.OWNERS_ONLY;

    /**
     * retrieve only the primary and secondary content (ownership and image links) in calculated links mode.
     */
    public static final Filter OWNERS_AND_IMAGES = CalculatedLinks.OWNERS_AND_IMAGES;

    /**
     * only display drawings (ownership and derived image links) in calculated links mode.
     */
    public static final Filter DRAWINGS_ONLY = CalculatedLinks.DRAWINGS_ONLY;

    /**
     * Types of this relationship available for filtering.
     */
    public static enum Type {
        /**
         * ACTIVE and PASSIVE carry no calculated link type and are handled by processActive and
         * processPassive. IMPLICIT and CALCULATED_BUILD both map to BUILD, so selecting both
         * yields a single BUILD type in processCalculated.
         */
        ACTIVE(null) {},
        PASSIVE(null) {}, 
        IMPLICIT(CalculatedLinks.Type.BUILD) {}, 
        CALCULATED_BUILD(CalculatedLinks.Type.BUILD) {}, 
        CALCULATED_CONTENT(CalculatedLinks.Type.CONTENT) {};

        public CalculatedLinks.Type getCalculatedLinkType() {
            return calculatedLinkType;
        }

        private CalculatedLinks.Type calculatedLinkType;

        private Type(CalculatedLinks.Type calculatedLinkType) {
            this.calculatedLinkType = calculatedLinkType;
        }
    }

    /**
     * Starts with a HashMap for per-type filters, while the copy constructor switches to an
     * EnumMap; both are only used through the Map interface.
     */
    public CADAssociatedParts() {
        super(EPMDocument.class, WTPart.class);
        this.typeSpecificFilters = new HashMap<>();
    }

    /**
     * Copies the types set, the referenceTypes array and every per-type filter list, so a later
     * filterByType or filterImplicitBy call on the duplicate does not change the original's filter
     * lists.
     */
    protected CADAssociatedParts(CADAssociatedParts relationship) {
        super(relationship);
        this.applyStrictCompatibleOnly = relationship.applyStrictCompatibleOnly;
        this.returnLatestPerVersion = relationship.returnLatestPerVersion;
        this.ignoreBuildHistoryForLatest = relationship.ignoreBuildHistoryForLatest;
        this.navigateViaModelItems = relationship.navigateViaModelItems;
        this.types = EnumSet.copyOf(relationship.types);
        if(relationship.referenceTypes != null) {
            this.referenceTypes = Arrays.copyOf(relationship.referenceTypes, relationship.referenceTypes.length);
        }
        this.typeSpecificFilters = new EnumMap<>(Type.class);
        for(Map.Entry<Type, List<Filter>> entry : relationship.typeSpecificFilters.entrySet()) {
            this.typeSpecificFilters.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
    }

    /**
     * Method for duplicating this instance of {@link CADAssociatedParts} relationship.
     * @see Relationship
     */
    @Override
    public CADAssociatedParts duplicate() {
        return new CADAssociatedParts(this);
    }

    private boolean navigateViaModelItems = false;

    /**
     * If a WTPartUsageLink is selected at source
     * the relationship will be from a document to a part usage link.
     * This property allow for links to be extended from link to part itself.
     * @see BuildLinks#setNavigateViaModelItems(boolean)
     * @param navigateViaModelItems
     */
    public void setNavigateViaModelItems(boolean navigateViaModelItems) {
        this.navigateViaModelItems = navigateViaModelItems;
    }

    private boolean applyStrictCompatibleOnly = true;

    /**
     * Sets the strict compatibility option; it is copied on duplication and
     * reported in the options string.
     * @param applyStrictCompatibleOnly the strict compatibility option
     */
    public void applyStrictCompatibleOnly(boolean applyStrictCompatibleOnly) {
        this.applyStrictCompatibleOnly = applyStrictCompatibleOnly;
    }

    private boolean returnLatestPerVersion = true;

    public void setReturnLatestPerVersion(boolean returnLatestPerVersion) {
        this.returnLatestPerVersion = returnLatestPerVersion;
    }

    public boolean isReturnLatestPerVersion() {
        return returnLatestPerVersion;
    }

    private boolean ignoreBuildHistoryForLatest = false;

    /**
     * Passed on to the underlying {@link BuildLinks} used for active associations.
     * 
     * @param ignoreBuildHistoryForLatest
     */
    public void setIgnoreBuildHistoryForLatest(
            boolean ignoreBuildHistoryForLatest) {
        this.ignoreBuildHistoryForLatest = ignoreBuildHistoryForLatest;
    }

    public boolean isIgnoreBuildHistoryForLatest() {
        return ignoreBuildHistoryForLatest;
    }

    /**
     * The default is active plus passive associations; no calculated links are collected unless
     * setTypes adds them.
     */
    Set<Type> types = EnumSet.of(Type.ACTIVE, Type.PASSIVE);
    private EPMReferenceType[] referenceTypes;
    private Map<Type,List<Filter>> typeSpecificFilters;

    /**
     * Control types of drawing to part associations to be returned. Default is
     * both active and passive.
     * @param types
     */
    public void setTypes(Type... types) {
        // EnumSet.copyOf on a collection throws IllegalArgumentException when no types are passed,
        // so at least one type is required. Duplicate types collapse into one.
        this.types = EnumSet.copyOf(Arrays.asList(types));
    }

    public Set<Type> getTypes() {
        return Collections.unmodifiableSet(types);
    }

    /**
     * Provide definition for EPMReferenceType used for collecting associated
     * parts in calculated mode. This parameter works only if one of the
     * calculated types (IMPLICIT, CALCULATED_BUILD, CALCULATED_CONTENT) is selected
     *
     * @param referenceTypes
     */
    public void filterImplicitBy(EPMReferenceType... referenceTypes) {
        // The array is stored as given. Null or an empty array means no referenceType condition is
        // added in processCalculated.
        this.referenceTypes = referenceTypes;
    }

    /**
     * Add <code>Filters</code> used to limit collected links for a specified
     * type. This collection is used as additional filter along
     * {@link Relationship#filterBy(Filter...)}
     *
     * @param type
     * @param filters
     */
    public void filterByType(Type type, Filter... filters) {
        // Filters accumulate: repeated calls for the same type append to the existing list rather
        // than replacing it.
        List<Filter> filtersList = typeSpecificFilters.get(type);
        if(null == filtersList) {
            filtersList = new ArrayList<>();
            typeSpecificFilters.put(type, filtersList);
        }
        filtersList.addAll(Arrays.asList(filters));
    }

    protected List<Filter> getFiltersByType(Type type) {
        List<Filter> filtersList = typeSpecificFilters.get(type);
        // Returns a read-only view, or an empty list when no filter was ever added for the type.
        return null == filtersList ? Collections.<Filter>emptyList() : Collections.unmodifiableList(filtersList);
    }

    @Override
    protected String optionsToString() {
        StringBuilder stringBuilder = new StringBuilder();

        String options = super.optionsToString();
        // The separator is added only when the base class reported options, which avoids a leading
        // ", ".
        if(!options.isEmpty()) {
            stringBuilder.append(options).append(", ");
        }

        stringBuilder.append("types=").append(EPMLogHelper.toString(types));
        stringBuilder.append(", navigateViaModelItems=").append(navigateViaModelItems);

        // Null referenceTypes prints as "[ ]", the same as no filtering.
        stringBuilder.append(", referenceTypes=").append(referenceTypes != null ? EPMLogHelper.toString(referenceTypes) : "[ ]");

        stringBuilder.append(", returnLatestPerVersion=").append(returnLatestPerVersion);
        stringBuilder.append(", ignoreBuildHistoryForLatest=").append(ignoreBuildHistoryForLatest);
        stringBuilder.append(", strictCompatibility=").append(applyStrictCompatibleOnly);

        return stringBuilder.toString();
    }

    @Override
    protected List<String> filtersToString() {
        final List<String> result = super.filtersToString();
        for(Map.Entry<Type, List<Filter>> entry : typeSpecificFilters.entrySet()) {
            for(Filter filter : entry.getValue()) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("[ ").append(entry.getKey()).append(" ] ").append(filter.toString());
                result.add(stringBuilder.toString());
            }
        }
        return result;
    }

    private static final String DRAWING_COLLECT_CONTENT_NOT_CALCULATED = "drawing.collect.content.not.calculated";

    @Override
    protected List<? extends Object[]> process(ExecutionContext context) throws WTException {
        final Selector selector = context.getSelector();

        // Each kind is collected independently; unselected kinds contribute an empty mutable list
        // so the merging code below can treat all three alike.
        final List<Object[]> activeLinks = isSelected(Type.ACTIVE) ? processActive(context) : new ArrayList<>();
        final List<Object[]> passiveLinks = isSelected(Type.PASSIVE) ? processPassive(context) : new ArrayList<>();

        final List<Object[]> calculatedLinks = isSelected(Type.IMPLICIT) || isSelected(Type.CALCULATED_BUILD)
                || isSelected(Type.CALCULATED_CONTENT) ? processCalculated(context, getCalculatedTypes())
                : new ArrayList<Object[]>();

        // Duplicate reduction needs the column of the other side, so it runs only when OTHERSIDE
        // is selected. Otherwise the three lists are simply concatenated and the same part may
        // appear more than once.
        if(selector.isSelected(ClassAlias.OTHERSIDE)) {
            return filterResults(activeLinks, passiveLinks, calculatedLinks, selector.getIndexOf(ClassAlias.OTHERSIDE),
                    returnLatestPerVersion);
        }
        else {
            activeLinks.addAll(passiveLinks);
            activeLinks.addAll(calculatedLinks);
            return activeLinks;
        }
    }

    private boolean isSelected(Type type) {
        return types.contains(type);
    }

    /**
     * Keeps only the calculated kinds from the selected types, in enum order.
     */
    private Set<Type> getCalculatedTypes() {
        Set<Type> calculatedTypes = EnumSet.noneOf(Type.class);
        for(Type type : EnumSet.of(Type.IMPLICIT, Type.CALCULATED_BUILD, Type.CALCULATED_CONTENT)) {
            if(types.contains(type)) {
                calculatedTypes.add(type);
            }
        }
        return calculatedTypes;
    }

    private List<Object[]> processActive(ExecutionContext context) throws WTException {
        BuildLinks associations = new BuildLinks(EPMDocument.class, WTPart.class);

        associations.setNavigateViaModelItems(navigateViaModelItems);
        associations.setReturnLatestPerVersion(returnLatestPerVersion);
        associations.setIgnoreBuildHistoryForLatest(ignoreBuildHistoryForLatest);

        associations.setConfiguration(getConfiguration());
        associations.filterBy(getFilters());
        associations.filterBy(getFiltersByType(Type.ACTIVE));

        // The container compatibility filter is added only when no configuration is set and the
        // other side is actually in the selection.
        if(null == getConfiguration() && context.getSelector().isSelected(ClassAlias.OTHERSIDE)){
            associations.filterBy(Filters.<BuildHistory>inCompatibleContainers(ClassAlias.SEED, ClassAlias.OTHERSIDE));
        }

        final List<Object[]> active = associations.process(context);
        logger.trace("ACTIVE Associations found: %1$s", active);
        return active;
    }

    private List<Object[]> processPassive(ExecutionContext context) throws WTException {
        Selector selector = context.getSelector();
        final boolean isOtherSideSelected = selector.isSelected(ClassAlias.OTHERSIDE);

        LinkRelationship associations = new LinkRelationship(EPMDocument.class, WTPart.class, EPMDescribeLink.class);
        associations.setConfiguration(getConfiguration());
        associations.filterBy(getFilters());
        associations.filterBy(getFiltersByType(Type.PASSIVE));
        // Together these form "seed not latest OR (seed latest AND other side latest)". An older
        // drawing iteration returns links to any part iteration, while the latest drawing
        // iteration only returns links to latest parts.
        Filter seedLatestFilter = new Filter(ClassAlias.SEED, LATEST, false);

        Filter seedLatestFilter2 = new Filter(ClassAlias.SEED, LATEST, true);
        Filter otherSideLatestFilter = new Filter(ClassAlias.OTHERSIDE, LATEST, true);
        final Filter seedBothLatest = new Filter(seedLatestFilter2, Filter.Condition.AND, otherSideLatestFilter);

        associations.filterBy(new Filter(seedLatestFilter, Filter.Condition.OR, seedBothLatest));

        if(null == getConfiguration() && isOtherSideSelected) {
            associations.filterBy(Filters.<BuildHistory>inCompatibleContainers(ClassAlias.SEED, ClassAlias.OTHERSIDE));
        }

        List<Object[]> passive = associations.process(context);
        logger.trace("PASSIVE Associations found (before removing shared): %1$s", passive);

        // Reduction needs the other side's column index, so it is skipped when OTHERSIDE is not
        // selected.
        if(isOtherSideSelected) {
            final int otherSideIndex = selector.getIndexOf(ClassAlias.OTHERSIDE);
            // Shared objects are removed only in the unconfigured case, matching the container
            // filter added above.
            if(null == getConfiguration()) {
                passive = NavigatorUtils.removeSharedObjects(passive, otherSideIndex);
            }
            // Keeps the latest row per version when returnLatestPerVersion is true, otherwise one
            // row per master.
            passive = returnLatestPerVersion ?
                    NavigatorUtils.filterByVersion(passive, otherSideIndex) :
                    NavigatorUtils.filterByMaster(passive, otherSideIndex);
        }

        logger.trace("PASSIVE Associations found: %1$s", passive);
        return passive;
    }

    private List<Object[]> processCalculated(ExecutionContext context, Set<Type> calculatedTypes) throws WTException {
        // Controlled by the local property read once in the static block; when false no calculated
        // query runs at all.
        if(!isDisplayCalculatedLink) {
            logger.trace("CALCULATED Associations disabled");
            return new ArrayList<>();
        }

        final CalculatedLinks associations = new CalculatedLinks(EPMDocument.class, WTPart.class);

        // Several of this class's types can map to the same CalculatedLinks type. The set removes
        // duplicates, and the filters of each mapped type are still added to it.
        Set<CalculatedLinks.Type> calculatedLinksTypes = EnumSet.noneOf(CalculatedLinks.Type.class);
        for(Type type : calculatedTypes) {
            calculatedLinksTypes.add(type.getCalculatedLinkType());
        }

        associations.setTypes(calculatedLinksTypes.toArray(new CalculatedLinks.Type[0]));

        // Version reduction is left to filterResults, which decides between version and master for
        // calculated rows.
        associations.setReturnLatestPerVersion(false);

        associations.filterBy(getFilters());
        for(Type type : calculatedTypes) {
            associations.filterByType(type.getCalculatedLinkType(),
                    getFiltersByType(type).toArray(new Filter[0]));
        }

        // An empty array is treated the same as null, so no IN condition with an empty list is
        // built.
        if(null != referenceTypes && referenceTypes.length > 0) {
            final Filter condition = new Filter(ClassAlias.LINK, "referenceType",
                    Filter.Membership.IN, referenceTypes);
            associations.filterBy(condition);
        }
        final List<Object[]> implicit = associations.process(context);
        logger.trace("CALCULATED Associations found: %1$s", implicit);
        return implicit;
    }

    private List<Object[]> filterResults(List<Object[]> activeLinks, List<Object[]> passiveLinks,
            List<Object[]> calculatedLinks, int otherSideIndex, boolean returnLatestPerVersion) throws WTException {
        List<Object[]> result = new ArrayList<>();
        List<Object[]> inputList = new ArrayList<>();
        inputList.addAll(activeLinks);
        inputList.addAll(passiveLinks);
        // Active and passive rows are reduced together first. The already reduced result is then
        // passed when reducing calculated rows.
        result.addAll(returnLatestPerVersion ?
                NavigatorUtils.filterByVersion(inputList, otherSideIndex) :
                NavigatorUtils.filterByMaster(inputList, otherSideIndex));

        // This property controls the amount of data returned for calculated links
        final boolean isContentNotCalculate = returnContentNotCalculated();
        logger.trace("returnContentNotCalculated=" + isContentNotCalculate + ", latestPerVersion=" + returnLatestPerVersion);
        // Calculated rows are reduced by master when the preference is set or latest-per-version
        // is off. Only when both allow it are they reduced by version.
        result.addAll(isContentNotCalculate || !returnLatestPerVersion ?
                NavigatorUtils.filterByMaster(calculatedLinks, result, otherSideIndex) :
                NavigatorUtils.filterByVersion(calculatedLinks, result, otherSideIndex));
        return result;
    }

    /**
     * Reads the preference from the organization container of the current session principal, on
     * every call.
     */
    private boolean returnContentNotCalculated() throws WTException {
        // Checks preference to determine if we should return
        // the content not calculated
        final WTPrincipal principal = SessionHelper.manager.getPrincipal();
        OrgContainer orgContainer = WTContainerHelper.service.getOrgContainer(principal.getOrganization());
        Boolean contentNotCalculated = (Boolean)PreferenceHelper.service.getValue(DRAWING_COLLECT_CONTENT_NOT_CALCULATED, "WINDCHILL", orgContainer);
        return contentNotCalculated;
    }

    private final String LATEST = "iterationInfo.latest";

    // Local Properties controls
    private static boolean isDisplayCalculatedLink = true;

    private static final EPMLogger logger = EPMLogger.getLogger(CADAssociatedParts.class);
    static {
        try {
            WTProperties pro = WTProperties.getLocalProperties();
            // Defaults to true when the property is absent. On an IOException the static
            // initializer above also leaves it true.
            isDisplayCalculatedLink = pro.getProperty("wt.epm.displayCalculatedLink", true);
        }
        catch(IOException e) {
        }
    }

}
