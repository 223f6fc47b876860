package wt.epm.navigator.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import wt.epm.navigator.Filter;
import wt.epm.navigator.query.NavigatorQuery;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * Resolves a master to the iteration of it that a cache already holds, so that a navigation goes on with the
 * iterations it has collected; masters without one are left to the next rule.
 */
public class UseIterationInCache extends FilterConfigRule
{
   /**
    * The iterations at hand.
    */
   public interface IterationCache
   {
      /**
       * @return the iterations held of the masters
       */
      WTSet getIterations(WTCollection masters);
   }

   private final IterationCache cache;

   public UseIterationInCache(IterationCache cache, Filter... exclude)
   {
      super(exclude);
      this.cache = cache;
   }

   protected UseIterationInCache(UseIterationInCache rule)
   {
      super(rule);
      this.cache = rule.cache;
   }

   @Override
   public UseIterationInCache duplicate()
   {
      return new UseIterationInCache(this);
   }

   @Override
   public Filter prepareFilter(NavigatorQuery query) throws WTException
   {
      return null;
   }

   @Override
   public List<ResultFilter> prepareResultFilters(NavigatorQuery query) throws WTException
   {
      return Collections.<ResultFilter>singletonList(new InCache(cache));
   }

   private static class InCache implements ResultFilter
   {
      private final IterationCache cache;

      InCache(IterationCache cache)
      {
         this.cache = cache;
      }

      @Override
      public List<Object[]> filterResults(List<Object[]> result, int iterationIdx) throws WTException
      {
         WTSet masters = new WTHashSet();
         for (Object[] row : result) {
            masters.add(((Iterated) row[iterationIdx]).getMasterReference());
         }
         WTSet iterations = masters.isEmpty() ? masters : cache.getIterations(masters);
         List<Object[]> kept = new ArrayList<Object[]>();
         for (Object[] row : result) {
            if (iterations.contains(row[iterationIdx])) {
               kept.add(row);
            }
         }
         return kept;
      }

      @Override
      public ResultFilter duplicate()
      {
         return new InCache(cache);
      }
   }
}
