/*
 * Declares a persistable, federatable type used as the member end of expression links.
 */
package wt.option;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.ufid.Federatable;

@GenAsPersistable(
   interfaces = {Federatable.class}	
)
public interface AssignedExpression extends _AssignedExpression
{
	
	String LOADER_CACHE_KEY = "ASSIGNED_EXPRESSION_OBJECT";
	
	
}
