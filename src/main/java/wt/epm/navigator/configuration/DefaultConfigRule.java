package wt.epm.navigator.configuration;

import wt.epm.navigator.BuildContext;
import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.Filter;
import wt.epm.navigator.filter.CompoundExpression;
import wt.epm.navigator.filter.Expressions;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.util.EPMContainerHelper;
import wt.epm.util.log.EPMLogHelper;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

/**
 * The rule for masters that no other rule resolves: their latest iteration; in a project
 * context, one in the project or in PDM.
 */
public class DefaultConfigRule extends StandardConfigRule
{
   private static final String LATEST = "latest";

   private final WTContainerRef context;

   public DefaultConfigRule(WTContainerRef context, Filter... exclude)
   {
      super(exclude);
      this.context = context;
   }

   protected DefaultConfigRule(DefaultConfigRule rule)
   {
      super(rule);
      context = rule.context;
   }

   @Override
   public DefaultConfigRule duplicate()
   {
      return new DefaultConfigRule(this);
   }

   @Override
   public void resolveAttributes(NavigatorQuery query) throws WTException
   {
      super.resolveAttributes(query);
      Filter inContext = getContextFilter(query.getIteratedClass());
      if (inContext != null) {
         inContext.resolveAttributes(query);
      }
   }

   @Override
   protected void build(BuildContext context) throws WTException
   {
      buildRule(context, LATEST);
   }

   @Override
   public void buildRule(NavigatorQuery query) throws WTException
   {
      buildRule(query, LATEST);
      Filter inContext = getContextFilter(query.getIteratedClass());
      if (inContext != null) {
         inContext.build(query);
      }
   }

   private Filter getContextFilter(ClassAlias iteratedClass)
   {
      if (context == null || !EPMContainerHelper.isProject(context)) {
         return null;
      }
      return new Filter(new CompoundExpression(Expressions.inProject(context, iteratedClass), Filter.Condition.OR,
            Expressions.inPDM(iteratedClass)));
   }

   @Override
   protected String optionsToString()
   {
      String value = super.optionsToString();
      if (context == null) {
         return value;
      }
      return "context=" + EPMLogHelper.toString(context) + (value.isEmpty() ? "" : ", " + value);
   }
}
