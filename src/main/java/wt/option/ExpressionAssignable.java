/*
 * Declares a persistable, federatable type with an optional, deprecated string property named
 * expression, capped at 4000 and documented as a conditional's if clause built from
 * sub-expressions. It fills the expression role of ExpressionAssignableExpressionLink.
 */
package wt.option;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import wt.ufid.Federatable;

@GenAsPersistable(
		interfaces = {Federatable.class},
		properties={
				@GeneratedProperty( name = "expression",
						type = String.class,
						javaDoc = "The if clause portion of a conditional logic statement.  Composed of SubExpression objects and their values.  E.g., if SubExpression1 || SubExpression2.",
						constraints = @PropertyConstraints (upperLimit = 4000, required = false ),
						supportedAPI = SupportedAPI.DEPRECATED
				)
		}
)
public interface ExpressionAssignable extends _ExpressionAssignable
{
    
    // Fixed string key, distinct from the one AssignedExpression declares.
    String LOADER_CACHE_KEY = "EXPRESSION_ASSIGNABLE_OBJECT";
    
}
