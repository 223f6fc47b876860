/*
 * Runs a recursive query level by level. The first level restricts the node's query by its seed
 * condition, and each later level restricts the parent alias to the child ids found in the level
 * before. execute first turns the node's stop-if clauses into evaluators. These both add filters
 * to each level's QuerySpec and veto ids from becoming the next seeds. Every row goes to the
 * caller's ResultProcessor, trimmed to the query's own select items, while a set of seen ids keeps
 * any id from seeding more than one level. Each level runs inside its own parameter scope and POM
 * scope, popped in a finally block.
 */
package wt.epm.query.pom.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import wt.epm.query.QueryException;
import wt.epm.query.parser.QueryContext;
import wt.epm.query.parser.QuerySupport;
import wt.epm.query.parser.ast.AliasBasedNode;
import wt.epm.query.parser.ast.AliasNode;
import wt.epm.query.parser.ast.ConditionNode;
import wt.epm.query.parser.ast.InNode;
import wt.epm.query.parser.ast.InScalarExpListNode;
import wt.epm.query.parser.ast.ParameterNode;
import wt.epm.query.parser.ast.QueryContainer;
import wt.epm.query.parser.ast.RecursionNode;
import wt.epm.query.parser.ast.ScalarExpListNode;
import wt.epm.query.parser.ast.StopIfNode;
import wt.fc.ResultProcessor;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.util.WTException;

/**
 * Implements the recursion algorithm.
 */
class RecursionEvaluator extends AbstractEvaluator {
    /**
     * Name of the parameter that carries the previous level's ids into the generated IN condition;
     * it is set anew in the parameter scope pushed for each level.
     */
    private final static String LEVEL_SEEDS_PRAM_NAME = "%levelSeeds"; // temporary IN clause parameter to be used

    private RecursionNode node;
    /**
     * Stays null when the node has no stop-if clauses; stopIf and appendFirters then do nothing.
     */
    private List<StopIfEvaluator> stops;

    RecursionEvaluator(POMProcessor processor, RecursionNode node) throws QueryException {
        super(processor);
        this.node = node;
    }

    public void execute(ResultProcessor proc) throws QueryException {
        // Stops must exist before trace, since each level appends their filters and consults them
        // for every row.
        generateStopIfs();
        trace(proc);
    }

    private void trace(final ResultProcessor resultProcessor) throws QueryException {
        try {
            final POMProcessor processor = getProcessor();

            final HashSet seenIds = new HashSet();
            final QueryContainer nodeQuery = node.getQuery();
            final AliasBasedNode parentAlias = node.getParentAlias();
            final AliasNode childAlias = node.getChildAlias();
            final InNode seeds = node.getSeeds();
            long depth = node.getDepth();

            // Position of the child alias in the select list, used to pull the child id out of
            // each row.
            final int selectIndex = nodeQuery.getQueryStatement().getSelectItem(childAlias.getAlias()).getIndex();

            ConditionNode levelExpression = null;
            Collection previousSeeds = null;
            // previousSeeds is null only before the first level. Depth counts levels left: 2 runs
            // two levels (2 to 1, then 1 to 0). A negative depth is never decremented, so only an
            // empty seed set ends the loop. A depth of 0 runs no level.
            while ((previousSeeds == null || previousSeeds.size() > 0) && depth != 0) {
                if (depth > 0) {
                    depth--;
                }
                processor.getContext().pushParameterScope();
                processor.getScopeSupport().pushScope(node, new QuerySpecPOMScope(processor));

                try {
                    // Set after the push so that the next pushScope call keeps the
                    // QuerySpecPOMScope just pushed as current rather than nesting another scope
                    // over it.
                    processor.getScopeSupport().reuseScope();
                    Evaluator e = processor.generateEvaluator(nodeQuery);

                    // Stays -1 when the spec has no item builders, which leaves rows untrimmed in
                    // cleanResult.
                    int selectSize = -1;
                    if(e instanceof StatementSpecEvaluator) {
                        StatementSpec statementSpec = ((StatementSpecEvaluator)e).getStatementSpec();
                        if(statementSpec instanceof QuerySpec) {
                            QuerySpec spec = (QuerySpec)statementSpec;
                            if(spec.getResultBuilder() != null && spec.getResultBuilder().getItemBuilders() != null) {
                                selectSize = spec.getResultBuilder().getItemBuilders().size();
                            }
                            if(previousSeeds == null) {
                                processor.appendWhere(seeds);
                            } else {
                                // The IN condition on the parent alias is built once and reused;
                                // only the parameter value changes per level.
                                if(levelExpression == null) {
                                    levelExpression = generateLevelExpression(nodeQuery.getContext(), parentAlias, LEVEL_SEEDS_PRAM_NAME);
                                }
                                processor.getContext().setParam(LEVEL_SEEDS_PRAM_NAME, previousSeeds);
                                processor.appendWhere(levelExpression);
                            }
                            appendFirters(nodeQuery.getContext(), spec);
                        } else {
                            invalidRecursionEvaluator();
                        }
                    } else {
                        invalidRecursionEvaluator();
                    }

                    final int finalSelectSize = selectSize;
                    final Collection newSeeds = new HashSet();
                    e.execute(new POMResultProcessor(){
                        public void addResult(Object result) throws WTException {
                            Object[] record = null;
                            Object tmp;
                            // The row is read as an array when the child is not the first select
                            // item or the row itself is an array; otherwise the row is the child
                            // value.
                            if (selectIndex != 0 || result.getClass().isArray()) {
                                record = (Object[]) result;
                                tmp = record[selectIndex];
                            } else {
                                tmp = result;
                            }
                            final Long id = (Long)POMProcessor.convertToLongIdIfPersistable(tmp);
                            // An id met at any earlier level or row is never seeded again, which
                            // ends the walk on cycles; the row itself is still emitted.
                            if (!seenIds.contains(id)) {
                                seenIds.add(id);
                                if (!RecursionEvaluator.this.stopIf(id, result)) {
                                    newSeeds.add(id);
                                }
                            }
                            if (result.getClass().isArray()) {
                                result = RecursionEvaluator.this.cleanResult((Object[])result, finalSelectSize);
                            }
                            resultProcessor.addElement(result);
                        }
                    });

                    // An empty set here ends the loop before another level runs.
                    previousSeeds = newSeeds;

                } finally {
                    // Popped in reverse order of the pushes, even when the level fails, so the
                    // processor's scopes stay balanced.
                    processor.getScopeSupport().popScope();
                    processor.getContext().popParameterScope();
                }
            }
        } catch (QueryException e) {
            // QueryExceptions pass through as they are; other WTExceptions are wrapped.
            throw e;
        } catch (WTException e) {
            throw new QueryException(e);
        }
    }


    /**
     * Builds the node for parentAlias IN (paramName), with its parts registered with a
     * QuerySupport built over the query's context.
     */
    private ConditionNode generateLevelExpression(QueryContext context, AliasBasedNode parentAlias, String paramName) throws WTException {
        QuerySupport qs = new QuerySupport(context);
        ParameterNode paramNode = new ParameterNode(paramName);
        qs.registerNode(paramNode);
        ScalarExpListNode scalarExpListNode = new ScalarExpListNode(paramNode);
        qs.registerNode(paramNode);
        InScalarExpListNode levelExpression = new InScalarExpListNode(parentAlias, scalarExpListNode);
        qs.registerNode(levelExpression);
        return levelExpression;
    }

    /**
     * If not aggregating the object array, the additional elements were added just because
     * the child column needed to be added to the select statement in order to generate the
     * next level query.  Here, we remove those elements that were added artificially.
     */
    private Object[] cleanResult(Object[] result, int finalSelectSize) {
        // Example: with 2 select items a 3-element row keeps elements 0 and 1; a size of -1, or a
        // row no longer than the size, is returned as is.
        if (finalSelectSize > 0 && result != null && result.length > finalSelectSize) {
            Object[] tmp = new Object[finalSelectSize];
            System.arraycopy(result, 0, tmp, 0, finalSelectSize);
            result = tmp;
        }
        return result;
    }

    private void appendFirters(QueryContext context, QuerySpec settings) throws QueryException {
        if (stops != null) {
            for (StopIfEvaluator stopIfEvaluator : stops) {
                stopIfEvaluator.appendFilter(context, settings);
            }
        }
    }

    /**
     * Uses |= rather than ||, so every stop evaluator sees every new id even after one has already
     * asked to stop.
     */
    private boolean stopIf(Long id, Object result) {
        boolean returnValue = false;
        if (this.stops != null) {
            for (StopIfEvaluator stopIfEvaluator : stops) {
                returnValue |= stopIfEvaluator.stopIf(id, result);
            }
        }
        return returnValue;
    }

    private void generateStopIfs() throws QueryException {
        List it = node.getStops();
        if (it != null) {
            // Each StopIfNode is turned into its evaluator by the processor, and the result is
            // cast to StopIfEvaluator.
            stops = new ArrayList(it.size());
            for (Iterator i = it.iterator(); i.hasNext();) {
                StopIfNode stopIfNode = (StopIfNode)i.next();
                stops.add((StopIfEvaluator)getProcessor().generateNode(stopIfNode));
            }
        }
    }

    /**
     * Reached when the node's query does not yield a StatementSpecEvaluator over a QuerySpec.
     */
    private void invalidRecursionEvaluator() throws QueryException {
        throw new QueryException("Recursion does not support SET statements.");
    }
}
