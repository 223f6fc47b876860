/*
 * Defines a persisted binary link from an ExpressionAssignable (role A, expression) to an
 * AssignedExpression (role B, member) that carries a required memberId string, stored in table
 * ExprAssignableExprLink. The unique constraints allow each pair of objects only once, and each
 * memberId only once per ExpressionAssignable. The two composite indexes serve lookups that start
 * from either end. The parent class holds the field, the accessors and the serialization.
 */
package wt.option;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

@GenAsBinaryLink(superClass = ObjectToObjectLink.class
	,roleA = @GeneratedRole (name = "expression", type = ExpressionAssignable.class, cardinality = Cardinality.ONE_TO_MANY )
	,roleB = @GeneratedRole (name = "member", type = AssignedExpression.class, cardinality = Cardinality.ONE_TO_MANY, owner = false )
	,properties = {
			@GeneratedProperty(name = "memberId", type = String.class, javaDoc = "Identifier for an Sub Expression in an Expression's expression String." , constraints = @PropertyConstraints (required = true)),
	}
	,tableProperties = @TableProperties(
			compositeIndex3 = "+ roleAObjectRef.key.id+roleBObjectRef.key.id+memberId",
			compositeIndex4 = "+ roleBObjectRef.key.id+roleAObjectRef.key.id+memberId",
			compositeUnique1 = "roleAObjectRef.key.id+roleBObjectRef.key.id",
			compositeUnique2 = "roleAObjectRef.key.id+memberId",
			tableName = "ExprAssignableExprLink"
			)
)

public class ExpressionAssignableExpressionLink extends _ExpressionAssignableExpressionLink {

	static final long serialVersionUID = 1;
	
	
	/**
	 * Creates  a new ExpressionAssignableExpressionLink.
	 **/
	public static ExpressionAssignableExpressionLink newExpressionAssignableExpressionLink(
			ExpressionAssignable expressionAssignable, AssignedExpression expression)
			throws WTException {
		// The no-argument constructor plus initialize takes the two role objects in A, B order;
		// memberId is not set here, so a caller must set it before saving because the property is
		// declared required.
		ExpressionAssignableExpressionLink link = new ExpressionAssignableExpressionLink();
		link.initialize(expressionAssignable, expression);
		return link;
	}

}
