package wt.epm.navigator;

import wt.epm.navigator.filter.CompoundExpression;
import wt.epm.navigator.filter.Expression;
import wt.epm.navigator.filter.Expressions;
import wt.epm.navigator.filter.InBaseline;
import wt.epm.navigator.filter.IsOriginalCopy;
import wt.epm.workspaces.EPMWorkspace;
import wt.vc.wip.WorkInProgressState;

/**
 * Convenience methods for producing filters
 * 
 * @see Filter
 */

public class Filters {

//----------------------------------------------------------------------------
// Public Static Methods
//----------------------------------------------------------------------------

    /**
     * @param left a class alias.
     * @param right a class alias.
     * @return a filter for two classes that are in PDM or are in the same project.
     */
    public static Filter inCompatibleContainers(ClassAlias left, ClassAlias right) {
        // The two expressions are joined with OR, so a pair passes when both are in PDM or when
        // both are in the same project.
        Expression exprLeft=Expressions.inPDM(left, right);
        Expression exprRight=Expressions.inSameProject(left, right);
        CompoundExpression expr=new CompoundExpression(exprLeft, Filter.Condition.OR, exprRight);
        return new Filter(expr);
    }

    /**
     * @param alias a class alias.
     * @param attName the name of the attribute to be ANDed.
     * @param bit an integer representing one or more bits to test.
     * @return a filter that does a bitmask AND on the <code>alias</code>'s attribute
     * with <code>bit</code> as the bitmask, and asks if the result of the AND operation
     * equals <code>bit</code>.
     */
    public static Filter bitAND(ClassAlias alias, String attName, int bit) {
        // Example: with bit 6, a value of 14 passes since 14 & 6 = 6, while a value of 4 fails
        // since 4 & 6 = 4; every bit in the mask must be set.
        return new Filter(
                new SQLFunction(
                        SQLFunction.BITAND,
                        new AttributeAlias(alias, attName),
                        new Constant(bit)),
                Filter.Condition.EQUAL,
                bit);
    }

    /**
     * This path is combined with each class alias to reach the work-in-progress state attribute.
     */
    private static final String WIP_STATE="checkoutInfo.state";

    /**
     * @param classAlias a class alias.
     * @return a filter that excludes working and private_working copies from being returned.
     */
    public static Filter excludeWorkingCopies(ClassAlias classAlias) {
        Filter working=new Filter(
                classAlias,
                WIP_STATE,
                Filter.Condition.NOT_EQUAL,
                WorkInProgressState.WORKING);
        Filter privateWorking=new Filter(
                classAlias,
                WIP_STATE,
                Filter.Condition.NOT_EQUAL,
                WorkInProgressState.PRIVATE_WORKING);
        // AND of two NOT_EQUAL tests admits every state except WORKING and PRIVATE_WORKING.
        return new Filter(working, Filter.Condition.AND, privateWorking);
    }

    /**
     * @param classAlias a class alias.
     * @param includePrivate if <code>true</code>, include <code>PRIVATE_WORKING</code> states.
     * @return a filter that produces a subset of working copies.
     */
    public static Filter workingCopiesOnly(ClassAlias classAlias, boolean includePrivate) {
        Filter filter=new Filter(
                classAlias,
                WIP_STATE,
                Filter.Condition.EQUAL,
                WorkInProgressState.WORKING);

        if (includePrivate) {
            Filter privateFilter=new Filter(
                    classAlias,
                    WIP_STATE,
                    Filter.Condition.EQUAL,
                    WorkInProgressState.PRIVATE_WORKING);
            // OR widens the filter so it matches either working state.
            return new Filter(filter, Filter.Condition.OR, privateFilter);
        }

        return filter;
    }

    /**
     * @param alias a class alias.
     * @param workspace an EPMWorkspace.
     * @return a Filter that accepts working copies of <code>alias</code> that are in the
     * workspace's baseline, or non-working copies that are not original copies in the workspace.
     */
    public static Filter excludeWorkingCopies(ClassAlias alias, EPMWorkspace workspace) {
        // The result accepts working copies, including private ones, that lie in the workspace
        // baseline, or non-working copies that are not original copies in that workspace;
        // Filter.negate copies the IsOriginalCopy filter and negates the copy.
        return new Filter(
                new Filter(
                        Filters.workingCopiesOnly(alias, true),
                        Filter.Condition.AND,
                        new Filter(new InBaseline(alias, workspace))),
                Filter.Condition.OR,
                new Filter(
                        Filters.excludeWorkingCopies(alias),
                        Filter.Condition.AND,
                        Filter.negate(new Filter(new IsOriginalCopy(alias, workspace)))));
    }
}
