package wt.epm.navigator;

import java.util.Collections;
import java.util.Set;

import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.query.StringQueryBuilder;
import wt.util.WTException;

public class Constant implements Attribute
{
   private final Object value;

   public Constant(Object value)
   {
      this.value = value;
   }

   public Object getValue()
   {
      return value;
   }

   @Override
   public String build(NavigatorQuery query) throws WTException
   {
      return bind(query.getBuilder());
   }

   @Override
   public String build(BuildContext context) throws WTException
   {
      return bind(context.getBuilder());
   }

   private String bind(StringQueryBuilder builder)
   {
      String param = builder.generateParamaterName();
      builder.addParameterValue(param, value);
      return ":" + param;
   }

   @Override
   public void resolveAttributes(NavigatorQuery query)
   {
   }

   @Override
   public Set<AttributeAlias> getAttributeAliases()
   {
      return Collections.emptySet();
   }

   @Override
   public String toString()
   {
      return value instanceof String ? "'" + value + "'" : String.valueOf(value);
   }
}
