package wt.epm.navigator.filter;

import java.util.List;
import java.util.Set;

import wt.epm.navigator.AttributeAlias;
import wt.epm.navigator.BuildContext;
import wt.epm.navigator.query.NavigatorQuery;
import wt.util.WTException;

/**
 * A condition of a filter, written into the WHERE clause of a navigator query.
 */
public interface Expression
{
   void build(BuildContext context, StringBuilder buffer) throws WTException;

   void build(NavigatorQuery query, StringBuilder buffer) throws WTException;

   void resolveAttributes(NavigatorQuery query) throws WTException;

   Set<AttributeAlias> getAttributeAliases();

   /**
    * @return whether every class the expression reads is part of the query.
    */
   boolean isViable(NavigatorQuery query);

   /**
    * @return the parts that must all hold (the operands of an AND), or this expression alone.
    */
   List<Expression> split();

   Expression duplicate();

   void negate();
}
