package wt.epm.navigator;

import java.util.Set;

import wt.epm.navigator.query.NavigatorQuery;
import wt.util.WTException;

/**
 * An operand of a filter expression: a class attribute, a constant or a function of operands.
 */
public interface Attribute
{
   String build(NavigatorQuery query) throws WTException;

   String build(BuildContext context) throws WTException;

   void resolveAttributes(NavigatorQuery query) throws WTException;

   Set<AttributeAlias> getAttributeAliases();
}
