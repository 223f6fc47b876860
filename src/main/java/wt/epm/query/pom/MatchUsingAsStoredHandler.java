/*
 * Applies an as-stored matching rule. For each seed row, it keeps iterated ("other side") objects
 * listed in the as-stored configuration of some seed iteration with the same master and version
 * and an iteration no later than the seed's, and among those only the highest iteration. process
 * resolves both aliases to from-clause indexes. appendSearchCriteria then clones the caller's
 * query and joins it to a grouped subselect from latestWithAsStored, which links the other side
 * through EPMAsStoredMember via appendMemberOfAsStored. After execution, filterResults keeps the
 * latest iteration per master within each seed and drops the extra seed id column.
 */
package wt.epm.query.pom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.epm.query.QueryException;
import wt.epm.query.QueryProcessor;
import wt.epm.query.pom.impl.POMProcessor;
import wt.epm.util.EPMQueryHelper;
import wt.epm.workspaces.EPMAsStoredMember;
import wt.fc.QueryKey;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.query.TableColumn;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Versioned;

public class MatchUsingAsStoredHandler implements WTConfigurationRuleHandler {

	private static final String ITERATION_ID = "iterationInfo.identifier.iterationId";
    private static final String MASTER_ID = "masterReference.key.id";
    private static final String VERSION_ID = "versionInfo.identifier.versionId";
    private static final String ONEOFF_VERSION_ID = "oneOffVersionInfo.identifier.oneOffVersionId";
    private static final String AS_STORED_CONFIG_ID = "asStoredConfigReference.key.id";

    private static final String OTHER_SIDE_LATEST_ITERATION_ALIAS = "other_side_latest_iteration";
    private static final String OTHER_SIDE_ONEOFF_VERSION_ALIAS = "other_side_oneoff_version";
    private static final String OTHER_SIDE_VERSION_ALIAS = "other_side_version";
    private static final String OTHER_SIDE_MASTER_ALIAS = "other_side_master";
    private static final String SEED_ALIAS = "seed";

    @Override
    public List<? extends Object> process(RuleHandlerContext handlerContext)
              throws WTException
    {
        try{
              List<String> params = handlerContext.getParameters();

              POMProcessor processor = handlerContext.getProcessor();
              checkParameters(params, processor);

              // The first rule parameter must name the seed's from-clause alias, while the other
              // side is the handler's iterated alias; an empty parameter list makes get(0) throw.
              String seedAlias = params.get(0);

              QueryInfo queryInfo = new QueryInfo(seedAlias, handlerContext.getIteratedAlias(), handlerContext);

              // Rows of this query are arrays whose final column is the seed id appended in
              // appendSearchCriteria, and filterResults depends on that position.
              QuerySpec pLatestSpec = appendSearchCriteria(handlerContext.getQuerySpec(), queryInfo);

              List<? extends Object> pLatestResults = processor.execute(pLatestSpec);

              return filterResults(pLatestResults, handlerContext.getIteratedSelectIndex());

        }catch(WTPropertyVetoException e){
              throw new WTException(e);
        }
    }

    /**
     * Works on a clone so the caller's QuerySpec is left untouched, and builds the subselect from
     * the original qs rather than from out, so the subselect does not contain its own join.
     */
    private QuerySpec appendSearchCriteria(QuerySpec qs, QueryInfo queryInfo) throws WTException, WTPropertyVetoException{

        QuerySpec out = (QuerySpec)qs.clone();
        out.setAdvancedQueryEnabled(true);

        QuerySpec asStoredSpec = latestWithAsStored( qs,  queryInfo);

        SubSelectExpression subSelectExp = new SubSelectExpression(asStoredSpec);

        // The alias assigned to the subselect is read back so its aliased columns can be
        // referenced as TableColumns in the conditions below.
        int subSelectIdx = out.appendFrom(subSelectExp);
        String subselectAlias = out.getFromClause().getAliasAt(subSelectIdx);

        Class classType = out.getClassAt(queryInfo.seedIndex);

        // Selecting the seed id adds one column after the caller's selections; filterResults
        // groups rows by it and trimArray strips it again.
        out.appendSelect(new ClassAttribute(classType, "thePersistInfo.theObjectIdentifier.id"), new int[]{queryInfo.seedIndex}, false);

        // Only this first appended condition may need a leading AND, because the caller's query
        // may have no WHERE terms; each later AND follows a condition appended just before it.
        if(out.getConditionCount() > 0)
        	out.appendAnd();
        out.appendWhere(new SearchCondition(
        		new ClassAttribute(classType, "thePersistInfo.theObjectIdentifier.id"),
        		"=",
        		new TableColumn(subselectAlias, SEED_ALIAS)),
        		new int[]{queryInfo.seedIndex, subSelectIdx});

        classType = out.getClassAt(queryInfo.otherSideIndex);
        out.appendAnd();
        out.appendWhere(new SearchCondition(
        		new ClassAttribute(classType, MASTER_ID),
        		"=",
        		new TableColumn(subselectAlias, OTHER_SIDE_MASTER_ALIAS)),
    		    new int[]{queryInfo.otherSideIndex, subSelectIdx});

        out.appendAnd();
        out.appendWhere(new SearchCondition(
            	new ClassAttribute(classType, VERSION_ID),
            	"=",
            	new TableColumn(subselectAlias, OTHER_SIDE_VERSION_ALIAS)),
    			new int[]{queryInfo.otherSideIndex, subSelectIdx});

            // One-off versions match when both are null or when they are equal, because a plain =
            // is never true for two SQL nulls.
            out.appendAnd();
            out.appendOpenParen();
                out.appendOpenParen();
                    out.appendWhere(new SearchCondition(
                		new ClassAttribute(classType, ONEOFF_VERSION_ID),
                		"IS NULL"),
        			new int[]{queryInfo.otherSideIndex});
    			out.appendAnd();
    			out.appendWhere(new SearchCondition(
        		    new TableColumn(subselectAlias, OTHER_SIDE_ONEOFF_VERSION_ALIAS),
                    "IS NULL"),
                new int[]{subSelectIdx});
                out.appendCloseParen();
    		out.appendOr();
        		out.appendOpenParen();
		    	out.appendWhere(new SearchCondition(
		    		new ClassAttribute(classType, ONEOFF_VERSION_ID),
		    		"=",
		    		new TableColumn(subselectAlias, OTHER_SIDE_ONEOFF_VERSION_ALIAS)),
		    	new int[]{queryInfo.otherSideIndex, subSelectIdx});
        	out.appendCloseParen();
        out.appendCloseParen();

        	out.appendAnd();

		    // Keeps only the other-side iteration whose padded id equals the maximum the subselect
		    // found for this seed, master, version and one-off group; both sides use the same LPAD
		    // form so the strings compare alike.
		    out.appendWhere(new SearchCondition(
		    		SQLFunction.newSQLFunction("LPAD", new ClassAttribute(classType, ITERATION_ID), new ConstantExpression(60)),
		    		"=",
		    		new TableColumn(subselectAlias, OTHER_SIDE_LATEST_ITERATION_ALIAS)),
		       new int[]{queryInfo.otherSideIndex, subSelectIdx});

        return out;
    }

    /**
     * Returns an empty input unchanged. Otherwise rows are grouped by their last column (the seed
     * id), the latest iteration per master of the object at seedIdx is found in each group, and a
     * row survives only if its object is that latest one. For example, if seed 7 yields rows
     * holding iterations 1 and 3 of one master, only the iteration-3 row is kept; surviving rows
     * lose their last column.
     */
    protected static List<? extends Object> filterResults(List<? extends Object> baseResults, int seedIdx)
    throws WTException
    {
        if(0 == baseResults.size())
        	return baseResults;

        Map<Object,List<Versioned>> latestMap = getLatestVersions(baseResults, seedIdx);

        List<Object> out = new ArrayList<Object>();

        for(Object queryResult: baseResults){
            Object[] result = (Object[])queryResult;

            Versioned base = (Versioned)result[seedIdx];

            // getIteration returns null when no entry has this master, and equals(null) then drops
            // the row.
            Versioned latest = getIteration(latestMap.get(result[result.length - 1]), (QueryKey)base.getMasterReference().getKey());

            if(base.equals(latest)){
                    out.add(trimArray(result, result.length - 1));
            }
        }

        return out;
    }

    /**
     * Builds the grouped subselect from a clone of the caller's query. Its select list and result
     * item builders are cleared, so it returns only the aliased grouping columns and the maximum
     * iteration that appendSearchCriteria joins on.
     */
    private QuerySpec latestWithAsStored(QuerySpec qs, QueryInfo queryInfo) throws WTException, WTPropertyVetoException{
        QuerySpec result = (QuerySpec)qs.clone();

        // remove all previous selects
        int classCount = result.getFromClause().getCount();
        for(int i = 0; i < classCount; i++) result.setSelect(i, false);

        // remove all previous select modifiers
        result.getResultBuilder().getItemBuilders().clear();

        result.setAdvancedQueryEnabled(true);
        // NO_MERGE asks the optimizer to evaluate this grouped subselect as its own view instead
        // of merging it into the outer query.
        result.appendHint("NO_MERGE");

        // group by seed id and the other side's master, version and one-off version
        Class classType = result.getClassAt(queryInfo.seedIndex);

        ClassAttribute pMasterIdAttribute = new ClassAttribute(classType, "thePersistInfo.theObjectIdentifier.id");
        pMasterIdAttribute.setColumnAlias(SEED_ALIAS);
        // Each grouping column gets the alias that appendSearchCriteria later references through a
        // TableColumn.
        result.appendGroupBy(pMasterIdAttribute, new int[]{queryInfo.seedIndex}, true);

        classType = result.getClassAt(queryInfo.otherSideIndex);
        pMasterIdAttribute = new ClassAttribute(classType, MASTER_ID);
        pMasterIdAttribute.setColumnAlias(OTHER_SIDE_MASTER_ALIAS);
        result.appendGroupBy(pMasterIdAttribute, new int[]{queryInfo.otherSideIndex}, true);

        pMasterIdAttribute = new ClassAttribute(classType, VERSION_ID);
        pMasterIdAttribute.setColumnAlias(OTHER_SIDE_VERSION_ALIAS);
        result.appendGroupBy(pMasterIdAttribute, new int[]{queryInfo.otherSideIndex}, true);

        pMasterIdAttribute = new ClassAttribute(classType, ONEOFF_VERSION_ID);
        pMasterIdAttribute.setColumnAlias(OTHER_SIDE_ONEOFF_VERSION_ALIAS);
        result.appendGroupBy(pMasterIdAttribute, new int[]{queryInfo.otherSideIndex}, true);
        // add select max(iterationId)

        classType = result.getClassAt(queryInfo.otherSideIndex);
        // Iteration ids are left-padded to 60 characters before MAX so that, for digit-only ids,
        // string order follows numeric order: unpadded "9" sorts above "10", but padded "9" sorts
        // below it.
        SQLFunction iterationFunction = SQLFunction.newSQLFunction(
        		"MAX",
        		SQLFunction.newSQLFunction("LPAD", new ClassAttribute(classType, ITERATION_ID), new ConstantExpression(60)));
        iterationFunction.setColumnAlias(OTHER_SIDE_LATEST_ITERATION_ALIAS);
        result.appendSelect(iterationFunction, new int[]{queryInfo.otherSideIndex}, true);

        classType = result.getClassAt(queryInfo.seedIndex);
        // A second, unselected instance of the seed class stands for the seed iteration whose
        // as-stored configuration is consulted. It must share the seed's master, version and
        // one-off version, and its iteration must not exceed the seed's.
        int latestIndex = result.appendClassList(classType, false);

        // Links other-side rows to that instance through EPMAsStoredMember; this always appends a
        // condition, so the unconditional AND that follows is valid.
        appendMemberOfAsStored(result, queryInfo.otherSideIndex, latestIndex);

        result.appendAnd();
        result.appendWhere(new SearchCondition(
        		new ClassAttribute(classType, MASTER_ID),
        		"=",
        		new ClassAttribute(result.getClassAt(queryInfo.seedIndex), MASTER_ID)),
        new int[]{latestIndex, queryInfo.seedIndex});

        result.appendAnd();
        result.appendWhere(new SearchCondition(
    		new ClassAttribute(classType, VERSION_ID),
    		"=",
    		new ClassAttribute(result.getClassAt(queryInfo.seedIndex), VERSION_ID)),
    	new int[]{latestIndex, queryInfo.seedIndex});

        result.appendAnd();
        result.appendOpenParen();
        	result.appendOpenParen();
        		result.appendWhere(new SearchCondition(
	        		new ClassAttribute(classType, ONEOFF_VERSION_ID),
	        		"IS NULL"),
			 	new int[]{latestIndex});
		 	    result.appendAnd();
		 	    result.appendWhere(new SearchCondition(
			    	new ClassAttribute(result.getClassAt(queryInfo.seedIndex), ONEOFF_VERSION_ID),
			    	"IS NULL"),
			    new int[]{queryInfo.seedIndex});
		    result.appendCloseParen();
	        result.appendOr();
        	result.appendOpenParen();
	        	result.appendWhere(new SearchCondition(
		    		new ClassAttribute(classType, ONEOFF_VERSION_ID),
		    		"=",
		    		new ClassAttribute(result.getClassAt(queryInfo.seedIndex), ONEOFF_VERSION_ID)),
		    	new int[]{latestIndex, queryInfo.seedIndex});
		    result.appendCloseParen();
        result.appendCloseParen();
        result.appendAnd();

        // Lets any earlier or equal iteration of the seed's version supply as-stored members. For
        // example, seed iteration 3 can draw on configurations stored with iterations 1, 2 or 3.
        result.appendWhere(new SearchCondition(
        		SQLFunction.newSQLFunction("LPAD", new ClassAttribute(classType, ITERATION_ID), new ConstantExpression(60)),
        		"<=",
        		SQLFunction.newSQLFunction("LPAD", new ClassAttribute(result.getClassAt(queryInfo.seedIndex), ITERATION_ID), new ConstantExpression(60))),
        new int[]{latestIndex, queryInfo.seedIndex});

        return result;
	}

	/**
	 * Adds EPMAsStoredMember to the from clause. Its role A must be the as-stored configuration
	 * referenced by the object at baseIndex, and its role B must be the object at latestIndex.
	 * Both conditions are wrapped in parentheses and ANDed to any existing conditions.
	 */
	private void appendMemberOfAsStored(QuerySpec qs, int baseIndex, int latestIndex) throws WTException {

        if(qs.getConditionCount() > 0)
            	qs.appendAnd();

            qs.appendOpenParen();

            int configIndex = qs.appendClassList(EPMAsStoredMember.class, false);

            qs.appendWhere(new SearchCondition(
            		new ClassAttribute(EPMAsStoredMember.class, "roleAObjectRef.key.id"),
            		"=",
            		new ClassAttribute(qs.getClassAt(baseIndex), AS_STORED_CONFIG_ID)),
    			new int[]{configIndex, baseIndex});

    		qs.appendAnd();
    		qs.appendWhere(new SearchCondition(
            	new ClassAttribute(EPMAsStoredMember.class, "roleBObjectRef.key.id"),
            	"=",
            	new ClassAttribute(qs.getClassAt(latestIndex), "thePersistInfo.theObjectIdentifier.id")),
   			new int[]{configIndex, latestIndex});

        qs.appendCloseParen();

	}

	/**
	 * Maps each seed id (last column) to a list holding one Versioned per master. An entry is
	 * replaced when EPMQueryHelper.isLaterIteration reports the row's object as later than it, and
	 * the lists are searched linearly by master key.
	 */
	private static Map<Object,List<Versioned>> getLatestVersions(List<? extends Object> results, int seedIdx)
	throws WTException
    {
        Map<Object,List<Versioned>> out = new HashMap<Object, List<Versioned>>();

        for(Object queryResult : results){
            Object[] result = (Object[])queryResult;

            Versioned iteration = (Versioned)result[seedIdx];

            List<Versioned> versions = out.get(result[result.length - 1]);
            if(null == versions){
                versions = new ArrayList<Versioned>();
                out.put(result[result.length - 1], versions);
            }

            int idx = indexOfIteration(versions, (QueryKey)iteration.getMasterReference().getKey());
            if(-1 == idx){
                versions.add(iteration);
            }else{
                if(EPMQueryHelper.isLaterIteration((Iterated)iteration, (Iterated)versions.get(idx))){
                    versions.set(idx, iteration);
                }
            }
        }

        return out;
    }


    /**
     * Holds the from-clause positions of the seed and the other side, resolved once from their
     * aliases through the rule context.
     */
    protected static class QueryInfo{
        public int seedIndex;
        public int otherSideIndex;

        public QueryInfo(String seedTableId, String otherSideTableId, RuleHandlerContext context) throws QueryException{
	        seedIndex = context.getFromIndex(seedTableId);
	        otherSideIndex = context.getFromIndex(otherSideTableId);
        }
    }

    /**
     * Linear search by master key that returns the first match, or -1 when no entry has that
     * master.
     */
    private static int indexOfIteration(List<Versioned> iterations, QueryKey masterKey){
        int length = iterations.size();

        for(int i = 0; i < length; i++){
            if(masterKey.equals(((Versioned)iterations.get(i)).getMasterReference().getKey()))
                return i;
        }

        return -1;
    }

    private static Versioned getIteration(List<Versioned> iterations, QueryKey masterKey){
        int idx = indexOfIteration(iterations, masterKey);

        return -1 == idx ? null : iterations.get(idx);
    }

    /**
     * Copies the first newSize elements. A size of 1 returns the element itself rather than a
     * one-element array, so single-column results become plain objects.
     */
    private static Object trimArray(Object[] baseArray, int newSize) throws WTException{
        if(1 == newSize)
            return baseArray[0];

        Object[] out = new Object[newSize];
        System.arraycopy(baseArray, 0, out, 0, newSize);
        return out;
    }

	private void checkParameters(List<String> params, QueryProcessor processor) throws QueryException
	{
    }
}
