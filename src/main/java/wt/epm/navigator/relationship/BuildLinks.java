/*
 * Navigates build links by running three sub-navigations (build rules, build histories and build
 * associated objects) over the same seeds and merging their rows. The nested Handler sends every
 * sub-handler's output into one raw row list. When the other side is selected and is an EPM
 * document or part, it then reduces that list to one row per version or per master before passing
 * rows to the caller's collector. History and associated-object rows carry a NoBuildRuleExpression
 * filter, which drops rows for latest seeds when a matching build rule exists. Seeds splits seeds
 * by iteration state when build histories are to be skipped for latest iterations.
 */
package wt.epm.navigator.relationship;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.build.BuildSource;
import wt.epm.EPMDocument;
import wt.epm.build.EPMBuildRule;
import wt.epm.modelitems.ModelItemContainedIn;
import wt.epm.navigator.AttributeAlias;
import wt.epm.navigator.BuildContext;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.CollectionSeedSource;
import wt.epm.navigator.ExecutionContext;
import wt.epm.navigator.ExtendedAlias;
import wt.epm.navigator.Filter;
import wt.epm.navigator.Filters;
import wt.epm.navigator.NavigatorUtils;
import wt.epm.navigator.Relationship;
import wt.epm.navigator.SeedSource;
import wt.epm.navigator.Selector;
import wt.epm.navigator.filter.AbstractExpression;
import wt.epm.navigator.query.AbstractRelationshipHandler;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.navigator.query.RelationshipHandler;
import wt.epm.navigator.query.ResultCollector;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.sandbox.SandboxHelper;
import wt.util.WTException;
import wt.vc.wip.Workable;

public class BuildLinks extends Relationship {
    /**
     * Matches links whose buildType has the 1 bit set; for example 1, 3 and 5 match, while 2 and 4
     * do not.
     */
    public static final Filter BUILDS_STRUCTURE = Filters.bitAND(ClassAlias.LINK, "buildType", 1);
    /**
     * Matches links whose buildType has the 2 bit set; for example 2, 3 and 6 match, while 1 and 4
     * do not.
     */
    public static final Filter BUILDS_ATTRIBUTES = Filters.bitAND(ClassAlias.LINK, "buildType", 2);
    /**
     * Requires the 2 bit and rejects the 1 bit, so a buildType of 2 or 6 matches and a buildType
     * of 3 does not.
     */
    public static final Filter BUILDS_ATTRIBUTES_ONLY = new Filter(BUILDS_ATTRIBUTES, Filter.Condition.AND, Filter.negate(BUILDS_STRUCTURE));
    /**
     * An exact equality test rather than a bit test, so only a buildType of exactly 4 passes and 5
     * or 6 are rejected.
     */
    public static final Filter REPRESENTATION_ONLY = new Filter(ClassAlias.LINK, "buildType", Filter.Condition.EQUAL, Integer.valueOf(4));

    public static ClassAlias MODEL_ITEM = createPrivateAlias("MODEL_ITEM", "MI");
    /**
     * Derived from MODEL_ITEM with the MASTER extension, so it refers to the master of the same
     * model item alias.
     */
    public static ClassAlias MODEL_ITEM_MASTER = new ExtendedAlias(MODEL_ITEM, ExtendedAlias.Extension.MASTER);

    private static final EPMLogger logger = EPMLogger.getLogger(BuildLinks.class);

    /**
     * Derives the other side from the seed class through BuildRules.getOtherSideClass.
     */
    public BuildLinks(Class<? extends Persistable> seedClass) {
        this(seedClass, BuildRules.getOtherSideClass(seedClass));
    }

    public BuildLinks(Class<? extends Persistable> seedClass, Class<? extends Persistable> otherSideClass) {
        super(seedClass, otherSideClass);
    }

    /**
     * Copies the three navigation options on top of the state that the superclass copy constructor
     * carries over. Any new option field has to be copied here too, or duplicate() silently resets
     * it to its default.
     */
    protected BuildLinks(BuildLinks other) {
        super(other);

        this.navigateViaModelItems = other.navigateViaModelItems;
        this.returnLatestPerVersion = other.returnLatestPerVersion;
        this.ignoreBuildHistoryForLatest = other.ignoreBuildHistoryForLatest;
    }

    @Override
    public BuildLinks duplicate() {
        return new BuildLinks(this);
    }

    /**
     * Read when constructHandler runs and passed to the Handler and to all three
     * sub-relationships, so changing it later has no effect on handlers that already exist.
     */
    private boolean navigateViaModelItems = false;

    public void setNavigateViaModelItems(boolean navigateViaModelItems) {
        this.navigateViaModelItems = navigateViaModelItems;
    }

    public boolean isNavigateViaModelItems() {
        return navigateViaModelItems;
    }

    /**
     * Defaults to true, which makes filterResults keep rows by version; false switches it to
     * filterByMaster.
     */
    private boolean returnLatestPerVersion = true;

    public void setReturnLatestPerVersion(boolean returnLatestPerVersion) {
        this.returnLatestPerVersion = returnLatestPerVersion;
    }

    public boolean isReturnLatestPerVersion() {
        return returnLatestPerVersion;
    }

    /**
     * Defaults to false, which sends every seed through all three sub-handlers; true makes the
     * Handler split seeds into latest and non-latest groups.
     */
    private boolean ignoreBuildHistoryForLatest = false;

    public void setIgnoreBuildHistoryForLatest(boolean ignoreBuildHistoryForLatest) {
        this.ignoreBuildHistoryForLatest = ignoreBuildHistoryForLatest;
    }

    public boolean isIgnoreBuildHistoryForLatest() {
        return ignoreBuildHistoryForLatest;
    }

    @Override
    public RelationshipHandler constructHandler(Selector selector) throws WTException {
        return new Handler(this, selector, navigateViaModelItems);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<Object[]> process(ExecutionContext context) throws WTException {
        return (List<Object[]>) super.process(context);
    }

    @Override
    protected String optionsToString() {
        StringBuilder stringBuilder = new StringBuilder();

        String relationshipOptions = super.optionsToString();

        if (!relationshipOptions.isEmpty()) {
            stringBuilder.append(relationshipOptions).append(", ");
        }

        stringBuilder.append("navigateViaModelItems=").append(navigateViaModelItems)
                .append(", returnLatestPerVersion=").append(returnLatestPerVersion)
                .append(", ignoreBuildHistoryForLatest=").append(ignoreBuildHistoryForLatest);

        return stringBuilder.toString();
    }

    /**
     * Builds its three sub-handlers once in the constructor and reuses them for every process
     * call; the ignoreBuildHistoryForLatest value is captured from the relationship at that same
     * moment.
     */
    public static class Handler extends AbstractRelationshipHandler {
        private RelationshipHandler buildRuleHandler;
        private RelationshipHandler buildHistoryHandler;
        private RelationshipHandler buildAssociatedObjectsHandler;

        /*
         * Flag that indicates to get latest iterations using only build rules and
         * retrieve non-latest iterations using build histories.
         */
        private boolean ignoreBuildHistoryForLatest;

        /**
         * Always navigates directly, not through model items.
         */
        public Handler(BuildLinks relationship, Selector selector) throws WTException {
            this(relationship, selector, false);
        }

        /**
         * Every sub-relationship gets the same seed and other-side classes, configuration and
         * relationship filters. Only histories and associated objects are also restricted by
         * NoBuildRuleExpression, which is added before the relationship filters.
         */
        public Handler(BuildLinks relationship, Selector selector, boolean navigateViaModelItems) throws WTException {
            super(relationship, selector);

            Class<? extends Persistable> seedClass = relationship.getSeedClass();
            Class<? extends Persistable> otherSideClass = relationship.getOtherSideClass();
            this.ignoreBuildHistoryForLatest = relationship.isIgnoreBuildHistoryForLatest();

            BuildRules buildRules = new BuildRules(seedClass, otherSideClass);
            buildRules.setNavigateViaModelItems(navigateViaModelItems);
            buildRules.setConfiguration(relationship.getConfiguration());
            buildRules.filterBy(relationship.getFilters());

            buildRuleHandler = buildRules.constructHandler(selector);

            BuildHistories buildHistories = new BuildHistories(seedClass, otherSideClass);
            buildHistories.setNavigateViaModelItems(navigateViaModelItems);
            buildHistories.setConfiguration(relationship.getConfiguration());
            // Keeps a history row when the seed is not the latest iteration, or when no build rule
            // on the seed's branch has the link's buildRuleID.
            buildHistories.filterBy(new Filter(new NoBuildRuleExpression(seedClass, otherSideClass)));
            buildHistories.filterBy(relationship.getFilters());

            buildHistoryHandler = buildHistories.constructHandler(selector);

            BuildAssociatedObjects buildAssociatedObjects = new BuildAssociatedObjects(seedClass, otherSideClass);
            buildAssociatedObjects.setNavigateViaModelItems(navigateViaModelItems);
            buildAssociatedObjects.setConfiguration(relationship.getConfiguration());
            buildAssociatedObjects.filterBy(new Filter(new NoBuildRuleExpression(seedClass, otherSideClass)));
            buildAssociatedObjects.filterBy(relationship.getFilters());

            buildAssociatedObjectsHandler = buildAssociatedObjects.constructHandler(selector);
        }

        @Override
        public <T extends ResultCollector> T process(SeedSource seedSource, T resultCollector) throws WTException {
            final List<Object[]> rawResults = new ArrayList<>();
            // Stores rows unchanged; this collector is only used inside this method.
            ResultCollector rawCollector = new ResultCollector() {
                public void addRow(Object[] row) throws WTException {
                    rawResults.add(row);
                }
            };

            // When set, latest seeds reach only the build-rule handler, and non-latest seeds reach
            // only the history and associated-object handlers.
            if (ignoreBuildHistoryForLatest) {
                // Non-Workable seeds land in both groups, so they are navigated by all three
                // handlers.
                Seeds seeds = new Seeds(seedSource.getSeeds());
                WTSet seedsAllowingBuildRules = seeds.getSeeds(SeedType.LATEST);
                WTSet seedsAllowingBuildHistories = seeds.getSeeds(SeedType.NON_LATEST);

                logger.trace("navigateBuildRuleOnly - seeds to get build rules: " + EPMLogHelper.toString(seedsAllowingBuildRules));
                logger.trace("navigateBuildRuleOnly - seeds to get history: " + EPMLogHelper.toString(seedsAllowingBuildHistories));

                // An empty group is skipped, so no sub-query runs for it.
                if (!seedsAllowingBuildRules.isEmpty()) {
                    rawCollector = buildRuleHandler.process(new CollectionSeedSource(seedsAllowingBuildRules), rawCollector);
                    logger.trace("navigateBuildRuleOnly - Build Rule Results: %1$s", rawResults);
                }

                // Both history-based handlers share the non-latest group; the order of their calls
                // decides the order of their rows in rawResults.
                if (!seedsAllowingBuildHistories.isEmpty()) {
                    rawCollector = buildHistoryHandler.process(new CollectionSeedSource(seedsAllowingBuildHistories), rawCollector);
                    rawCollector = buildAssociatedObjectsHandler.process(new CollectionSeedSource(seedsAllowingBuildHistories), rawCollector);
                }
            } else {
                // All three handlers see the full seed source. The NoBuildRuleExpression filter on
                // the latter two is what drops history rows that a build rule already matches for
                // latest seeds.
                rawCollector = buildRuleHandler.process(seedSource, rawCollector);
                rawCollector = buildHistoryHandler.process(seedSource, rawCollector);
                rawCollector = buildAssociatedObjectsHandler.process(seedSource, rawCollector);
            }

            logger.trace("Results before filtering: %1$s", rawResults);

            Class<? extends Persistable> otherSideClass = getRelationship().getOtherSideClass();
            Selector selector = getSelector();
            List<Object[]> results = rawResults;

            // Without an OTHERSIDE column, or for other-side classes other than EPM documents and
            // parts, the raw rows pass through unfiltered.
            if (selector.isSelected(ClassAlias.OTHERSIDE) &&
                (BuildRules.isEPMDocument(otherSideClass) || BuildRules.isWTPart(otherSideClass))) {
                boolean returnLatestPerVersion = ((BuildLinks)getRelationship()).isReturnLatestPerVersion();
                // The selector's index for OTHERSIDE tells the filter which column of each row
                // holds the other-side object.
                results = filterResults(rawResults, selector.getIndexOf(ClassAlias.OTHERSIDE), returnLatestPerVersion);
            }

            // The caller's collector gets rows only here, after all sub-handlers have finished.
            for (Object[] row : results) {
                resultCollector.addRow(row);
            }

            return resultCollector;
        }
    }

    /**
     * Picks the reduction by flag: true calls NavigatorUtils.filterByVersion on the given column,
     * and false calls filterByMaster.
     */
    private static List<Object[]> filterResults(List<Object[]> results, int alias, boolean returnLatestPerVersion) throws WTException {
        return returnLatestPerVersion ? NavigatorUtils.filterByVersion(results, alias)
                                      : NavigatorUtils.filterByMaster(results, alias);
    }

    /**
     * A query condition, built as query text, that rejects build-history style rows that a build
     * rule already matches. It supports only NavigatorQuery building and cannot be negated.
     */
    protected static class NoBuildRuleExpression extends AbstractExpression {

        private static final String LATEST = "iterationInfo.latest";
        private static final String BRANCH_ID = "iterationInfo.branchId";

        /**
         * Not final, because build(NavigatorQuery) replaces both values with the classes the query
         * actually uses.
         */
        private Class<? extends Persistable> seedClass;
        private Class<? extends Persistable> otherSideClass;

        public NoBuildRuleExpression(Class<? extends Persistable> seedClass, Class<? extends Persistable> otherSideClass) {
            this.seedClass = seedClass;
            this.otherSideClass = otherSideClass;
        }

        @Override
        public void build(BuildContext context, StringBuilder builder) throws WTException {
            throw new UnsupportedOperationException("Build for context is not supported for NoBuildRuleExpression class");
        }

        @Override
        public void build(NavigatorQuery query, StringBuilder builder) throws WTException {
            this.seedClass = query.getFromClass(ClassAlias.SEED).getObjectClass();
            this.otherSideClass = query.getFromClass(ClassAlias.OTHERSIDE).getObjectClass();

            // For a model-item seed the condition holds when no build rule has all of these: its
            // role A branch is a latest EPM document that contains the seed, its model item master
            // equals the seed's master, and its uniqueID equals the link's buildRuleID.
            if (BuildRules.isModelItem(this.seedClass)) {
                AttributeAlias seedObjectId = new AttributeAlias(ClassAlias.SEED, "thePersistInfo.theObjectIdentifier.id");
                AttributeAlias seedMasterId = new AttributeAlias(ClassAlias.SEED, "masterReference.key.id");
                AttributeAlias linkBuildRuleId = new AttributeAlias(ClassAlias.LINK, "buildRuleID");

                builder
                    .append(" NOT EXISTS ")
                    .append("( SELECT 1")
                    .append(" FROM ")
                    .append(EPMBuildRule.class.getName())
                    .append(" br, ")
                    .append(EPMDocument.class.getName())
                    .append(" mi_doc, ")
                    .append(ModelItemContainedIn.class.getName())
                    .append(" ci")
                    .append(" WHERE")
                    .append(" br.")
                    .append("roleAObjectRef.key.branchId")
                    .append(" = mi_doc.")
                    .append("iterationInfo.branchId")
                    .append(" AND")
                    .append(" ci.")
                    .append("roleAObjectRef.key.id")
                    .append(" = mi_doc.")
                    .append("thePersistInfo.theObjectIdentifier.id")
                    .append(" AND")
                    .append(" ci.")
                    .append("roleBObjectRef.key.id")
                    .append(" = ")
                    .append(seedObjectId.build(query))
                    .append(" AND")
                    .append(" mi_doc.")
                    .append(LATEST)
                    .append(" = true")
                    .append(" AND")
                    .append(" br.")
                    .append("modelItemMasterReference.key.id")
                    .append(" = ")
                    .append(seedMasterId.build(query))
                    .append(" AND")
                    .append(" br.")
                    .append("uniqueID")
                    .append(" = ")
                    .append(linkBuildRuleId.build(query))
                    .append(")");
            } else {
                // Emits "(SEED.latest = false OR (SEED.latest = true AND NOT EXISTS (...)))". A
                // non-latest seed always passes; a latest seed passes only when the subquery finds
                // no rule.
                AttributeAlias seedLatest = new AttributeAlias(ClassAlias.SEED, LATEST);
                builder
                    .append("(")
                    .append(seedLatest.build(query))
                    .append(" = false");

                builder
                    .append(" OR (")
                    .append(seedLatest.build(query))
                    .append(" = true")
                    .append(" AND");

                // Refers to the seed's own branch, which the subquery compares with the rule's
                // role A or role B branch chosen below.
                AttributeAlias seedBranchId = new AttributeAlias(ClassAlias.SEED, BRANCH_ID);
                // The seed's branch is compared with role B of the rule when the seed is a part
                // and with role A otherwise.
                String branchId = BuildRules.isWTPart(this.seedClass) ?
                        "roleBObjectRef.key.branchId" :
                        "roleAObjectRef.key.branchId";

                // The link's buildRuleID must equal the rule's uniqueID for the rule to exclude
                // the row.
                AttributeAlias linkBuildRuleId = new AttributeAlias(ClassAlias.LINK, "buildRuleID");
                AttributeAlias otherSideMasterId = new AttributeAlias(ClassAlias.OTHERSIDE, "masterReference.key.id");

                // When the other side is not a model item, the rule's model item master id is
                // compared with the literal 0 instead of an other-side master.
                builder
                    .append(" NOT EXISTS ")
                    .append("( SELECT 1")
                    .append(" FROM ")
                    .append(EPMBuildRule.class.getName())
                    .append(" br")
                    .append(" WHERE")
                    .append(" br.")
                    .append(branchId)
                    .append(" = ")
                    .append(seedBranchId.build(query))
                    .append(" AND")
                    .append(" br.")
                    .append("uniqueID")
                    .append(" = ")
                    .append(linkBuildRuleId.build(query))
                    .append(" AND")
                    .append(" br.")
                    .append("modelItemMasterReference.key.id")
                    .append(" = ")
                    .append(BuildRules.isModelItem(this.otherSideClass) ? otherSideMasterId.build(query) : "0")
                    .append(")");

                // Closes the inner OR group and then the outer parenthesis opened before
                // SEED.latest.
                builder.append("))");
            }
        }

        @Override
        public void negate() {
            throw new UnsupportedOperationException("Negate is not supported for NoBuildRuleExpression class");
        }

        @Override
        public void resolveAttributes(NavigatorQuery query) throws WTException {
            ClassAlias partAlias = BuildRules.isWTPart(this.seedClass) ? ClassAlias.SEED : ClassAlias.OTHERSIDE;
            query.resolveAttribute(new AttributeAlias(partAlias, BRANCH_ID));

            // A BuildSource on either side needs both the EPM document and the model item attributes
            boolean sourceInvolved = this.seedClass.equals(BuildSource.class) || this.otherSideClass.equals(BuildSource.class);
            // A BuildSource on either side counts as both EPM-document and model-item involvement.
            boolean epmInvolved = sourceInvolved || BuildRules.isEPMDocument(this.seedClass) || BuildRules.isEPMDocument(this.otherSideClass);
            boolean modelItemInvolved = sourceInvolved || BuildRules.isModelItem(this.seedClass) || BuildRules.isModelItem(this.otherSideClass);

            // Matches build, which refers to SEED.latest only for seeds that are not model items.
            if (!BuildRules.isModelItem(this.seedClass)) {
                query.resolveAttribute(new AttributeAlias(ClassAlias.SEED, LATEST));
            }

            if (epmInvolved) {
                // Resolves on the seed alias if the seed is an EPM document, otherwise on the
                // other side, even when that side is a BuildSource.
                ClassAlias epmAlias = BuildRules.isEPMDocument(this.seedClass) ? ClassAlias.SEED : ClassAlias.OTHERSIDE;
                query.resolveAttribute(new AttributeAlias(epmAlias, BRANCH_ID));
            }

            if (modelItemInvolved) {
                // Resolves both the object identifier and the master id on whichever side holds
                // the model item; build compares against both of them.
                ClassAlias modelItemAlias = BuildRules.isModelItem(this.seedClass) ? ClassAlias.SEED : ClassAlias.OTHERSIDE;
                query.resolveAttribute(new AttributeAlias(modelItemAlias, "thePersistInfo.theObjectIdentifier"));
                query.resolveAttribute(new AttributeAlias(modelItemAlias, "masterReference.key.id"));
            }
        }

        @Override
        public Set<AttributeAlias> getAttributeAliases() {
            return new HashSet<AttributeAlias>();
        }

        @Override
        public NoBuildRuleExpression duplicate() {
            return new NoBuildRuleExpression(this.seedClass, this.otherSideClass);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();

            if (BuildRules.isModelItem(this.seedClass)) {
                String seedClassAlias = ClassAlias.SEED.toString();
                String seedPartId = new StringBuilder().append(seedClassAlias).append(".")
                        .append("thePersistInfo.theObjectIdentifier.id").toString();
                String seedPartMasterId = new StringBuilder().append(seedClassAlias).append(".")
                        .append("masterReference").append(".").append("key.id").toString();
                String linkBuildRuleId = new StringBuilder().append(ClassAlias.LINK.toString()).append(".")
                        .append("buildRuleID").toString();
                String wsPartBranchId = new StringBuilder().append(ClassAlias.OTHERSIDE.toString()).append(".")
                        .append(BRANCH_ID).toString();

                builder
                    .append(" NOT EXISTS ")
                    .append("( SELECT 1")
                    .append(" FROM ")
                    .append(EPMBuildRule.class.getName())
                    .append(" br, ")
                    .append(EPMDocument.class.getName())
                    .append(" mi_doc, ")
                    .append(ModelItemContainedIn.class.getName())
                    .append(" ci")
                    .append(" WHERE")
                    .append(" br.")
                    .append("roleAObjectRef.key.branchId")
                    .append(" = mi_doc.")
                    .append("iterationInfo.branchId")
                    .append(" AND")
                    .append(" br.")
                    .append("roleBObjectRef.key.branchId")
                    .append(" = ")
                    .append(wsPartBranchId)
                    .append(" AND")
                    .append(" ci.")
                    .append("roleAObjectRef.key.id")
                    .append(" = mi_doc.")
                    .append("thePersistInfo.theObjectIdentifier.id")
                    .append(" AND")
                    .append(" ci.")
                    .append("roleBObjectRef.key.id")
                    .append(" = ")
                    .append(seedPartId)
                    .append(" AND")
                    .append(" mi_doc.")
                    .append(LATEST)
                    .append(" = ")
                    .append("1")
                    .append(" AND")
                    .append(" br.")
                    .append("modelItemMasterReference.key.id")
                    .append(" = ")
                    .append(seedPartMasterId)
                    .append(" AND")
                    .append(" br.")
                    .append("uniqueID")
                    .append(" = ")
                    .append(linkBuildRuleId)
                    .append(")");

            } else {
                // Same shape as build: "(SEED.latest = false OR (SEED.latest = true AND NOT EXISTS
                // (...)))", with alias names as column prefixes.
                String seedClassName = ClassAlias.SEED.toString();

                builder
                    .append("(")
                    .append(seedClassName)
                    .append('.')
                    .append(LATEST)
                    .append(" = false");

                builder
                    .append(" OR (")
                    .append(seedClassName)
                    .append('.')
                    .append(LATEST)
                    .append(" = true")
                    .append(" AND");

                /*
                 *  If the seed class is WTPart then branchId should be taken from "roleBObjectRef.key.branchId"
                 *  else, it should be taken from "roleAObjectRef.key.branchId".
                 */
                String branchId = BuildRules.isWTPart(this.seedClass) ?
                        "roleBObjectRef.key.branchId" :
                        "roleAObjectRef.key.branchId";

                // Written as "LINK.buildRuleID", using the alias's toString as the prefix.
                String linkBuildRuleId = new StringBuilder().append(ClassAlias.LINK.toString()).append(".")
                    .append("buildRuleID").toString();
                String otherSideMasterId = new StringBuilder().append(ClassAlias.OTHERSIDE.toString()).append(".")
                    .append("masterReference").append(".").append("key.id").toString();

                builder
                    .append(" NOT EXISTS ")
                    .append("( SELECT 1")
                    .append(" FROM ")
                    .append(EPMBuildRule.class.getName())
                    .append(" br")
                    .append(" WHERE")
                    .append(" br.")
                    .append(branchId)
                    .append(" = ")
                    .append(seedClassName)
                    .append('.')
                    .append("iterationInfo.branchId")
                    .append(" AND")
                    .append(" br.")
                    .append("uniqueID")
                    .append(" = ")
                    .append(linkBuildRuleId)
                    .append(" AND")
                    .append(" br.")
                    .append("modelItemMasterReference.key.id")
                    .append(" = ")
                    .append(BuildRules.isModelItem(this.otherSideClass) ? otherSideMasterId : "0")
                    .append(")");

                // Balances the "(" before SEED and the " OR (" opened above.
                builder.append("))");
            }

            return builder.toString();
        }

    }

    /**
     * LATEST holds seeds for build-rule navigation, and NON_LATEST holds seeds for build-history
     * and associated-object navigation.
     */
    private enum SeedType { LATEST, NON_LATEST }

    /**
     * Splits one seed collection into one set per SeedType; a seed may appear in both sets.
     */
    private static class Seeds  {
        private Map<SeedType, WTSet> typeToSeeds = new EnumMap<>(SeedType.class);

        /**
         * Both sets are created before any seed is read, so getSeeds never finds a missing key. A
         * latest iteration that the sandbox reports as terminal or abandoned goes to NON_LATEST,
         * like any non-latest iteration.
         */
        public Seeds(WTCollection seeds) throws WTException {
            for (SeedType type : SeedType.values()) {
                typeToSeeds.put(type, new WTHashSet());
            }

            Iterator<?> iterator = seeds.persistableIterator();

            while (iterator.hasNext()) {
                Object seed = iterator.next();

                // Objects that have no iterations cannot be classed by iteration state, so they
                // are added to both sets.
                if (!(seed instanceof Workable)) {
                    typeToSeeds.get(SeedType.LATEST).add(seed);
                    typeToSeeds.get(SeedType.NON_LATEST).add(seed);
                } else {
                    Workable workable = (Workable) seed;

                    if (workable.isLatestIteration() &&
                        !SandboxHelper.isObjectTerminal(workable) &&
                        !SandboxHelper.isObjectAbandoned(workable)) {
                            typeToSeeds.get(SeedType.LATEST).add(workable);
                    } else {
                        typeToSeeds.get(SeedType.NON_LATEST).add(workable);
                    }
                }
            }
        }

        /**
         * Returns a new union of the requested sets, so callers may change the result freely. A
         * call with no types returns an empty set, and repeated types add nothing more.
         */
        public WTSet getSeeds(SeedType... types) {
            WTSet result = new WTHashSet();

            for (SeedType type : types) {
                result.addAll(typeToSeeds.get(type));
            }

            return result;
        }

        /**
         * Lists the sets in enum order, for example " LATEST: ... NON_LATEST: ...".
         */
        public String toString() {
            StringBuilder builder = new StringBuilder();

            for (SeedType type : SeedType.values()) {
                builder
                    .append(' ')
                    .append(type)
                    .append(": ")
                    .append(EPMLogHelper.toString(typeToSeeds.get(type)));
            }

            return builder.toString();
        }

    }

}
