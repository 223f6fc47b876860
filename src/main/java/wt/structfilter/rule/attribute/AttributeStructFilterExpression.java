package wt.structfilter.rule.attribute;

import java.io.Serializable;

/**
 * An expression of an attribute structure filter rule over one attribute, named by its path (the type identifier,
 * then the attribute).
 */
public class AttributeStructFilterExpression implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final String attribute;

   public AttributeStructFilterExpression(String attribute)
   {
      this.attribute = attribute;
   }

   public String getAttribute()
   {
      return attribute;
   }
}
