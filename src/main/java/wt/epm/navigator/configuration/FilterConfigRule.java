/*
 * Resolves iterations with plain query filters instead of a config spec. process copies the
 * context query, drops its configuration rule, and adds the exclude filters plus the subclass's
 * prepareFilter result. It then runs the query for the seeds. Rows go through an
 * UnresolvedMastersHandler, which forwards them and records their masters. When result filters
 * exist, every row is first buffered in a FilterAdapter, passed through the filter chain, and only
 * the survivors reach the handler.
 */
package wt.epm.navigator.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import wt.epm.navigator.Filter;
import wt.epm.navigator.query.ConfigurationHandler;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.navigator.query.ResultCollector;
import wt.fc.collections.WTSet;
import wt.util.WTException;

public abstract class FilterConfigRule extends AbstractConfigRule
{
   /**
    * Caller-supplied result filters; they run after the subclass's own filters from
    * prepareResultFilters.
    */
   private List<ResultFilter> resultFilter = new ArrayList<>();

   /**
    * Adds result-filter(s) to configurationRule. Result-filters are applied
    * after database-query successfully finished
    */
   public void filterResultsBy(ResultFilter... filter)
   {
      // Appends in argument order; the same filter may be added more than once.
      resultFilter.addAll(Arrays.asList(filter));
   }

   /**
    * Returns result-filters
    */
   public List<ResultFilter> getResultFilters()
   {
      return Collections.unmodifiableList(resultFilter);
   }

   /**
    * Creates new FilterConfigRule
    */
   public FilterConfigRule(Filter... filter)
   {
      super(filter);
   }

   protected FilterConfigRule(FilterConfigRule rule)
   {
      super(rule);
      for (ResultFilter filter : rule.getResultFilters())
      {
         // Each result filter is duplicated, so the copy and the original never share filter
         // instances.
         resultFilter.add(filter.duplicate());
      }
   }

   @Override
   public abstract FilterConfigRule duplicate();

   @Override
   public WTSet process(ConfigurationHandler.ConfigurationContext context, ResultCollector collector)
      throws WTException
   {
      // Works on a copy so the shared context query keeps its configuration rule and filters for
      // other rules.
      NavigatorQuery query = context.getQuery().duplicate();
      // Clearing the rule leaves iteration selection to the filters added below.
      query.setConfigurationRule(null, context.getIterationAlias());

      applyFilters(query);

      // Order matters: the subclass's filters come first, then those from filterResultsBy.
      List<ResultFilter> filter = collectResultFilters(query);
      UnresolvedMastersHandler resultHandler = new UnresolvedMastersHandler(context, collector);
      // Without result filters, rows stream straight to the handler and nothing is buffered.
      if (!filter.isEmpty())
      {
         FilterAdapter filterResults = new FilterAdapter(query, filter, resultHandler);
         query.execute(context.getSeeds(), filterResults);
         // Must run after execute, because addRow only buffers and forwards nothing.
         filterResults.filterResults();
      }
      else
      {
         query.execute(context.getSeeds(), resultHandler);
      }

      return resultHandler.getResolvedMasters();
   }

   private void applyFilters(NavigatorQuery query) throws WTException
   {
      query.addFilters(getFilters());

      Filter filter = prepareFilter(query);
      if (filter != null)
      {
         query.addFilters(filter);
      }
   }

   private List<ResultFilter> collectResultFilters(NavigatorQuery query)
      throws WTException
   {
      List<ResultFilter> filter = new ArrayList<ResultFilter>();

      filter.addAll(prepareResultFilters(query));
      filter.addAll(getResultFilters());

      return filter;
   }

   /**
    * Return null to add no rule-specific filter.
    */
   public abstract Filter prepareFilter(NavigatorQuery query) throws WTException;

   public abstract List<ResultFilter> prepareResultFilters(NavigatorQuery query)
      throws WTException;

   private static class FilterAdapter implements ResultCollector
   {
      private List<Object[]> rows;
      private List<ResultFilter> filters;
      private ResultCollector collector;
      private int iterationIndex;

      private FilterAdapter(NavigatorQuery query, List<ResultFilter> filter,
         ResultCollector collector)
      {
         filters = filter;
         this.collector = collector;
         rows = new ArrayList<>();

         // Column of the iterated object in each row, handed to every ResultFilter.
         iterationIndex = query.getSelector().getIndexOf(query.getIteratedClass());
      }

      @Override
      public void addRow(Object[] values) throws WTException
      {
         rows.add(values);
      }

      public void filterResults() throws WTException
      {
         List<Object[]> result = rows;
         for (ResultFilter filter : filters)
         {
            // Each filter sees only the previous filter's output: if A keeps 5 of 8 rows, B
            // filters those 5.
            result = filter.filterResults(result, iterationIndex);
         }
         for (Object[] values : result)
         {
            collector.addRow(values);
         }
      }
   }

}
