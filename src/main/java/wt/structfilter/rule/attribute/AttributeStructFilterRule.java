package wt.structfilter.rule.attribute;

import java.io.Serializable;

/**
 * A rule of an attribute structure filter: the expressions it tests.
 */
public class AttributeStructFilterRule implements Serializable
{
   private static final long serialVersionUID = 1L;

   public AttributeStructFilterExpression[] expressions;

   public AttributeStructFilterRule(AttributeStructFilterExpression... expressions)
   {
      this.expressions = expressions;
   }
}
