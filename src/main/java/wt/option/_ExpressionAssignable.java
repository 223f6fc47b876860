/*
 * Declares the deprecated expression property: its name constant, a getter, and a setter that can
 * veto a value, all inherited by ExpressionAssignable.
 */
package wt.option;

import wt.ufid.Federatable;
import wt.util.WTPropertyVetoException;

public interface _ExpressionAssignable extends Federatable
{
	/** PropertyName constant for "expression". */
	@Deprecated
	String	EXPRESSION	= "expression";

	@Deprecated
	public String getExpression ();

	@Deprecated
	public void setExpression (String expressionValue) throws WTPropertyVetoException;
}
