/*
 * Navigates between EPM documents and their derived image documents by merging two
 * sub-relationships, one over derived representation rules and one over derived representation
 * history, behind a single handler. The handler builds both sub-handlers once from this
 * relationship's direction, configuration and filters, then for each seed runs the rule handler
 * and then the history handler into one shared row list. History rows carry an extra condition
 * that keeps every older seed iteration but keeps the latest seed iteration only when no derived
 * representation rule exists for the seed's branch with the link's build rule id. When OTHERSIDE
 * is selected, the merged rows are narrowed by their other-side object according to the
 * returnLatestOnly flag.
 */
package wt.epm.navigator.relationship;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.build.EPMDerivedRepRule;
import wt.epm.navigator.AttributeAlias;
import wt.epm.navigator.BuildContext;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.ExecutionContext;
import wt.epm.navigator.Filter;
import wt.epm.navigator.Relationship;
import wt.epm.navigator.SeedSource;
import wt.epm.navigator.Selector;
import wt.epm.navigator.filter.AbstractExpression;
import wt.epm.navigator.query.AbstractRelationshipHandler;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.navigator.query.RelationshipHandler;
import wt.epm.navigator.query.ResultCollector;
import wt.epm.util.EPMFilters;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.log.EPMLogHelper;
import wt.fc.Persistable;
import wt.util.WTException;

/**
 * Navigation between source {@link EPMDocument}s and their derived image
 * representations, combining derived representation rules and derived
 * representation history.
 */
public class DerivedRepLink extends Relationship {

    /**
     * Direction of the navigation between source and image documents.
     */
    public static enum Direction {
        SOURCE_TO_IMAGE, IMAGE_TO_SOURCE
    }   
    
    /**
     * Picks which Direction constant each sub-relationship receives; both constructors overwrite
     * this default.
     */
    private Direction direction = Direction.SOURCE_TO_IMAGE;
    /**
     * Matters only when OTHERSIDE is selected: true keeps rows whose other side passes
     * EPMFilters.LATEST, false keeps rows chosen by selectLatestIterationPerVersion.
     */
    private boolean returnLatestOnly = true;
    
    public DerivedRepLink(Direction direction) {
        super(EPMDocument.class, EPMDocument.class);
        this.direction = direction;
    }

    /**
     * The copy keeps the direction and the latest flag, so a duplicate navigates the same way with
     * the same result narrowing.
     */
    protected DerivedRepLink(DerivedRepLink relationship) {
        super(relationship);
        direction = relationship.getDirection();
        returnLatestOnly = relationship.returnLatestOnly;
    }
    
    /**
     * Method for duplicating this instance of {@link DerivedRepLink} relationship.
     * @see Relationship
     */
    public DerivedRepLink duplicate() {
        return new DerivedRepLink(this);
    }

    public Direction getDirection() {
        return direction;
    }

    public void setReturnLatestOnly(boolean returnLatestOnly) {
        this.returnLatestOnly = returnLatestOnly;
    }

    public boolean getReturnLatestOnly() {
        return returnLatestOnly;
    }
    
    /**
     * A new Handler is built for each selector, and the sub-relationships and their handlers are
     * built inside that constructor.
     */
    @Override
    public RelationshipHandler constructHandler(Selector selector) throws WTException {
        return new Handler(this, selector);
    }
    
    protected List<? extends Object[]> process(ExecutionContext context) throws WTException {
        return super.process(context);
    }
    
    @Override
    protected String optionsToString() {
        StringBuilder result = new StringBuilder();
        
        String options = super.optionsToString();
        if (!options.isEmpty()) {
            result.append(options).append(", ");            
        }
        
        // The direction is printed by its enum name, for example direction=SOURCE_TO_IMAGE, before
        // the latest flag.
        result.append("direction=").append(EPMLogHelper.toString(getDirection().name()));
        result.append(", returnLatestOnly=").append(returnLatestOnly);

        return result.toString();        
    }
    
    public static class Handler extends AbstractRelationshipHandler {

        /**
         * Both sub-handlers are created once per Handler and reused for every seed passed to
         * process.
         */
        private RelationshipHandler derivedRepRuleHandler;
        private RelationshipHandler derivedRepHistoryHandler;
        
        public Handler(DerivedRepLink relationship, Selector selector) throws WTException {
            super(relationship, selector);

            // One boolean maps the outer direction onto each sub-relationship's own Direction
            // enum, so the rule and history queries always walk the same way.
            final boolean isSourceToImage = relationship.getDirection().equals(Direction.SOURCE_TO_IMAGE);
            final DerivedRepRule.Direction derivedRuleDirection = isSourceToImage ? 
                    DerivedRepRule.Direction.SOURCE_TO_IMAGE : DerivedRepRule.Direction.IMAGE_TO_SOURCE;             
            final DerivedRepHistory.Direction derivedHistoryDirection = isSourceToImage ? 
                    DerivedRepHistory.Direction.SOURCE_TO_IMAGE : DerivedRepHistory.Direction.IMAGE_TO_SOURCE;             
            
            DerivedRepRule derivedRepRule = new DerivedRepRule(derivedRuleDirection);
            derivedRepRule.setConfiguration(relationship.getConfiguration());
            // The rule relationship receives only the caller's filters, while the history
            // relationship below also receives NoDerivedRepRuleExpression ahead of them.
            derivedRepRule.filterBy(relationship.getFilters());
            derivedRepRuleHandler = derivedRepRule.constructHandler(selector);

            DerivedRepHistory derivedRepHistory = new DerivedRepHistory(derivedHistoryDirection);
            derivedRepHistory.setConfiguration(relationship.getConfiguration());
            // This condition is added only on the history side, so latest seed iterations reached
            // through history are dropped when a matching derived representation rule exists.
            derivedRepHistory.filterBy(new Filter(new NoDerivedRepRuleExpression(isSourceToImage)));
            derivedRepHistory.filterBy(relationship.getFilters());
            derivedRepHistoryHandler = derivedRepHistory.constructHandler(selector);
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T extends ResultCollector> T process(SeedSource seed, final T collector)
                throws WTException {                      
            // The anonymous collector appends into this list, so rows from both sub-handlers end
            // up in one list, rule rows first.
            final List<Object[]> result = new ArrayList<Object[]>();
            ResultCollector temp = new ResultCollector() {
                public void addRow(Object[] values) throws WTException {
                    result.add(values);
                }                
            };
            
            // The returned collector is reassigned to temp so the history handler keeps adding to
            // the same list.
            temp = derivedRepRuleHandler.process(seed, temp);
            // Rows from the history handler are collected into the same result list
            temp = derivedRepHistoryHandler.process(seed, temp);
            
            List<Object[]> filtered = result;
            final Selector selector = getSelector();
            final boolean isOtherSideSelected = selector.isSelected(ClassAlias.OTHERSIDE);
            // Narrowing needs the OTHERSIDE column index from the selector, so without that alias
            // the merged rows pass through unchanged.
            if (isOtherSideSelected) {
                filtered = DerivedRepLink.filterResults(result, selector, ((DerivedRepLink)getRelationship()).getReturnLatestOnly());                
            }
            
            for (Object[] item : filtered) {
                collector.addRow(item);
            }
            
            return collector;
        }    
        
    }
    
    
    /**
     * Pulls the OTHERSIDE object from each row, computes the set of objects that pass, and keeps
     * each input row whose object is in that set, in input order. If two rows point at two
     * iterations of one version and only one iteration is in the passing set, only that row is
     * kept; several rows sharing a passing object are all kept.
     */
    private static List<Object[]> filterResults(List<? extends Object[]> input, Selector selector, boolean latestOnly) throws WTException {
        List<Object[]> result = new ArrayList<Object[]>();
        final int versionObjectIndex = selector.getIndexOf(ClassAlias.OTHERSIDE);
        Collection<?> passIteration = null;
        
        if (latestOnly) {
            passIteration = EPMFilters.LATEST.filter(EPMHelper.extractObjects(input, versionObjectIndex));
        }
        else {
            passIteration = EPMQueryHelper.selectLatestIterationPerVersion(EPMHelper.extractObjects(input, versionObjectIndex));
        }
        
        for (Object[] obj : input) {
            // Membership is checked on the extracted objects, so rows survive only if their
            // other-side object compares equal to one in the passing collection.
            if (passIteration.contains(obj[versionObjectIndex])) {
                result.add(obj);
            }
        }
        
        return result;
    }   

    
    /**
     * Custom filter expression that writes a NOT EXISTS subquery against EPMDerivedRepRule into
     * the navigator query text.
     */
    protected static class NoDerivedRepRuleExpression extends AbstractExpression {

        @Override
        public void build(BuildContext context, StringBuilder result) throws WTException {
            // Only the NavigatorQuery form of build is implemented; building against a
            // BuildContext always throws.
            throw new UnsupportedOperationException("Build for context is not supported for NoBuildRuleExpression class");
        }
        
        private static final String LATEST = "iterationInfo.latest";
        private static final String BRANCH_ID = "iterationInfo.branchId";
        
        private Class<? extends Persistable> seedClass = EPMDocument.class;
        private Class<? extends Persistable> otherSideClass = EPMDocument.class;
        
        boolean isSourceToImageDirection = true;

        public NoDerivedRepRuleExpression(boolean isSourceToImageDirection) {
            super();
            this.isSourceToImageDirection = isSourceToImageDirection;
        }

        @Override
        public void build(NavigatorQuery query, StringBuilder result) throws WTException {
            // These fields are replaced on every build by the classes the query binds to SEED and
            // OTHERSIDE.
            seedClass = query.getFromClass(ClassAlias.SEED).getObjectClass();
            otherSideClass = query.getFromClass(ClassAlias.OTHERSIDE).getObjectClass();

            AttributeAlias seedLatest = new AttributeAlias(ClassAlias.SEED, LATEST);

            // The text produced has the form (SEED.latest = false OR (SEED.latest = true AND NOT
            // EXISTS (SELECT 1 FROM rule br WHERE br.branch = SEED.branchId AND br.uniqueID =
            // LINK.buildRuleID))).
            result.append("(").append(seedLatest.build(query)).append(" = false"); //all older iterations allowed
            result.append(" OR (").append(seedLatest.build(query)).append(" = true");//latest iteration only without a derived rep rule
            result.append(" AND");
            AttributeAlias seedBranchId = new AttributeAlias(ClassAlias.SEED, BRANCH_ID);            
            // Build sub select rule to check that exists no DerivedRepRule for subset of build history

            String branchIdPath = "roleAObjectRef.key.branchId";
            // When navigating from image to source, the seed's branch is matched against the
            // rule's role B instead of role A.
            if (!isSourceToImageDirection) {
                branchIdPath = "roleBObjectRef.key.branchId";                    
            }
            
            // The link's buildRuleID ties the subquery to the specific rule recorded on the
            // history link being filtered.
            AttributeAlias buildRuleID = new AttributeAlias(ClassAlias.LINK, "buildRuleID");

            result.append(" NOT EXISTS ").append("( SELECT 1")
                   .append(" FROM ").append(EPMDerivedRepRule.class.getName()).append(" ").append("br")
                   .append(" WHERE").append(" ").append("br.").append(branchIdPath)
                   .append(" = ").append(seedBranchId.build(query))
                   .append(" AND").append(" ").append("br.").append("uniqueID").append(" = ")
                   .append(buildRuleID.build(query)).append(")");

            // Closes the inner AND group and the outer OR group opened above.
            result.append("))");
        }

        @Override
        public void negate() {
          // Negation always throws, so this expression cannot be placed under a NOT.
          throw new UnsupportedOperationException("Negate is not supported for NoDerivedRepRuleExpression class");
        }

        @Override
        public void resolveAttributes(NavigatorQuery query) throws WTException {
            // The seed's latest flag and branch id are always resolved because the generated
            // condition references them.
            query.resolveAttribute(new AttributeAlias(ClassAlias.SEED, LATEST));
            query.resolveAttribute(new AttributeAlias(ClassAlias.SEED, BRANCH_ID));
        }

        @Override
        public Set<AttributeAlias> getAttributeAliases() {
            // Returns an empty set; the seed attributes are requested through resolveAttributes
            // instead.
            return new HashSet<AttributeAlias>();
        }

        @Override
        public NoDerivedRepRuleExpression duplicate() {
            // Only the direction is copied; the seed and other-side classes return to EPMDocument
            // until the copy's next build.
            return new NoDerivedRepRuleExpression(isSourceToImageDirection);
        }
        
        /**
         * Produces the same condition as build but with alias names in place of resolved query
         * columns, for use in option and filter listings.
         */
        public String toString() {
            StringBuilder result = new StringBuilder();

            String seedClass = ClassAlias.SEED.toString();

            result.append("(").append(seedClass).append('.').append(LATEST).append(" = false"); //all older iterations allowed
            result.append(" OR (").append(seedClass).append('.').append(LATEST).append(" = true");//latest iteration only without a derived rep rule
            result.append(" AND");
            
            String branchIdPath = "roleAObjectRef.key.branchId";
            if (!isSourceToImageDirection) {
                branchIdPath = "roleBObjectRef.key.branchId";                    
            }            

            String buildRuleId = ClassAlias.LINK.toString() + "." + "buildRuleID";

            result.append(" NOT EXISTS ").append("( SELECT 1")
                   .append(" FROM ").append(EPMDerivedRepRule.class.getName()).append(" ").append("br")
                   .append(" WHERE").append(" ").append("br.").append(branchIdPath)
                   .append(" = ").append(seedClass).append('.').append(BRANCH_ID)
                   .append(" AND").append(" ").append("br.").append("uniqueID").append(" = ")
                   .append(buildRuleId).append(")");

            result.append("))");
            
            return result.toString();
        }    
         
    }   
}
