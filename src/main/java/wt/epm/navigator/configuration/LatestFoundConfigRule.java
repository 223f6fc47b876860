package wt.epm.navigator.configuration;

import wt.epm.navigator.BuildContext;
import wt.epm.navigator.Filter;
import wt.epm.navigator.query.NavigatorQuery;
import wt.util.WTException;

/**
 * Resolves each master to the latest of its iterations that the query finds (the query
 * language's latestFound).
 */
public class LatestFoundConfigRule extends StandardConfigRule
{
   private static final String LATEST_FOUND = "latestFound";

   public LatestFoundConfigRule(Filter... exclude)
   {
      super(exclude);
   }

   protected LatestFoundConfigRule(LatestFoundConfigRule rule)
   {
      super(rule);
   }

   @Override
   public LatestFoundConfigRule duplicate()
   {
      return new LatestFoundConfigRule(this);
   }

   @Override
   protected void build(BuildContext context) throws WTException
   {
      buildRule(context, LATEST_FOUND);
   }

   @Override
   public void buildRule(NavigatorQuery query) throws WTException
   {
      buildRule(query, LATEST_FOUND);
   }
}
