/*
 * Base for rules expressed as config-spec functions in the generated query. process installs the
 * rule on the shared context query and runs it for the seeds. Rows go through an
 * UnresolvedMastersHandler, whose recorded masters are returned. Subclasses supply buildRule; the
 * protected helpers turn a function name and arguments into text with bound parameters, for
 * NavigatorQuery or StringQueryBuilder.
 */
package wt.epm.navigator.configuration;

import wt.epm.navigator.AttributeAlias;
import wt.epm.navigator.BuildContext;
import wt.epm.navigator.Filter;
import wt.epm.navigator.query.ConfigurationHandler;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.navigator.query.QueryBuilder;
import wt.epm.navigator.query.ResultCollector;
import wt.epm.query.StringQueryBuilder;
import wt.fc.collections.WTSet;
import wt.util.WTException;

public abstract class StandardConfigRule extends AbstractConfigRule
{
   public StandardConfigRule(Filter... filter)
   {
      super(filter);
   }

   protected StandardConfigRule(StandardConfigRule rule)
   {
      super(rule);
   }

   @Override
   public abstract StandardConfigRule duplicate();

   @Override
   public WTSet process(ConfigurationHandler.ConfigurationContext context, ResultCollector collector)
      throws WTException
   {
      NavigatorQuery query = context.getQuery();
      // Unlike FilterConfigRule, this changes the context's own query instead of a copy.
      query.setConfigurationRule(this, context.getIterationAlias());

      return query.execute(context.getSeeds(),
         new UnresolvedMastersHandler(context, collector)).getResolvedMasters();
   }

   public void resolveAttributes(NavigatorQuery query) throws WTException
   {
      // Resolves the iterated class first, then each exclude filter's attributes.
      query.resolveAttribute(new AttributeAlias(query.getIteratedClass()));
      for (Filter filter : getFilters())
      {
         filter.resolveAttributes(query);
      }
   }

   public void build(NavigatorQuery query) throws WTException
   {
      // Adds the rule's own config-spec entry before the exclude filters build their parts.
      buildRule(query);
      for (Filter filter : getFilters())
      {
         filter.build(query);
      }
   }

   public abstract void buildRule(NavigatorQuery query) throws WTException;

   protected void buildRule(NavigatorQuery query, String func, Object... args)
   {
      StringBuilder sb = new StringBuilder(func).append("(");
      QueryBuilder builder = query.getBuilder();
      // Two args give "func(:a, :b)", where a and b are names from generateParamaterName, each
      // bound to its argument; no args give "func()".
      for (int i = 0; i < args.length; i++)
      {
         if (i > 0)
         {
            sb.append(", ");
         }
         String param = builder.generateParamaterName();
         builder.addParameterValue(param, args[i]);
         sb.append(":").append(param);
      }
      sb.append(")");

      builder.addConfigSpecRule(sb.toString());
   }

   protected abstract void build(BuildContext context) throws WTException;

   protected void buildRule(BuildContext context, String func, Object... args)
   {
      // Delegates to the StringQueryBuilder overload, which formats the text the same way.
      buildRule(context.getBuilder(), func, args);
   }

   protected void buildRule(StringQueryBuilder builder, String func, Object... args)
   {
      StringBuilder sb = new StringBuilder(func).append("(");
      for (int i = 0; i < args.length; i++)
      {
         if (i > 0)
         {
            sb.append(", ");
         }
         String param = builder.generateParamaterName();
         builder.addParameterValue(param, args[i]);
         sb.append(":").append(param);
      }
      sb.append(")");

      builder.addConfigSpecRule(sb.toString());
   }
}
