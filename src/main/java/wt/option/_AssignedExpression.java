/*
 * Parent interface of AssignedExpression that only extends Federatable.
 */
package wt.option;

import wt.ufid.Federatable;

public interface _AssignedExpression extends Federatable
{
}
