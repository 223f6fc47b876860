/*
 * Computes derived links between CAD documents and parts, in either direction, by building
 * navigator queries over build-rule, build-history, build-association and describe-link tables.
 * The constructor checks that the seed and other side classes pair up, and constructHandler then
 * picks PartToDocHandler or DocToPartHandler from the seed class. Each handler sorts its incoming
 * seeds with Seeds, runs one or more queries for each requested Type, and merges build and content
 * rows, deduplicating them when the other side column is selected. The part-seeded path applies
 * as-stored configuration rules to the document side. The document-seeded path first uses
 * CompatibleModel to find the model iterations recorded in each seed's as-stored configuration,
 * then limits its queries to those iteration ranges.
 */
package wt.epm.navigator.relationship;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.build.EPMBuildHistory;
import wt.epm.build.EPMBuildRule;
import wt.epm.build.EPMBuildRuleAssociationLink;
import wt.epm.navigator.AttributeAlias;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.CollectionSeedSource;
import wt.epm.navigator.Constant;
import wt.epm.navigator.ExecutionContext;
import wt.epm.navigator.Filter;
import wt.epm.navigator.Filter.Comparison;
import wt.epm.navigator.Filter.Condition;
import wt.epm.navigator.Filters;
import wt.epm.navigator.NavigatorUtils;
import wt.epm.navigator.Relationship;
import wt.epm.navigator.SQLFunction;
import wt.epm.navigator.SeedSource;
import wt.epm.navigator.Selector;
import wt.epm.navigator.configuration.MatchUsingAsStoredConfigRule;
import wt.epm.navigator.configuration.NotButCouldBeCompatibleConfigRule;
import wt.epm.navigator.configuration.StandardConfigRule;
import wt.epm.navigator.filter.AttributeExpression;
import wt.epm.navigator.query.AbstractRelationshipHandler;
import wt.epm.navigator.query.FromClass;
import wt.epm.navigator.query.JoinAttribute;
import wt.epm.navigator.query.JoinAttributes;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.navigator.query.RelationshipHandler;
import wt.epm.navigator.query.ResultCollector;
import wt.epm.structure.EPMDescribeLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMReferenceType;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMAsStoredMember;
import wt.epm.workspaces.EPMBaselineHelper;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.part.WTPart;
import wt.sandbox.IOPState;
import wt.sandbox.SandboxHelper;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
 * Relationship whose state (types, returnLatestPerVersion and the per-type filter lists) is set
 * before execution and read by the handlers at process time; the copy constructor carries all
 * three into duplicates.
 */
public class CalculatedLinks extends Relationship {

    /**
     * Used only to build the exact-match OWNERS_ONLY filter on the build link's buildType.
     */
    private static final int OWNER = 7;

    // Build link related class aliases
    public static final ClassAlias CAD_MODEL = createPrivateAlias("MODEL", "MDL");
    /**
     * All three build association types register their link table under BUILD_LINK, so filters on
     * this alias only make sense for BUILD queries; describe links use CONTENT_LINK instead.
     */
    public static final ClassAlias BUILD_LINK = createPrivateAlias("BUILDLINK", "BL");
    public static final ClassAlias CONTENT_LINK = createPrivateAlias("CONTENTLINK", "CL");

    // Build link types for usage in filters
    public static final Filter OWNERS_ONLY //
        = new Filter(BUILD_LINK, "buildType", Condition.EQUAL, Integer.valueOf(OWNER));
    /**
     * Unlike OWNERS_ONLY, this tests buildType through Filters.bitAND with the mask 4 rather than
     * by exact equality.
     */
    public static final Filter OWNERS_AND_IMAGES //
        = Filters.bitAND(BUILD_LINK, "buildType", 4);

    // Reference link type for usage in filters
    public static final Filter DRAWINGS_ONLY //
        = new Filter(ClassAlias.LINK, "referenceType", Condition.EQUAL, EPMReferenceType.toEPMReferenceType("DRAWING"));

    /**
     * Shared by both handlers and CompatibleModel for trace output of seeds, intermediate rows and
     * compatible models.
     */
    private static final EPMLogger logger = EPMLogger.getLogger(CalculatedLinks.class);

    /**
     * Constructor which takes only one required argument, where the other side class is
     * determined based on seed class.<br>
     * <br>
     * Valid seed classes:<br>
     * <ul>
     * <li><code>EPMDocument</code>, valid other side class: <code>WTPart</code></li>
     * <li><code>WTPart</code>, valid other side class: <code>EPMDocument</code></li>
     * </ul>
     * 
     * @param seedClass Class the returned results will be based on
     */
    public CalculatedLinks(Class<? extends Persistable> seedClass) {
        // getOtherSideClass runs before super and throws IllegalArgumentException for any seed
        // that is neither an EPMDocument nor a WTPart class.
        this(seedClass, getOtherSideClass(seedClass));
    }

    /**
     * Constructor which takes seed class and other side class arguments.<br>
     * <br>
     * Valid seed classes:<br>
     * <ul>
     * <li><code>EPMDocument</code>, valid other side class: <code>WTPart</code> or a subclass</li>
     * <li><code>WTPart</code>, valid other side class: <code>EPMDocument</code> or a subclass</li>
     * </ul>
     * 
     * @param seedClass Class the returned results will be based on
     * @param otherSideClass Class the returned results should be limited to
     * 
     * @see #getOtherSideClass(Class)
     */
    public CalculatedLinks(Class<? extends Persistable> seedClass, Class<? extends Persistable> otherSideClass) {
        super(seedClass, otherSideClass);
        // Starts empty; filterByType adds lists lazily, one per Type that receives filters.
        typeSpecificFilters = new EnumMap<Type, List<Filter>>(Type.class);
        // Runs after super so the getters return the constructor arguments; for example, seed
        // WTPart with other side WTPart fails because EPMDocument is not assignable from WTPart.
        validate();
    }

    /**
     * Copies the types set and every filter list, so later setTypes or filterByType calls on
     * either instance leave the other's lists unchanged; the Filter objects themselves are shared.
     */
    protected CalculatedLinks(CalculatedLinks links) {
        super(links);
        returnLatestPerVersion = links.returnLatestPerVersion;
        types = EnumSet.copyOf(links.types);
        typeSpecificFilters = new EnumMap<Type, List<Filter>>(Type.class);
        for (Entry<Type, List<Filter>> entry : links.typeSpecificFilters.entrySet())
            typeSpecificFilters.put(entry.getKey(), new ArrayList<Filter>(entry.getValue()));
    }

    @Override
    public CalculatedLinks duplicate() {
        // Goes through the copy constructor, so the duplicate gets its own types set and filter
        // lists.
        return new CalculatedLinks(this);
    }

    /** Enumeration of calculated link types */
    public static enum Type {
        /**
         * Calculated links from build rule related link tables.
         */
        BUILD,
        /**
         * Content links based on describe links.
         */
        CONTENT;
    }

    /**
     * Only BUILD links are returned by default; CONTENT must be requested through setTypes.
     */
    private Set<Type> types = EnumSet.of(Type.BUILD);

    /**
     * Sets the type of results to return.
     * 
     * @param types Type(s) of results to return
     */
    public void setTypes(Type... types) {
        // Replaces the set rather than editing it; duplicates collapse, and because EnumSet.copyOf
        // is given a plain list, calling with no arguments throws IllegalArgumentException.
        this.types = EnumSet.copyOf(Arrays.asList(types));
    }

    /**
     * Returns type(s) of results set to be returned
     * 
     * @return Calculated link types, never <code>null</code>
     */
    public Set<Type> getTypes() {
        // Views handed out earlier keep wrapping the old set after setTypes, because setTypes
        // swaps in a new set.
        return Collections.unmodifiableSet(types);
    }

    // ################ Filters related to other side ################ //
    private boolean returnLatestPerVersion = true;

    /**
     * Keyed by Type; a key appears only after filterByType has been called for it.
     */
    private Map<Type, List<Filter>> typeSpecificFilters;

    /**
     * Attribute paths for the BUILD_HISTORY filters that pick non-latest, terminal or abandoned
     * iterations.
     */
    private static final String LATEST = "iterationInfo.latest";
    private static final String IOP_STATE = "interopInfo.iopState";

    /**
     * Sets whether to return only latest instances for each version of other side objects.
     * 
     * @param returnLatestPerVersion <code>true</code> to return only versions' latest objects.
     */
    public void setReturnLatestPerVersion(boolean returnLatestPerVersion) {
        // Read only in the handlers' merge step, and only when the other side column is selected;
        // otherwise it has no effect.
        this.returnLatestPerVersion = returnLatestPerVersion;
    }

    /**
     * Returns whether only latest instances for each version are returned for other side objects.
     * 
     * @return <code>true</code> if only versions' latest objects are returned.
     */
    public boolean isReturnLatestPerVersion() {
        return returnLatestPerVersion;
    }

    /**
     * Adds provided <code>filters</code> only applied for calculated links of provided <code>type</code>.
     * This filters can be used to further filter results per calculated link type.
     * 
     * @param type Calculated links type filters get applied to
     * @param filters Filters to be applied
     */
    public void filterByType(Type type, Filter... filters) {
        // Creates the list on first use, so repeated calls append; duplicate filters are kept, and
        // an empty varargs call still leaves an empty list under the key.
        List<Filter> list = typeSpecificFilters.get(type);
        if (null == list) {
            list = new ArrayList<Filter>();
            typeSpecificFilters.put(type, list);
        }
        list.addAll(Arrays.asList(filters));
    }

    protected List<Filter> getFiltersByType(Type type) {
        List<Filter> filters = typeSpecificFilters.get(type);
        // Returning an empty list instead of null lets the handler buildQuery methods and
        // findCompatibleModels pass the result straight on.
        return null == filters ? Collections.<Filter> emptyList() : Collections.unmodifiableList(filters);
    }

    // ################ Relationship Handling ################ //
    @Override
    protected RelationshipHandler constructHandler(Selector selector) throws WTException {
        // Assignability decides, so WTPart subclasses take the part-to-document path; every other
        // class that passed validate() is an EPMDocument and takes the document-to-part path.
        return isWTPart(getSeedClass()) ? new PartToDocHandler(this, selector) : new DocToPartHandler(this, selector);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<Object[]> process(ExecutionContext context) throws WTException {
        // Narrows the superclass result to rows of objects with an unchecked cast; no conversion
        // happens here.
        return (List<Object[]>) super.process(context);
    }

    @Override
    protected String optionsToString() {
        // Output looks like "<super options>, types=..., returnLatestPerVersion=true"; the leading
        // separator is only added when the superclass reports options.
        StringBuilder sb = new StringBuilder();

        String options = super.optionsToString();
        if (!options.isEmpty())
            sb.append(options).append(", ");

        sb.append("types=").append(EPMLogHelper.toString(types));
        sb.append(", returnLatestPerVersion=").append(returnLatestPerVersion);

        return sb.toString();
    }

    @Override
    protected List<String> filtersToString() {
        // Appends each type-specific filter after the common ones, prefixed with its type, for
        // example "[ BUILD ] " followed by the filter text.
        List<String> filters = super.filtersToString();

        for (Entry<Type, List<Filter>> entry : typeSpecificFilters.entrySet())
            for (Filter filter : entry.getValue()) {
                StringBuilder sb = new StringBuilder();
                sb.append("[ ").append(entry.getKey()).append(" ] ").append(filter.toString());
                filters.add(sb.toString());
            }

        return filters;
    }

    // ################ Misc validation and utility methods ################ //
    /**
     * Returns the other side class required for {@link CalculatedLinks} given a seed class.<br>
     * <br>
     * Valid seed classes:<br>
     * <ul>
     * <li><code>EPMDocument</code>, result is <code>WTPart</code></li>
     * <li><code>WTPart</code>, result is <code>EPMDocument</code></li>
     * </ul>
     * 
     * @param seedClass Seed class to be validated
     * 
     * @return Other side class corresponding to seed class
     * 
     * @throws IllegalArgumentException if provided class is not a supported seed class
     */
    private static Class<? extends Persistable> getOtherSideClass(Class<? extends Persistable> seedClass) {
        // EPMDocument is checked first; a class that is neither an EPMDocument nor a WTPart
        // reaches the throw.
        if (isEPMDocument(seedClass))
            return WTPart.class;
        if (isWTPart(seedClass))
            return EPMDocument.class;

        throw new IllegalArgumentException("ERROR: " + seedClass.getName() + " is not a valid seed class for "
                + CalculatedLinks.class.getName());
    }

    /**
     * Checks whether provided seed and other side classes are valid.<br>
     * <br>
     * Valid seed classes:<br>
     * <ul>
     * <li><code>EPMDocument</code>, valid other side class: <code>WTPart</code> or a subclass</li>
     * <li><code>WTPart</code>, valid other side class: <code>EPMDocument</code> or a subclass</li>
     * </ul>
     * 
     * @throws IllegalArgumentException if the seed class is not supported (see
     *         {@link CalculatedLinks#getOtherSideClass(Class)}) or the other side class is not supported for the
     *         seed class
     */
    private void validate() {
        // Uses the class values already stored by super, so it must run after the superclass
        // constructor.
        validateEndPoints(getSeedClass(), getOtherSideClass());
    }

    private static void validateEndPoints(Class<? extends Persistable> seedClass,
            Class<? extends Persistable> otherSideClass) {
        // The other side may be the expected class or a subclass of it; for example, seed
        // EPMDocument with other side EPMDocument fails because WTPart is not assignable from
        // EPMDocument.
        if (!getOtherSideClass(seedClass).isAssignableFrom(otherSideClass))
            throw new IllegalArgumentException("ERROR: "
                    + otherSideClass.getName() + " is NOT a valid other side class for " + seedClass.getName());
    }

    /**
     * Also true for EPMDocument subclasses, which is what lets subclass seeds pass validation.
     */
    private static boolean isEPMDocument(Class<? extends Persistable> c) {
        return EPMDocument.class.isAssignableFrom(c);
    }

    private static boolean isWTPart(Class<? extends Persistable> c) {
        return WTPart.class.isAssignableFrom(c);
    }

    // ################ Common navigation methods ################ //
    /**
     * Builds skeleton query joining seed, other side, model and link tables according to requested
     * <code>associationType</code> and <code>seedRequired</code>.
     * 
     * @param associationType Type for the model - part association
     * @param seedRequired Determines whether the seed join is required or optional
     * 
     * @return Query joining required tables to perform calculated links queries
     * 
     * @throws WTException Problems accessing PDM database
     */
    private NavigatorQuery buildSkeletonQuery(AssociationType associationType, boolean seedRequired) throws WTException {
        // The shared join shape is: part side to CAD_MODEL through the association's link table,
        // then document side to CAD_MODEL through an EPMReferenceLink, which is always required.
        Class<? extends Persistable> seedClass = getSeedClass();
        Class<? extends Persistable> otherSideClass = getOtherSideClass();

        // Assembling the query based on provided association type
        NavigatorQuery query = new NavigatorQuery();

        // Both handler buildQuery methods pass false, so in practice the seed is joined
        // optionally.
        FromClass seed = query.newFromClass(ClassAlias.SEED, seedClass,
            seedRequired ? FromClass.Type.REQUIRED : FromClass.Type.OPTIONAL);
        FromClass otherSide = query.newFromClass(ClassAlias.OTHERSIDE, otherSideClass, FromClass.Type.OPTIONAL);
        // The model is required: every result row passes through exactly one model row, aliased
        // CAD_MODEL so that association filters and compatible-model filters can refer to it.
        FromClass cadModel = query.newFromClass(CAD_MODEL, EPMDocument.class, FromClass.Type.REQUIRED);

        // The part end of the association is the seed when seeding from parts, and the other side
        // otherwise.
        FromClass partClass = isWTPart(seedClass) ? seed : otherSide;
        // Adds the association's link table under BUILD_LINK or CONTENT_LINK and joins it between
        // model and part.
        associationType.joinModelToPart(query, cadModel, partClass);

        FromClass epmLink = query.newFromClass(ClassAlias.LINK, EPMReferenceLink.class, FromClass.Type.REQUIRED);
        // For a part seed, the document other side is the one referencing the model; for a
        // document seed, the seed itself must reference the model.
        FromClass epmDocClass = isEPMDocument(seedClass) ? seed : otherSide;
        query.join(epmDocClass, epmLink, cadModel);

        return query;
    }

    /**
     * Enumeration of model - part association type between the two sides.<br>
     * <br>
     * A different link table from the 3D Model reference link to the part is used depending on the case:
     * <ul>
     * <li>{@link AssociationType#BUILD_RULE} : Latest iteration instances will be fetched, via the "live" build rule
     * based link.
     * <li>{@link AssociationType#BUILD_HISTORY} : Representing non-latest model associations with history images
     * <li>{@link AssociationType#BUILD_ASSOCIATION} : Representing last known model associations from build rule based
     * side
     * <li>{@link AssociationType#DESCRIBE_LINK} : Representing the 3D model drawing relationship
     * </ul>
     */
    private static enum AssociationType {
        /**
         * Live build rules: only rows with a zero model item master id are kept; for part seeds, a
         * checked-out (working) model is excluded unless the seed part itself is a working copy.
         */
        BUILD_RULE(EPMBuildRule.class) {
            @Override
            public void applyFilters(NavigatorQuery query) throws WTException {
                // Only links without a model item master
                query.addFilters(new Filter(BUILD_LINK, "modelItemMasterReference.key.id", Condition.EQUAL, 0));

                // For part as seed, exclude working models unless the seed part itself is a working copy
                if (isWTPart(getSeedClass(query))) {
                    Filter onModel = new Filter(CAD_MODEL, "checkoutInfo.state", Condition.NOT_EQUAL,
                        WorkInProgressState.WORKING);
                    Filter onPart = new Filter(ClassAlias.SEED, "checkoutInfo.state", Condition.EQUAL, WorkInProgressState.WORKING);
                    // The OR keeps rows where the model is not a working copy, and also rows where
                    // the seed part is one, whatever the model's state.
                    query.addFilters(new Filter(onModel, Condition.OR, onPart));
                }
            }

            @Override
            public FromClass joinModelToPart(NavigatorQuery query, FromClass model, FromClass part)
                    throws WTException {
                // Each build association type uses the BUILD_LINK alias, so a query holds only one
                // build link table and BUILD-type filters on that alias apply to whichever one is
                // present.
                FromClass links = query.newFromClass(BUILD_LINK, getLinkClass(), FromClass.Type.REQUIRED);
                query.join(model, links, part);
                return links;
            }
        },

        /**
         * History links; the filter targets the part seed when seeding from parts, and the model
         * otherwise.
         */
        BUILD_HISTORY(EPMBuildHistory.class) {
            @Override
            public void applyFilters(NavigatorQuery query) throws WTException {
                // Restrict to non-latest, terminal or abandoned iterations
                ClassAlias appliedTo = isWTPart(getSeedClass(query)) ? ClassAlias.SEED : CAD_MODEL;
                Filter nonLatestIteration = new Filter(appliedTo, LATEST, false);
                Filter terminalIteration = new Filter(appliedTo, IOP_STATE, Condition.EQUAL, IOPState.IOP_TERMINAL);
                Filter abandonedIteration = new Filter(appliedTo, IOP_STATE, Condition.EQUAL, IOPState.IOP_ABANDONED);
                Filter terminalOrAbandonedIteration =
                        new Filter(terminalIteration, Condition.OR, abandonedIteration);
                // Keeps rows whose targeted iteration is not latest, or whose interop state is
                // terminal or abandoned.
                Filter seedsToJoin = new Filter(nonLatestIteration, Condition.OR, terminalOrAbandonedIteration);
                query.addFilters(seedsToJoin);
            }

            @Override
            public FromClass joinModelToPart(NavigatorQuery query, FromClass model, FromClass part)
                    throws WTException {
                FromClass links = query.newFromClass(BUILD_LINK, getLinkClass(), FromClass.Type.REQUIRED);
                query.join(model, links, part);
                return links;
            }
        },

        /**
         * Last known association links; all narrowing comes from common and type-specific filters.
         */
        BUILD_ASSOCIATION(EPMBuildRuleAssociationLink.class) {
            @Override
            public void applyFilters(NavigatorQuery query) throws WTException {
                // No additional filters
            }

            @Override
            public FromClass joinModelToPart(NavigatorQuery query, FromClass model, FromClass part)
                    throws WTException {
                FromClass links = query.newFromClass(BUILD_LINK, getLinkClass(), FromClass.Type.REQUIRED);
                query.join(model, links, part);
                return links;
            }
        },

        /**
         * Joins in the part-link-model order, the reverse of the build types, and registers the
         * link under CONTENT_LINK, so BUILD_LINK filters cannot be used with it.
         */
        DESCRIBE_LINK(EPMDescribeLink.class) {
            @Override
            public void applyFilters(NavigatorQuery query) throws WTException {
                // No additional filters
            }

            @Override
            public FromClass joinModelToPart(NavigatorQuery query, FromClass model, FromClass part)
                    throws WTException {
                FromClass links = query.newFromClass(CONTENT_LINK, getLinkClass(), FromClass.Type.REQUIRED);
                query.join(part, links, model);
                return links;
            }
        };

        /**
         * The link table class each constant passes to newFromClass in joinModelToPart.
         */
        Class<? extends BinaryLink> linkClass;

        private AssociationType(Class<? extends BinaryLink> linkClass) {
            this.linkClass = linkClass;
        }

        public Class<? extends BinaryLink> getLinkClass() {
            return linkClass;
        }

        /**
         * Implementations refer to the BUILD_LINK, CAD_MODEL and SEED aliases, so they must run
         * after buildSkeletonQuery has created them.
         */
        public abstract void applyFilters(NavigatorQuery query) throws WTException;

        public abstract FromClass joinModelToPart(NavigatorQuery query, FromClass model, FromClass part)
                throws WTException;

        /**
         * Reads the seed class back from the query's SEED entry, which exists only once the
         * skeleton query has been built.
         */
        private static Class<? extends Persistable> getSeedClass(NavigatorQuery query) {
            return query.getFromClass(ClassAlias.SEED).getObjectClass();
        }
    }

    // ################ Relationship Handling implementations ################ //

    /** Handler implementation for PART to DOCUMENT relationship calculation */
    private static class PartToDocHandler extends AbstractRelationshipHandler {

        public PartToDocHandler(CalculatedLinks relationship, Selector selector) throws WTException {
            super(relationship, selector);
        }

        @Override
        public <T extends ResultCollector> T process(SeedSource source, T collector) throws WTException {
            // Both lists start empty, so a type that was not requested contributes no rows to the
            // merge.
            List<Object[]> buildResults = new ArrayList<Object[]>();
            List<Object[]> contentResults = new ArrayList<Object[]>();

            Seeds seeds = new Seeds(source.getSeeds());
            logger.trace("PartToDocHandler - seeds: %1$s", seeds);

            // Each requested type runs once, since types is a set; continue ends the switch case
            // and moves on to the next type.
            for (Type type : ((CalculatedLinks) getRelationship()).getTypes())
                switch (type) {
                case BUILD:
                    buildResults = getBuildLinksResults(seeds);
                    logger.trace("PartToDocHandler - build link results: %1$s", buildResults);
                    continue;
                case CONTENT:
                    contentResults = getContentLinkResults(seeds);
                    logger.trace("PartToDocHandler - content link results: %1$s", contentResults);
                    continue;
                }

            Selector selector = getSelector();
            @SuppressWarnings("unchecked")
            List<Object[]> filtered = Collections.emptyList();
            // When the other side column is selected, rows are reduced per version or per master
            // at that column's index; otherwise build rows and content rows are simply
            // concatenated, build rows first, with no deduplication.
            if (selector.isSelected(ClassAlias.OTHERSIDE)) {
                int ioffset = selector.getIndexOf(ClassAlias.OTHERSIDE);
                filtered = filterResults(contentResults, buildResults, ioffset, ((CalculatedLinks) getRelationship()).isReturnLatestPerVersion());
            }
            else
                filtered = combineResults(contentResults, buildResults);
            logger.trace("PartToDocHandler - filtered results: %1$s", filtered);

            for (Object[] row : filtered)
                collector.addRow(row);

            return collector;
        }

        /**
         * Three passes append to one list: live build rules for latest and working-copy seeds,
         * then history and association links for non-latest seeds, then could-be-compatible rows
         * for latest and working-copy seeds; overlaps are resolved later only when the other side
         * is selected.
         */
        private List<Object[]> getBuildLinksResults(Seeds seeds) throws WTException {
            List<Object[]> buildResults = new ArrayList<Object[]>();

            // Process latest and working copy seeds first
            WTSet buildRuleSeeds = seeds.getSeeds(SeedType.LATEST, SeedType.PRIVATE_WORKING, SeedType.RESERVED_WORKING);
            // Skipped when there are no latest or working-copy seeds, so no query is built or
            // executed.
            if (!buildRuleSeeds.isEmpty()) {
                StandardConfigRule configRule =
                        new MatchUsingAsStoredConfigRule(CAD_MODEL, MatchUsingAsStoredConfigRule.LATEST_MATCH_LATEST);
                NavigatorQuery latestNonTerminalQuery =
                        buildQuery(Type.BUILD, AssociationType.BUILD_RULE, configRule);

                SeedSource latestNonTerminals = new CollectionSeedSource(buildRuleSeeds);
                ResultCollector latestCollector = NavigatorUtils.asCollector(buildResults);
                latestNonTerminalQuery.execute(latestNonTerminals, latestCollector);
            }

            // Process non-latest seeds via history images and last known associations
            WTSet nonLatestSeeds = seeds.getSeeds(SeedType.NON_LATEST);
            if (!nonLatestSeeds.isEmpty()) {
                // Each association type gets its own query and config rule but writes into the
                // same buildResults list, so history rows come before association rows.
                for (AssociationType associationType : new AssociationType[] {
                        AssociationType.BUILD_HISTORY, AssociationType.BUILD_ASSOCIATION }) {
                    StandardConfigRule configRule =
                            new MatchUsingAsStoredConfigRule(CAD_MODEL, MatchUsingAsStoredConfigRule.LATEST_MATCH_LATEST);
                    NavigatorQuery nonLatestNonTerminalQuery =
                            buildQuery(Type.BUILD, associationType, configRule);

                    SeedSource nonLatestNonTerminals = new CollectionSeedSource(nonLatestSeeds);
                    ResultCollector nonLatestCollector = NavigatorUtils.asCollector(buildResults);
                    nonLatestNonTerminalQuery.execute(nonLatestNonTerminals, nonLatestCollector);
                }
            }

            // Add could-be-compatible results for latest and working copy seeds
            if (!buildRuleSeeds.isEmpty()) {
                StandardConfigRule configRule =
                        new NotButCouldBeCompatibleConfigRule(CAD_MODEL, NotButCouldBeCompatibleConfigRule.LATEST_MATCH_LATEST);
                NavigatorQuery complementaryQuery = buildQuery(Type.BUILD, AssociationType.BUILD_RULE, configRule);

                // Collected apart from buildResults so these rows can be filtered before they are
                // merged.
                List<Object[]> couldBeCompatibles = new ArrayList<Object[]>();
                complementaryQuery.execute(new CollectionSeedSource(buildRuleSeeds), NavigatorUtils.asCollector(couldBeCompatibles));

                // With the other side selected, keep only rows whose document will get as-stored configurations
                if (getSelector().isSelected(ClassAlias.OTHERSIDE))
                    couldBeCompatibles = filterCouldBeCompatibles(couldBeCompatibles);

                buildResults.addAll(couldBeCompatibles);
            }

            return buildResults;
        }

        /**
         * The first query covers seeds of every SeedType through describe links with as-stored
         * matching; the second adds could-be-compatible rows only for latest and working-copy
         * seeds.
         */
        private List<Object[]> getContentLinkResults(Seeds seeds) throws WTException {
            List<Object[]> contentResults = new ArrayList<Object[]>();

            WTSet terminalSeeds = seeds.getSeeds(SeedType.values());
            if (!terminalSeeds.isEmpty()) {
                StandardConfigRule configRule =
                        new MatchUsingAsStoredConfigRule(CAD_MODEL, MatchUsingAsStoredConfigRule.LATEST_MATCH_LATEST);
                NavigatorQuery terminalQuery = buildQuery(Type.CONTENT, AssociationType.DESCRIBE_LINK, configRule);

                SeedSource terminals = new CollectionSeedSource(terminalSeeds);
                ResultCollector terminalCollector = NavigatorUtils.asCollector(contentResults);
                terminalQuery.execute(terminals, terminalCollector);
            }

            WTSet nonTerminals = seeds.getSeeds(SeedType.LATEST, SeedType.PRIVATE_WORKING, SeedType.RESERVED_WORKING);
            // Equivalent to the isEmpty check used elsewhere: no query is built for an empty set.
            if (nonTerminals.size() > 0) {
                StandardConfigRule configRule =
                        new NotButCouldBeCompatibleConfigRule(CAD_MODEL, NotButCouldBeCompatibleConfigRule.LATEST_MATCH_LATEST);
                NavigatorQuery nonTerminalQuery = buildQuery(Type.CONTENT, AssociationType.DESCRIBE_LINK, configRule);

                List<Object[]> couldBeCompatibles = new ArrayList<Object[]>();
                nonTerminalQuery.execute(new CollectionSeedSource(nonTerminals), NavigatorUtils.asCollector(couldBeCompatibles));

                // With the other side selected, keep only rows whose document will get as-stored configurations
                if (getSelector().isSelected(ClassAlias.OTHERSIDE))
                    couldBeCompatibles = filterCouldBeCompatibles(couldBeCompatibles);

                contentResults.addAll(couldBeCompatibles);
            }

            return contentResults;
        }

        /**
         * Order matters: skeleton first, then association filters that need its aliases, then
         * common and type-specific filters, the config rule on the other side, and finally the
         * handler's selector that decides the returned columns.
         */
        private NavigatorQuery buildQuery(Type calculatedLinkType, AssociationType associationType, StandardConfigRule configRule) throws WTException {
            CalculatedLinks relationship = (CalculatedLinks) getRelationship();
            NavigatorQuery query = relationship.buildSkeletonQuery(associationType, false);

            associationType.applyFilters(query);

            // Common filters and ones applying to all calculated links
            query.addFilters(relationship.getFilters());

            // Filters applicable to particular type of calculated links only
            query.addFilters(relationship.getFiltersByType(calculatedLinkType));

            // As-stored configuration rule to be applied on other side
            query.setConfigurationRule(configRule, ClassAlias.OTHERSIDE);

            query.setSelector(getSelector());
            return query;
        }

        /**
         * Keeps input order and drops rows whose document's container and authoring application
         * would not get as-stored configurations.
         */
        private List<Object[]> filterCouldBeCompatibles(List<Object[]> couldBeCompatibles) throws WTException {
            List<Object[]> compatibles = new ArrayList<Object[]>();

            // In this handler the other side is always an EPMDocument, so the column at this index
            // holds the document object that is cast below.
            int ooffset = getSelector().getIndexOf(ClassAlias.OTHERSIDE);

            // Keep rows whose other side document will get as-stored configurations created
            for (Object[] row : couldBeCompatibles) {
                EPMDocument otherSide = (EPMDocument) row[ooffset];
                if (isAsStoredCreationEnabled(otherSide))
                    compatibles.add(row);
            }

            return compatibles;
        }

        /**
         * Delegates to EPMBaselineHelper with the document's container reference and authoring
         * application.
         */
        private boolean isAsStoredCreationEnabled(EPMDocument document) throws WTException {
            return EPMBaselineHelper.willCreateAsStored(document.getContainerReference(), document.getAuthoringApplication());
        }
    }

    /** Handler implementation for DOCUMENT to PART relationship calculation */
    private static class DocToPartHandler extends AbstractRelationshipHandler {

        public DocToPartHandler(CalculatedLinks relationship, Selector selector) throws WTException {
            super(relationship, selector);
        }

        /**
         * Mirrors PartToDocHandler.process: it gathers rows per requested type and applies the
         * same merge and filtering rules.
         */
        @Override
        public <T extends ResultCollector> T process(SeedSource source, T collector) throws WTException {
            Seeds seeds = new Seeds(source.getSeeds());
            logger.trace("DocToPartHandler - seeds: %1$s", seeds);

            List<Object[]> buildResults = new ArrayList<Object[]>();
            List<Object[]> contentResults = new ArrayList<Object[]>();

            for (Type type : ((CalculatedLinks) getRelationship()).getTypes())
                switch (type) {
                case BUILD:
                    buildResults = processBuildLinks(seeds);
                    logger.trace("DocToPartHandler - build rows: %1$s", buildResults);
                    continue;
                case CONTENT:
                    contentResults = processContentLinks(seeds);
                    logger.trace("DocToPartHandler - content rows: %1$s", contentResults);
                    continue;
                }

            Selector selector = getSelector();
            @SuppressWarnings("unchecked")
            List<Object[]> filtered = Collections.emptyList();
            if (selector.isSelected(ClassAlias.OTHERSIDE)) {
                int ioffset = selector.getIndexOf(ClassAlias.OTHERSIDE);
                filtered = filterResults(contentResults, buildResults, ioffset, ((CalculatedLinks) getRelationship()).isReturnLatestPerVersion());
            }
            else
                filtered = combineResults(contentResults, buildResults);
            logger.trace("DocToPartHandler - filtered rows: %1$s", filtered);

            for (Object[] row : filtered)
                collector.addRow(row);

            return collector;
        }

        /**
         * Compatible models are found first; when there are none, no build query runs, which also
         * matters because buildQuery takes the first compatible without checking for one.
         */
        private List<Object[]> processBuildLinks(Seeds seeds) throws WTException {
            List<Object[]> everything = new ArrayList<Object[]>();

            List<CompatibleModel> compatibles = CompatibleModel.findCompatibleModels(seeds, (CalculatedLinks) getRelationship(), Type.BUILD);
            // Despite the name, this set holds seeds of every SeedType; each seed is matched only
            // to its own compatible models through the seed id in the OR filter.
            WTSet terminalSeeds = seeds.getSeeds(SeedType.values());
            if (!terminalSeeds.isEmpty() && !compatibles.isEmpty()) {
                NavigatorQuery terminalQuery = buildQuery(Type.BUILD, AssociationType.BUILD_RULE, compatibles);

                SeedSource terminals = new CollectionSeedSource(terminalSeeds);
                ResultCollector terminalCollector = NavigatorUtils.asCollector(everything);
                terminalQuery.execute(terminals, terminalCollector);
            }

            // Reserved working copies are left out of this pass; their compatible models have no
            // upper iteration bound.
            WTSet nonLatestSeeds = seeds.getSeeds(SeedType.NON_LATEST, SeedType.PRIVATE_WORKING);
            if (!nonLatestSeeds.isEmpty()) {
                // Keeps only compatibles whose seed is among these seeds, so the OR filter does
                // not grow with unrelated seeds' models.
                List<CompatibleModel> compatibleNonLatests = CompatibleModel.getModels(compatibles, nonLatestSeeds);
                if (!compatibleNonLatests.isEmpty()) {
                    for (AssociationType associationType : new AssociationType[] {
                            AssociationType.BUILD_HISTORY, AssociationType.BUILD_ASSOCIATION }) {
                        NavigatorQuery nonLatestNonTerminalQuery = buildQuery(Type.BUILD, associationType, compatibleNonLatests);

                        SeedSource nonLatestNonTerminals = new CollectionSeedSource(nonLatestSeeds);
                        ResultCollector nonLatestCollector = NavigatorUtils.asCollector(everything);
                        nonLatestNonTerminalQuery.execute(nonLatestNonTerminals, nonLatestCollector);
                    }
                }
            }

            return everything;
        }

        /**
         * Content links only use describe links restricted to compatible models; there is no
         * history or could-be-compatible pass here.
         */
        private List<Object[]> processContentLinks(Seeds seeds) throws WTException {
            List<Object[]> everything = new ArrayList<Object[]>();

            List<CompatibleModel> compatibles = CompatibleModel.findCompatibleModels(seeds, (CalculatedLinks) getRelationship(), Type.CONTENT);
            WTSet terminalSeeds = seeds.getSeeds(SeedType.values());
            if (!terminalSeeds.isEmpty() && !compatibles.isEmpty()) {
                NavigatorQuery terminalQuery = buildQuery(Type.CONTENT, AssociationType.DESCRIBE_LINK, compatibles);

                SeedSource terminals = new CollectionSeedSource(terminalSeeds);
                ResultCollector terminalCollector = NavigatorUtils.asCollector(everything);
                terminalQuery.execute(terminals, terminalCollector);
            }

            return everything;
        }

        /**
         * Unlike the part handler, there is no configuration rule; instead the model is restricted
         * to an OR of per-compatible filters, for example A, B and C give ((A OR B) OR C). The
         * list must not be empty.
         */
        private NavigatorQuery buildQuery(Type linkType, AssociationType associationType, List<CompatibleModel> compatibles) throws WTException {
            CalculatedLinks relationship = (CalculatedLinks) getRelationship();
            NavigatorQuery query = relationship.buildSkeletonQuery(associationType, false);

            associationType.applyFilters(query);

            // Common filters and ones applying to all calculated links
            query.addFilters(relationship.getFilters());

            // Filters applicable to particular type of calculated links only
            query.addFilters(relationship.getFiltersByType(linkType));

            // Filter for model seeds restricted to compatibles
            Iterator<CompatibleModel> iterator = compatibles.iterator();
            // Calling next() without a hasNext() check requires at least one compatible, which
            // both callers check beforehand.
            Filter compatibleFilter = iterator.next().toFilter(ClassAlias.SEED, CAD_MODEL);
            while (iterator.hasNext())
                compatibleFilter = new Filter(compatibleFilter, Condition.OR, iterator.next().toFilter(ClassAlias.SEED, CAD_MODEL));
            query.addFilters(compatibleFilter);

            query.setSelector(getSelector());
            return query;
        }

    }

    // ################ Compatible models related utility classes ################ //
    /**
     * Parser for EPM Document result rows providing model iteration, version, max iteration and branch via condition
     * factory, and limiting via filter.
     */
    private static class CompatibleModel {
        /**
         * Each instance ties one seed document to one model branch and an iteration range,
         * starting at minIteration, that the seed's as-stored configuration allows.
         */
        private ObjectIdentifier seed;
        private long branchId;
        private String minIteration;
        private String maxIteration;
        private String cadName;
        private String version;
        private String oneOffVersion;

        /**
         * The column order must match the selector in queryCompatibleModels: seed id, branch id,
         * iteration id, version id, one-off version id, then CAD name. maxIteration starts null,
         * meaning no upper bound until setMaxIterations sets one.
         */
        private CompatibleModel(Object[] row) {
            int idx = 0;
            seed = (ObjectIdentifier) row[idx++];
            branchId = ((Number) row[idx++]).longValue();
            minIteration = (String) row[idx++];
            maxIteration = null;
            version = (String) row[idx++];
            oneOffVersion = (String) row[idx++];
            cadName = (String) row[idx++];
        }

        /**
         * Attribute paths selected in queryCompatibleModels and used again in toFilter.
         */
        private static String ITERATION_ID = "iterationInfo.identifier.iterationId";
        private static String VERSION_ID = "versionInfo.identifier.versionId";
        private static String ONE_OFF_VERSION_ID = "oneOffVersionInfo.identifier.oneOffVersionId";

        /**
         * The result requires the seed id, the model's branch and the model's iteration range all
         * to match, so it only selects rows for this seed.
         */
        Filter toFilter(ClassAlias seedAlias, ClassAlias modelAlias) {
            Filter onSeed = new Filter(seedAlias, "thePersistInfo.theObjectIdentifier.id", Comparison.EQUAL, Long.valueOf(seed.getId()));
            Filter onBranchId = new Filter(modelAlias, "iterationInfo.branchId", Comparison.EQUAL, Long.valueOf(branchId));

            Filter onIteration = null;
            // Equal bounds become an exact iteration match; a null maxIteration never equals
            // minIteration, so it falls through to the open-ended range.
            if (minIteration.equals(maxIteration))
                onIteration = new Filter(new AttributeAlias(modelAlias, ITERATION_ID), Comparison.EQUAL, minIteration);
            else {
                // Both sides are padded to width 60 so text comparison follows numeric order:
                // unpadded, "12" sorts before "3", but padded "3" sorts first. The lower bound is
                // inclusive.
                onIteration =
                    new Filter(new SQLFunction(SQLFunction.LPAD,
                        new AttributeAlias(modelAlias, ITERATION_ID), new Constant(Integer.valueOf(60))),
                        Comparison.GREATER_THAN_EQUAL, String.format("%60s", minIteration));
                // The upper bound is exclusive, so min "3" and max "5" match iterations 3 and 4.
                if (null != maxIteration) {
                    Filter toMax = new Filter(new SQLFunction(SQLFunction.LPAD,
                        new AttributeAlias(modelAlias, ITERATION_ID), new Constant(Integer.valueOf(60))),
                        Comparison.LESS_THAN, String.format("%60s", maxIteration));
                    onIteration = new Filter(onIteration, Filter.LogicalCondition.AND, toMax);
                }
            }

            return new Filter(onSeed, Condition.AND, new Filter(onBranchId, Condition.AND, onIteration));
        }

        /**
         * Only filters that Filter.includeOnly keeps for the LINK, SEED and SEED_MASTER aliases
         * are passed on, since these queries use a different from-class layout from the main
         * relationship query.
         */
        public static List<CompatibleModel> findCompatibleModels(Seeds seeds, CalculatedLinks relationship, Type type) throws WTException {
            List<Filter> calculatedLinkFilters = new ArrayList<Filter>();
            calculatedLinkFilters.addAll(relationship.getFilters());
            calculatedLinkFilters.addAll(relationship.getFiltersByType(type));
            List<Filter> restrictedFilters = Filter.includeOnly(calculatedLinkFilters, //
                ClassAlias.LINK, ClassAlias.SEED, ClassAlias.SEED_MASTER);

            List<CompatibleModel> models = new ArrayList<CompatibleModel>();
            // Latest and historical iterations' as-stored compatible models
            List<CompatibleModel> nonTerminalsCompatibles =
                    queryCompatibleModels(seeds.getSeeds(SeedType.LATEST, SeedType.NON_LATEST), restrictedFilters, false);
            WTSet nonLatests = seeds.getSeeds(SeedType.NON_LATEST);
            if (!nonLatests.isEmpty()) {
                // getModels returns the same instances, so setting max iterations here changes the
                // objects that are added to models just below.
                List<CompatibleModel> nonLatestsCompatibles = getModels(nonTerminalsCompatibles, nonLatests);
                // Latest seeds keep an open upper bound, since only the non-latest ones get max
                // iterations.
                setMaxIterations(nonLatestsCompatibles, restrictedFilters, false);
            }
            models.addAll(nonTerminalsCompatibles);
            // Reserved and private working copies' as-stored compatible models
            List<CompatibleModel> workCopyCompatibles =
                    queryCompatibleModels(seeds.getSeeds(SeedType.RESERVED_WORKING, SeedType.PRIVATE_WORKING), restrictedFilters, true);
            WTSet privateCopies = seeds.getSeeds(SeedType.PRIVATE_WORKING);
            // Only private working copies get an upper bound; reserved ones stay open-ended.
            if (!privateCopies.isEmpty())
                setMaxIterations(getModels(workCopyCompatibles, privateCopies), restrictedFilters, true);
            models.addAll(workCopyCompatibles);
            // The guard skips building the concatenated message when trace logging is off.
            if (logger.isTraceEnabled())
                logger.trace("Compatible Models (" + type + "):", models, 3);
            return models;
        }

        private static List<CompatibleModel> queryCompatibleModels(WTCollection collection, List<Filter> relationshipFilters, boolean handlingWorkingCopies)
                throws WTException {
            // Returns without querying for an empty seed set; the returned list is immutable.
            if (collection.isEmpty())
                return Collections.emptyList();

            NavigatorQuery query = buildSkeletonQuery(ClassAlias.SEED, handlingWorkingCopies);
            query.addFilters(relationshipFilters);
            Selector selector = query.getSelector();
            // These select calls define the column order the CompatibleModel constructor reads; a
            // seed may produce several rows, one per compatible model.
            selector.selectObjectID(ClassAlias.SEED);
            selector.selectAttributes(ClassAlias.OTHERSIDE, "iterationInfo.branchId", ITERATION_ID, VERSION_ID, ONE_OFF_VERSION_ID);
            selector.selectAttributes(ClassAlias.OTHERSIDE_MASTER, "CADName");

            List<Object[]> rows = query.execute(new CollectionSeedSource(collection));
            List<CompatibleModel> models = new ArrayList<CompatibleModel>(rows.size());
            for (Object[] row : rows)
                models.add(new CompatibleModel(row));
            return models;
        }

        /**
         * Finds, for each seed, the successor iteration on the same branch and reads the model
         * iteration in that successor's as-stored configuration; for example, a seed storing
         * iteration 3 whose successor stored 5 gets range 3 to 5, exclusive.
         */
        private static void setMaxIterations(Collection<CompatibleModel> compatibles, List<Filter> restrictedFilters, boolean handlingWorkingCopies)
                throws WTException {
            if (compatibles.isEmpty())
                return;

            // The skeleton is built on the successor alias, so OTHERSIDE here is the model stored
            // by the successor, not by the seed.
            ClassAlias childAlias = createPrivateAlias("SUCCESSOR", "SC");
            NavigatorQuery query = buildSkeletonQuery(childAlias, false);
            FromClass parent = query.newFromClass(ClassAlias.SEED, EPMDocument.class, FromClass.Type.OPTIONAL);
            FromClass successorStart = parent;
            // For working copies the successor chain starts from the original copy joined as the
            // parent's predecessor, matching how queryCompatibleModels reads their configuration.
            if (handlingWorkingCopies) {
                successorStart =
                        query.newFromClass(createPrivateAlias("ORIGINAL_COPY", "ORIG"), EPMDocument.class, FromClass.Type.REQUIRED);
                query.join(successorStart, JoinAttribute.OBJECT, parent, JoinAttribute.PREDECESSOR);
            }
            query.join(successorStart, JoinAttribute.OBJECT, query.getFromClass(childAlias), JoinAttribute.PREDECESSOR);
            // Successor and start object must be on the same branch, so iterations on other
            // branches are not counted as successors.
            query.addFilters(new Filter(new AttributeExpression( //
                new AttributeAlias(successorStart.getAlias(), "iterationInfo.branchId"), Condition.EQUAL, //
                new AttributeAlias(childAlias, "iterationInfo.branchId"))));
            query.addFilters(restrictedFilters);
            Selector selector = query.getSelector();
            // Selects seed id, model branch and model iteration, which are read below as row[0],
            // row[1] and row[2].
            selector.selectObjectID(ClassAlias.SEED);
            selector.selectAttributes(ClassAlias.OTHERSIDE, "iterationInfo.branchId", ITERATION_ID);
            List<Object[]> rows = query.execute(new CollectionSeedSource(getSeeds(compatibles)));

            Map<ObjectIdentifier, Set<CompatibleModel>> sortedBySeed = sortBySeed(compatibles);
            for (Object[] row : rows) {
                // Every row's seed came from getSeeds(compatibles), so the map has an entry; if
                // several rows match one compatible's branch, the last one processed wins.
                for (CompatibleModel compatible : sortedBySeed.get((ObjectIdentifier) row[0]))
                    if (compatible.branchId == ((Number) row[1]).longValue())
                        compatible.maxIteration = (String) row[2];
            }
        }

        /**
         * The instance document must reference the model through an EPMReferenceLink, and the
         * model must be a member of the instance's as-stored configuration, or of the original's
         * when handling working copies.
         */
        private static NavigatorQuery buildSkeletonQuery(ClassAlias instanceAlias, boolean handlingWorkingCopies) throws WTException {
            NavigatorQuery query = new NavigatorQuery();

            FromClass seedPart = query.newFromClass(instanceAlias, EPMDocument.class, FromClass.Type.REQUIRED);
            FromClass model = query.newFromClass(ClassAlias.OTHERSIDE, EPMDocument.class, FromClass.Type.REQUIRED);
            query.join(seedPart,
                query.newFromClass(ClassAlias.LINK, EPMReferenceLink.class, FromClass.Type.REQUIRED),
                model);
            FromClass member = query.newFromClass(createPrivateAlias("AS_STORED", "ASML"), EPMAsStoredMember.class, FromClass.Type.REQUIRED);

            if (handlingWorkingCopies) {
                FromClass original =
                        query.newFromClass(createPrivateAlias("ORIGINAL_COPY", "ORIG"), EPMDocument.class, FromClass.Type.REQUIRED);
                query.join(seedPart, JoinAttribute.PREDECESSOR, original, JoinAttribute.OBJECT);
                query.join(original, new JoinAttributes.Reference("asStoredConfigReference"), member, JoinAttribute.ROLE_A);
            }
            else
                query.join(seedPart, new JoinAttributes.Reference("asStoredConfigReference"), member, JoinAttribute.ROLE_A);

            query.join(member, model);
            // A fresh selector is set so each caller chooses its own columns.
            query.setSelector(new Selector());

            return query;
        }

        /**
         * For example, CAD name "bracket.prt", version "B", min "2" and no max give "bracket.prt
         * B.2+ branch: ..."; a one-off version is added after a dash, and a max replaces the plus
         * sign with "-max".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(cadName).append(' ').append(version);
            if (null != oneOffVersion)
                sb.append('-').append(oneOffVersion);
            sb.append('.').append(minIteration);
            if (null != maxIteration)
                sb.append('-').append(maxIteration);
            else
                sb.append('+');
            sb.append(" branch: ").append(branchId).append(" seed: ").append(EPMLogHelper.toString(seed));
            return sb.toString();
        }

        /**
         * Groups models by seed id; the sets rely on identity equality, since no equals override
         * is declared here.
         */
        private static Map<ObjectIdentifier, Set<CompatibleModel>> sortBySeed(Collection<CompatibleModel> compatibles) {
            Map<ObjectIdentifier, Set<CompatibleModel>> map = new HashMap<ObjectIdentifier, Set<CompatibleModel>>();
            for (CompatibleModel compatible : compatibles) {
                Set<CompatibleModel> list = map.get(compatible.seed);
                if (null == list) {
                    list = new HashSet<CompatibleModel>();
                    map.put(compatible.seed, list);
                }
                list.add(compatible);
            }

            return map;
        }

        /**
         * Keeps input order and returns the same instances, so callers can change them in place.
         */
        private static List<CompatibleModel> getModels(Collection<CompatibleModel> compatibles, WTSet matching) {
            List<CompatibleModel> filtered = new ArrayList<CompatibleModel>(compatibles.size());
            for (CompatibleModel compatible : compatibles)
                if (matching.contains(compatible.seed))
                    filtered.add(compatible);
            return filtered;
        }

        /**
         * The hash set collapses seeds shared by several compatible models, so each seed is
         * queried once.
         */
        private static WTSet getSeeds(Collection<CompatibleModel> compatibles) {
            WTSet seeds = new WTHashSet();
            for (CompatibleModel compatible : compatibles)
                seeds.add(compatible.seed);
            return seeds;
        }

    }

    /**
     * Groups seeds by the navigation strategy used for them.
     */
    private static enum SeedType {
        LATEST, NON_LATEST, RESERVED_WORKING, PRIVATE_WORKING;
    }

    /**
     * Utility class for grouping seeds according to {@link SeedType}, helping to determine when to use which
     * association type.
     */
    private static class Seeds {
        /**
         * Every SeedType key is filled in the constructor, so getSeeds never meets a null set.
         */
        private Map<SeedType, WTSet> typeToSeeds = new EnumMap<SeedType, WTSet>(SeedType.class);

        /**
         * Checks run in a fixed order, so each seed falls into exactly one group: reserved working
         * copy, then private working copy, then latest and neither terminal nor abandoned;
         * anything else, including a terminal or abandoned latest iteration, counts as NON_LATEST.
         */
        public Seeds(WTCollection seeds) throws WTException {
            for (SeedType type : SeedType.values())
                typeToSeeds.put(type, new WTHashSet());

            Iterator<?> entries = seeds.persistableIterator();
            while (entries.hasNext()) {
                // Every seed is cast to Workable, since the working-copy and latest-iteration
                // checks need it.
                Workable workable = (Workable) entries.next();
                SeedType gid;
                if (WorkInProgressHelper.isReservedWorkingCopy(workable)) {
                    gid = SeedType.RESERVED_WORKING;
                    typeToSeeds.get(gid).add(workable);
                }
                else if (WorkInProgressHelper.isPrivateWorkingCopy(workable)) {
                    gid = SeedType.PRIVATE_WORKING;
                    typeToSeeds.get(gid).add(workable);
                }
                else if (workable.isLatestIteration() && !SandboxHelper.isObjectTerminal(workable) && !SandboxHelper.isObjectAbandoned(workable)) {
                    gid = SeedType.LATEST;
                    typeToSeeds.get(gid).add(workable);
                }
                else {
                    gid = SeedType.NON_LATEST;
                    typeToSeeds.get(gid).add(workable);
                }
            }
        }

        /**
         * Builds a new union set on each call, so callers can change the result without affecting
         * the groups.
         */
        public WTSet getSeeds(SeedType... seedTypes) {
            WTSet seeds = new WTHashSet();
            for (SeedType type : seedTypes)
                seeds.addAll(typeToSeeds.get(type));
            return seeds;
        }

        @Override
        public String toString() {
            // Lists each group in enum order, including empty ones, for the handlers' trace
            // output.
            StringBuilder sb = new StringBuilder();
            for (SeedType type : SeedType.values())
                sb.append(' ').append(type).append(": ") //
                    .append(EPMLogHelper.toString(typeToSeeds.get(type)));
            return sb.toString();
        }
    }

    // ################ Result filtering and merging ################ //
    private static List<Object[]> filterResults(List<Object[]> contentResults, List<Object[]> buildResults, int ioffset, boolean returnLatestPerVersion) throws WTException {
        // Content rows are first reduced against the build rows by the column at ioffset, per
        // version or per master; then build rows and those remaining content rows are merged,
        // build first, and reduced again on the combined list.
        List<Object[]> filtered = //
                returnLatestPerVersion ? //
                        NavigatorUtils.filterByVersion(contentResults, buildResults, ioffset) : NavigatorUtils.filterByMaster(contentResults, buildResults, ioffset);
        List<Object[]> filteredResults = new ArrayList<Object[]>(buildResults.size() + filtered.size());
        filteredResults.addAll(buildResults);
        filteredResults.addAll(filtered);

        return returnLatestPerVersion ? NavigatorUtils.filterByVersion(filteredResults, ioffset) : NavigatorUtils.filterByMaster(filteredResults, ioffset);
    }

    /**
     * Plain concatenation with build rows first; duplicates are kept because nothing identifies
     * the other side column here.
     */
    private static List<Object[]> combineResults(List<Object[]> contentResults, List<Object[]> buildResults) throws WTException {
        List<Object[]> filteredResults = new ArrayList<Object[]>(buildResults.size() + contentResults.size());
        filteredResults.addAll(buildResults);
        filteredResults.addAll(contentResults);
        return filteredResults;
    }
}
