package wt.structfilter.rule.attribute;

import java.io.Serializable;

/**
 * A structure filter by attribute values: its rules, each a set of expressions over attributes.
 */
public class AttributeStructFilter implements Serializable
{
   private static final long serialVersionUID = 1L;

   public AttributeStructFilterRule[] rules;

   public AttributeStructFilter(AttributeStructFilterRule... rules)
   {
      this.rules = rules;
   }
}
