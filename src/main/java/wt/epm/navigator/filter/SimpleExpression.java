package wt.epm.navigator.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import wt.epm.navigator.Attribute;
import wt.epm.navigator.AttributeAlias;
import wt.epm.navigator.BuildContext;
import wt.epm.navigator.Filter;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.query.StringQueryBuilder;
import wt.fc.EnumeratedType;
import wt.util.WTException;

/**
 * An attribute compared with a value, a list of values or null.
 */
public class SimpleExpression extends AbstractExpression
{
   private final Attribute attribute;
   private Filter.Condition condition;
   private final Object value;

   private SimpleExpression(Attribute attribute, Filter.Condition condition, Object value, boolean copy)
   {
      this.attribute = attribute;
      this.condition = condition;
      this.value = value;
   }

   public SimpleExpression(Attribute att, Filter.Comparison comp, String lit)
   {
      this(att, comp, lit, false);
   }

   public SimpleExpression(Attribute att, Filter.Comparison comp, Number num)
   {
      this(att, comp, num, false);
   }

   public SimpleExpression(Attribute att, Filter.Comparison comp, EnumeratedType et)
   {
      this(att, comp, et == null ? null : et.toString(), false);
   }

   public SimpleExpression(Attribute att, boolean bool)
   {
      this(att, Filter.Condition.EQUAL, Boolean.valueOf(bool), false);
   }

   public SimpleExpression(Attribute att, Filter.Membership mem, String[] strs)
   {
      this(att, mem, toList(strs), false);
   }

   public SimpleExpression(Attribute att, Filter.Membership mem, long[] longs)
   {
      this(att, mem, toList(longs), false);
   }

   public SimpleExpression(Attribute att, Filter.Membership mem, EnumeratedType[] ets)
   {
      this(att, mem, toList(ets), false);
   }

   public SimpleExpression(Attribute att, Filter.NullComparison nc)
   {
      this(att, nc, null, false);
   }

   private static List<Object> toList(Object[] values)
   {
      List<Object> list = new ArrayList<Object>(values.length);
      for (Object value : values) {
         list.add(value instanceof EnumeratedType ? value.toString() : value);
      }
      return list;
   }

   private static List<Object> toList(long[] values)
   {
      List<Object> list = new ArrayList<Object>(values.length);
      for (long value : values) {
         list.add(Long.valueOf(value));
      }
      return list;
   }

   @Override
   public void build(NavigatorQuery query, StringBuilder buffer) throws WTException
   {
      buffer.append(attribute.build(query));
      appendCondition(query.getBuilder(), buffer);
   }

   @Override
   public void build(BuildContext context, StringBuilder buffer) throws WTException
   {
      buffer.append(attribute.build(context));
      appendCondition(context.getBuilder(), buffer);
   }

   private void appendCondition(StringQueryBuilder builder, StringBuilder buffer)
   {
      buffer.append(condition.getName());
      if (condition instanceof Filter.NullComparison) {
         return;
      }
      String param = builder.generateParamaterName();
      builder.addParameterValue(param, value);
      if (condition instanceof Filter.Membership) {
         buffer.append("(:").append(param).append(')');
      }
      else {
         buffer.append(':').append(param);
      }
   }

   @Override
   public void resolveAttributes(NavigatorQuery query) throws WTException
   {
      attribute.resolveAttributes(query);
   }

   @Override
   public Set<AttributeAlias> getAttributeAliases()
   {
      return attribute.getAttributeAliases();
   }

   @Override
   public SimpleExpression duplicate()
   {
      return new SimpleExpression(attribute, condition, value, true);
   }

   @Override
   public void negate()
   {
      condition = condition.negate();
   }

   @Override
   public String toString()
   {
      StringBuilder text = new StringBuilder().append(attribute).append(condition.getName());
      if (value instanceof String) {
         text.append('\'').append(value).append('\'');
      }
      else if (value != null) {
         text.append(value);
      }
      return text.toString();
   }
}
