package wt.epm.navigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import wt.epm.navigator.filter.CompoundExpression;
import wt.epm.navigator.filter.Expression;
import wt.epm.navigator.filter.SimpleExpression;
import wt.epm.navigator.query.NavigatorQuery;
import wt.fc.EnumeratedType;
import wt.util.WTException;

/**
 * A Filter applies a set of criteria (conditions) to a {@link NavigatorQuery}, effectively narrowing the results
 * to those that satisfy the condition.
 * <p>
 * The module's convenience methods should be used to create appropriate filters when possible.
 * 
 * @see Filters
 */

public final class Filter implements Modifier {
    /**
     * A filter may share this expression with other filters; the combining constructor, negate and
     * split work on duplicates so that the originals are left unchanged.
     */
    private Expression expression;

//----------------------------------------------------------------------------
// Inner Types
//----------------------------------------------------------------------------

    public interface Condition {
        Comparison EQUAL=Comparison.EQUAL;
        Comparison NOT_EQUAL=Comparison.NOT_EQUAL;
        Comparison LESS_THAN=Comparison.LESS_THAN;
        Comparison GREATER_THAN=Comparison.GREATER_THAN;
        Comparison LESS_THAN_EQUAL=Comparison.LESS_THAN_EQUAL;
        Comparison GREATER_THAN_EQUAL=Comparison.GREATER_THAN_EQUAL;
        Comparison LIKE=Comparison.LIKE;
        Comparison NOT_LIKE=Comparison.NOT_LIKE;
        NullComparison IS_NULL=NullComparison.IS_NULL;
        NullComparison IS_NOT_NULL=NullComparison.IS_NOT_NULL;
        Membership IN=Membership.IN;
        Membership NOT_IN=Membership.NOT_IN;
        LogicalCondition AND=LogicalCondition.AND;
        LogicalCondition OR=LogicalCondition.OR;

        String getName();
        Condition negate();
    }

    /**
     * The name holds the SQL text of the operator, padded with spaces so it can be appended
     * between operands without further separators.
     */
    public enum Comparison implements Condition {
        EQUAL               (" = ",         "NOT_EQUAL"),
        NOT_EQUAL           (" != ",        "EQUAL"),
        /**
         * Each operator negates to its logical complement, not its mirror: the negation of "<" is
         * ">=", so NOT (a < b) becomes a >= b.
         */
        LESS_THAN           (" < ",         "GREATER_THAN_EQUAL"),
        GREATER_THAN        (" > ",         "LESS_THAN_EQUAL"),
        LESS_THAN_EQUAL     (" <= ",        "GREATER_THAN"),
        GREATER_THAN_EQUAL  (" >= ",        "LESS_THAN"),
        LIKE                (" LIKE ",      "NOT_LIKE"),
        NOT_LIKE            (" NOT LIKE ",  "LIKE");

        private String name;
        private String negation;
        Comparison(String s1, String s2) {
            name=s1;
            negation=s2;
        }
        public String getName() {
            return name;
        }
        public Comparison negate() {
            // The negation is stored as a constant name and resolved by valueOf on each call,
            // because an enum constructor cannot refer to constants declared later in the same
            // enum; renaming a constant without updating these strings makes negate throw
            // IllegalArgumentException.
            return Comparison.valueOf(negation);
        }
    }

    public enum NullComparison implements Condition {
        IS_NULL     (" IS NULL ",     "IS_NOT_NULL"),
        IS_NOT_NULL (" IS NOT NULL ", "IS_NULL");

        private String name;
        private String negation;
        NullComparison(String s1, String s2) {
            name=s1;
            negation=s2;
        }
        public String getName() {
            return name;
        }
        public NullComparison negate() {
            return NullComparison.valueOf(negation);
        }
    }

    public enum Membership implements Condition {
        IN      (" IN ",     "NOT_IN"),
        NOT_IN  (" NOT IN ", "IN"    );

        private String name;
        private String negation;
        Membership(String s1, String s2) {
            name=s1;
            negation=s2;
        }
        public String getName() {
            return name;
        }
        public Membership negate() {
            return Membership.valueOf(negation);
        }
    }

    public enum LogicalCondition implements Condition {
        /**
         * AND and OR negate to each other, which matches De Morgan's laws only if the operands are
         * negated as well; negate on the enum alone flips just the connective.
         */
        AND (" AND ",   "OR" ),
        OR  (" OR ",    "AND");

        private String name;
        private String negation;
        LogicalCondition(String s1, String s2) {
            name=s1;
            negation=s2;
        }
        public String getName() {
            return name;
        }
        public LogicalCondition negate() {
            return LogicalCondition.valueOf(negation);
        }
    }

//----------------------------------------------------------------------------
// Constructors
//----------------------------------------------------------------------------

    /**
     * @param alias the alias of the class this filter is related to.
     * @param att the name of the attribute to be analyzed.
     * @param comp a comparison operator.
     * @param lit a literal to compare against.
     */
    public Filter(ClassAlias alias, String att, Comparison comp, String lit) {
        this(new AttributeAlias(alias, att), comp, lit);
    }

    /**
     * @param alias the alias of the class this filter is related to.
     * @param att the name of the attribute to be analyzed.
     * @param comp a comparison operator.
     * @param num a numeric value to compare against.
     */
    public Filter(ClassAlias alias, String att, Comparison comp, Number num) {
        this(new AttributeAlias(alias, att), comp, num);
    }

    /**
     * @param alias the alias of the class this filter is related to.
     * @param att the name of the attribute to be analyzed.
     * @param comp a comparison operator.
     * @param et an enumerated type to compare against.
     */
    public Filter(ClassAlias alias, String att, Comparison comp, EnumeratedType et) {
        this(new AttributeAlias(alias, att), comp, et);
    }

    /**
     * @param alias the alias of the class this filter is related to.
     * @param att the name of the attribute to be analyzed.
     * @param str a boolean value to compare against.
     */
    public Filter(ClassAlias alias, String att, boolean str) {
        this(new AttributeAlias(alias, att), str);
    }

    /**
     * @param alias the alias of the class this filter is related to.
     * @param att the name of the attribute to be analyzed.
     * @param mem a membership operator.
     * @param strs an array of literals to compare against.
     */
    public Filter(ClassAlias alias, String att, Membership mem, String[] strs) {
        this(new AttributeAlias(alias, att), mem, strs);
    }

    /**
     * @param alias the alias of the class this filter is related to.
     * @param att the name of the attribute to be analyzed.
     * @param mem a membership operator.
     * @param longs an array of literals to compare against.
     */
    public Filter(ClassAlias alias, String att, Membership mem, long[] longs) {
        this(new AttributeAlias(alias, att), mem, longs);
    }

    /**
     * @param alias the alias of the class this filter is related to.
     * @param att the name of the attribute to be analyzed.
     * @param mem a membership operator.
     * @param ets an array of enumerated types to compare against.
     */
    public Filter(ClassAlias alias, String att, Membership mem, EnumeratedType[] ets) {
        this(new AttributeAlias(alias, att), mem, ets);
    }

    /**
     * @param alias the alias of the class this filter is related to.
     * @param att the name of the attribute to be analyzed.
     * @param nc a null comparison operator.
     */
    public Filter(ClassAlias alias, String att, NullComparison nc) {
        this(new AttributeAlias(alias, att), nc);
    }

    /**
     * @param att the attribute to be analyzed.
     * @param comp a comparison operator.
     * @param lit a literal to compare against.
     */
    public Filter(Attribute att, Comparison comp, String lit) {
        this(new SimpleExpression(att, comp, lit));
    }

    /**
     * @param att the attribute to be analyzed.
     * @param comp a comparison operator.
     * @param num a numeric value to compare against.
     */
    public Filter(Attribute att, Comparison comp, Number num) {
        this(new SimpleExpression(att, comp, num));
    }

    /**
     * @param att the attribute to be analyzed.
     * @param comp a comparison operator.
     * @param et an enumerated type to compare against.
     */
    public Filter(Attribute att, Comparison comp, EnumeratedType et) {
        this(new SimpleExpression(att, comp, et));
    }

    /**
     * @param att the attribute to be analyzed.
     * @param str a boolean value to compare against.
     */
    public Filter(Attribute att, boolean str) {
        this(new SimpleExpression(att, str));
    }

    /**
     * @param att the attribute to be analyzed.
     * @param mem a membership operator.
     * @param strs an array of literals to compare against.
     */
    public Filter(Attribute att, Membership mem, String[] strs) {
        this(new SimpleExpression(att, mem, strs));
    }

    /**
     * @param att the attribute to be analyzed.
     * @param mem a membership operator.
     * @param longs an array of literals to compare against.
     */
    public Filter(Attribute att, Membership mem, long[] longs) {
        this(new SimpleExpression(att, mem, longs));
    }

    /**
     * @param att the attribute to be analyzed.
     * @param mem a membership operator.
     * @param ets an array of enumerated types to compare against.
     */
    public Filter(Attribute att, Membership mem, EnumeratedType[] ets) {
        this(new SimpleExpression(att, mem, ets));
    }

    /**
     * @param att the attribute to be analyzed.
     * @param nc a null comparison operator.
     */
    public Filter(Attribute att, NullComparison nc) {
        this(new SimpleExpression(att, nc));
    }

    /**
     * Combines copies of the expressions of two filters.
     *
     * @param filter1 the first filter.
     * @param cond a logical condition used to combine the two filters.
     * @param filter2 the second filter.
     */
    public Filter(Filter filter1, LogicalCondition cond, Filter filter2) {
        // Both operands are duplicated, so later changes to filter1 or filter2 do not reach the
        // combined filter, and combining a filter with itself yields two independent copies.
        this(new CompoundExpression(filter1.expression.duplicate(), cond, filter2.expression.duplicate()));
    }

    /**
     * @param expr the expression in the filter.
     */
    public Filter(Expression expr) {
        expression=expr;
    }

//----------------------------------------------------------------------------
// Public Static Methods
//----------------------------------------------------------------------------

    /**
     * @return a filter that negates a copy of the expression of the given filter.
     */
    public static Filter negate(Filter filter) {
        // The duplicate is negated in place, so the given filter keeps its original condition.
        Expression expr=filter.expression.duplicate();
        expr.negate();
        return new Filter(expr);
    }

    /**
     * @param filters a list of filters
     * @return a list of filters derived from filters that do not include the given classes.
     */
    public static List<Filter> exclude(List<Filter> filters, NavigatorQuery query, ClassAlias ... aliases) throws WTException {
        // The aliases varargs may be empty, and then no filter is excluded; duplicate aliases
        // collapse in the set.
        Set<ClassAlias> alSet=new HashSet<>(Arrays.asList(aliases));
        List<Filter> derived=new ArrayList<>();
        // Splitting first means a compound filter is judged part by part, so only the parts that
        // touch an excluded class are dropped, not the whole filter.
        for (Filter filter : splitAll(filters)) if (!filter.isExcluded(alSet, query)) derived.add(filter);
        return derived;
    }

    /**
     * A filter counts as excluded if any one of its attributes belongs to an excluded class; one
     * without attribute aliases is never excluded.
     */
    private boolean isExcluded(Set<ClassAlias> alSet, NavigatorQuery query) throws WTException {
        for (AttributeAlias alias : expression.getAttributeAliases())
            if (alSet.contains(query!=null?query.analyzeClass(alias):alias.getClassAlias())) return true;
        return false;
    }

    private static List<Filter> splitAll(List<Filter> filters) {
        List<Filter> split=new ArrayList<>();
        for (Filter filter : filters) split.addAll(filter.split());
        return split;
    }

    /**
     * @param filters a list of filters
     * @return a list of filters derived from filters that include only the given classes.
     */
    public static List<Filter> includeOnly(List<Filter> filters, ClassAlias ... aliases) throws WTException {
        // With no aliases, every filter that references at least one attribute is dropped, while
        // filters without attribute aliases are still kept.
        Set<ClassAlias> alSet=new HashSet<>(Arrays.asList(aliases));
        List<Filter> derived=new ArrayList<>();

        // A filter is kept only if every one of its attributes belongs to one of the given
        // classes; unlike exclude, no query is used to resolve aliases.
        for (Filter filter : splitAll(filters)) {
            boolean include=true;
            for (AttributeAlias alias : filter.expression.getAttributeAliases())
                if (!alSet.contains(alias.getClassAlias())) {
                    include=false;
                    break;
                }
            if (include) derived.add(filter);
        }

        return derived;
    }

//----------------------------------------------------------------------------
// Public Methods
//----------------------------------------------------------------------------

    @Override
    public void build(BuildContext context) throws WTException {
        StringBuilder b=new StringBuilder();
        // The expression writes its SQL fragment into the builder, and the fragment is then added
        // to the context's query builder as a single condition.
        expression.build(context, b);
        context.getBuilder().addCondition(b.toString());
    }

    /**
     * Adds the filter's expression as a condition to the query's builder if the filter is viable
     * in the context of the given query.
     */
    public void build(NavigatorQuery query) throws WTException {
        // A filter that is not viable for this query is skipped silently, adding no condition at
        // all rather than failing.
        if (isViable(query)) {
            StringBuilder b=new StringBuilder();
            expression.build(query, b);
            query.getBuilder().addCondition(b.toString());
        }
    }

    /**
     * Resolves the attributes of the filter's expression if the filter is viable in the context
     * of the given query.
     */
    public void resolveAttributes(NavigatorQuery query) throws WTException {
        // Uses the same viability check as build, so attributes are resolved only for filters that
        // will actually add a condition.
        if (isViable(query)) expression.resolveAttributes(query);
    }

    /**
     * @return whether the filter's expression is viable in the context of the given query.
     */
    public boolean isViable(NavigatorQuery query) {
        return expression.isViable(query);
    }

    /**
     * Splits the filter into one filter per part of its split expression. If the expression
     * does not split, the list contains only this filter.
     *
     * @see #Filter(Filter, LogicalCondition, Filter)
     */
    public List<Filter> split() {
        List<Filter> list=new ArrayList<>();
        List<Expression> exprs=expression.split();
        // A single part returns this filter itself rather than a copy, so callers must not modify
        // the result expecting the original to stay intact.
        if (1==exprs.size()) {
            list.add(this);
        }
        else for (Expression expr : exprs) {
            // Each part is duplicated so that the new filters do not share expression objects with
            // this filter.
            list.add(new Filter(expr.duplicate()));
        }
        return list;
    }

//----------------------------------------------------------------------------
// Overriding Methods
//----------------------------------------------------------------------------

    @Override
    public String toString() {
        return expression.toString();
    }
}
