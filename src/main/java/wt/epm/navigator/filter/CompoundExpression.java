package wt.epm.navigator.filter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import wt.epm.navigator.AttributeAlias;
import wt.epm.navigator.BuildContext;
import wt.epm.navigator.Filter;
import wt.epm.navigator.query.NavigatorQuery;
import wt.util.WTException;

/**
 * Two expressions joined by AND or OR.
 */
public class CompoundExpression extends AbstractExpression
{
   private final Expression left;
   private Filter.LogicalCondition condition;
   private final Expression right;

   public CompoundExpression(Expression left, Filter.LogicalCondition condition, Expression right)
   {
      this.left = left;
      this.condition = condition;
      this.right = right;
   }

   @Override
   public void build(NavigatorQuery query, StringBuilder buffer) throws WTException
   {
      buffer.append('(');
      left.build(query, buffer);
      buffer.append(')').append(condition.getName()).append('(');
      right.build(query, buffer);
      buffer.append(')');
   }

   @Override
   public void build(BuildContext context, StringBuilder buffer) throws WTException
   {
      buffer.append('(');
      left.build(context, buffer);
      buffer.append(')').append(condition.getName()).append('(');
      right.build(context, buffer);
      buffer.append(')');
   }

   @Override
   public void resolveAttributes(NavigatorQuery query) throws WTException
   {
      left.resolveAttributes(query);
      right.resolveAttributes(query);
   }

   @Override
   public Set<AttributeAlias> getAttributeAliases()
   {
      Set<AttributeAlias> aliases = new LinkedHashSet<AttributeAlias>(left.getAttributeAliases());
      aliases.addAll(right.getAttributeAliases());
      return aliases;
   }

   @Override
   public boolean isViable(NavigatorQuery query)
   {
      return left.isViable(query) && right.isViable(query);
   }

   @Override
   public List<Expression> split()
   {
      List<Expression> parts = new ArrayList<Expression>();
      if (condition == Filter.LogicalCondition.AND) {
         parts.addAll(left.split());
         parts.addAll(right.split());
      }
      else {
         parts.add(this);
      }
      return parts;
   }

   @Override
   public CompoundExpression duplicate()
   {
      return new CompoundExpression(left.duplicate(), condition, right.duplicate());
   }

   /**
    * NOT (a AND b) is (NOT a) OR (NOT b), and NOT (a OR b) is (NOT a) AND (NOT b).
    */
   @Override
   public void negate()
   {
      left.negate();
      right.negate();
      condition = condition.negate();
   }

   @Override
   public String toString()
   {
      return "(" + left + ")" + condition.getName() + "(" + right + ")";
   }
}
