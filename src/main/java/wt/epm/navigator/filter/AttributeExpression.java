package wt.epm.navigator.filter;

import java.util.LinkedHashSet;
import java.util.Set;

import wt.epm.navigator.Attribute;
import wt.epm.navigator.AttributeAlias;
import wt.epm.navigator.BuildContext;
import wt.epm.navigator.Filter;
import wt.epm.navigator.query.NavigatorQuery;
import wt.util.WTException;

/**
 * Two attributes compared with each other.
 */
public class AttributeExpression extends AbstractExpression
{
   private final Attribute left;
   private Filter.Comparison comparison;
   private final Attribute right;

   public AttributeExpression(Attribute left, Filter.Comparison comparison, Attribute right)
   {
      this.left = left;
      this.comparison = comparison;
      this.right = right;
   }

   @Override
   public void build(NavigatorQuery query, StringBuilder buffer) throws WTException
   {
      buffer.append(left.build(query)).append(comparison.getName()).append(right.build(query));
   }

   @Override
   public void build(BuildContext context, StringBuilder buffer) throws WTException
   {
      buffer.append(left.build(context)).append(comparison.getName()).append(right.build(context));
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
   public AttributeExpression duplicate()
   {
      return new AttributeExpression(left, comparison, right);
   }

   @Override
   public void negate()
   {
      comparison = comparison.negate();
   }

   @Override
   public String toString()
   {
      return String.valueOf(left) + comparison.getName() + right;
   }
}
