/*
 * Filter-based rule that keeps iterations stored in PDM and drops working copies. It adds no
 * result filters of its own.
 */
package wt.epm.navigator.configuration;

import java.util.Collections;
import java.util.List;

import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.Filter;
import wt.epm.navigator.Filters;
import wt.epm.navigator.filter.Expressions;
import wt.epm.navigator.query.NavigatorQuery;
import wt.util.WTException;

public class PDMConfigRule extends FilterConfigRule
{
   public PDMConfigRule(Filter... exclude)
   {
      super(exclude);
   }

   @Override
   public PDMConfigRule duplicate()
   {
      return new PDMConfigRule(this);
   }

   protected PDMConfigRule(PDMConfigRule rule)
   {
      super(rule);
   }

   @Override
   public Filter prepareFilter(NavigatorQuery query) throws WTException
   {
      ClassAlias iteratedClass = query.getIteratedClass();
      // Builds excludeWorkingCopies AND inPDM on the query's iterated class.
      return new Filter(Filters.excludeWorkingCopies(iteratedClass), Filter.Condition.AND, new Filter(
         Expressions.inPDM(iteratedClass)));
   }

   @Override
   public List<ResultFilter> prepareResultFilters(NavigatorQuery query)
      throws WTException
   {
      return Collections.emptyList();
   }
}
