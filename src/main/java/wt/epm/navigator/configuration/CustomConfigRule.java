/*
 * Filter-based rule that adds no query filter and no result filters of its own. Only the exclude
 * filters from the constructor and any result filters added through filterResultsBy shape the
 * query.
 */
package wt.epm.navigator.configuration;

import java.util.Collections;
import java.util.List;

import wt.epm.navigator.Filter;
import wt.epm.navigator.query.NavigatorQuery;
import wt.util.WTException;

public class CustomConfigRule extends FilterConfigRule
{
   public CustomConfigRule(Filter... exclude)
   {
      super(exclude);
   }

   @Override
   public CustomConfigRule duplicate()
   {
      return new CustomConfigRule(this);
   }

   protected CustomConfigRule(CustomConfigRule rule)
   {
      super(rule);
   }

   @Override
   public Filter prepareFilter(NavigatorQuery query) throws WTException
   {
      // Null makes FilterConfigRule.applyFilters skip the rule-specific filter.
      return null;
   }

   @Override
   public List<ResultFilter> prepareResultFilters(NavigatorQuery query)
      throws WTException
   {
      return Collections.emptyList();
   }
}
