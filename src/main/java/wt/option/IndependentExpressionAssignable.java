/*
 * Declares a persistable subtype of ExpressionAssignable that adds no members.
 */
package wt.option;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

@GenAsPersistable(
   interfaces = {ExpressionAssignable.class}	
)
public interface IndependentExpressionAssignable extends _IndependentExpressionAssignable
{
	
	
}
