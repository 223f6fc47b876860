/*
 * Final fallback that returns rows for masters no earlier rule resolved. When any are left, it
 * copies the context query and removes its configuration and the iteration alias's filters. It
 * swaps the other-side selection for the other-side master and restricts that master's id to the
 * unresolved ids. Rows go straight to the collector, and the rule reports every unresolved master
 * as its result.
 */
package wt.epm.navigator.configuration;

import java.util.List;

import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.Configuration;
import wt.epm.navigator.Filter;
import wt.epm.navigator.SelectItem;
import wt.epm.navigator.Selector;
import wt.epm.navigator.query.ConfigurationHandler;
import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.navigator.query.ResultCollector;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.util.WTException;

public class ReturnUnresolvedMasters extends AbstractConfigRule
{
   /**
    * Creates new ReturnUnresolvedMasters
    */
   public ReturnUnresolvedMasters()
   {
      super();
   }

   protected ReturnUnresolvedMasters(ReturnUnresolvedMasters rule)
   {
      super(rule);
   }

   @Override
   public Configuration.Rule duplicate()
   {
      return new ReturnUnresolvedMasters(this);
   }

   @Override
   public WTSet process(ConfigurationHandler.ConfigurationContext context, ResultCollector collector)
      throws WTException
   {
      WTSet unresolvedMasters = context.getUnresolvedMasters();
      // With nothing unresolved no query runs, and an empty copy is returned.
      if (!unresolvedMasters.isEmpty())
      {
         NavigatorQuery query = context.getQuery().duplicate();
         query.clearConfiguration();
         // Removes the iteration alias's filters so rows come back for masters with no matching
         // iteration.
         query.removeFilters(context.getIterationAlias());

         List<SelectItem> items = query.getSelector().getSelectedItems();
         Selector selector = new Selector();
         for (SelectItem item : items)
         {
            // OTHERSIDE is replaced by a selection of OTHERSIDE_MASTER; all other items are kept
            // in order.
            if (item.equals(SelectItem.OTHERSIDE))
            {
               selector = selector.selectObject(ClassAlias.OTHERSIDE_MASTER);
            }
            else
            {
               selector = selector.select(item);
            }
         }

         query.setSelector(selector);
         String longId = "thePersistInfo.theObjectIdentifier.id";
         // Limits rows to the unresolved master ids via an IN condition on the persistent object
         // id.
         query.addFilters(new Filter(ClassAlias.OTHERSIDE_MASTER, longId, Filter.Condition.IN,
            unresolvedMasters.toIdArray()));

         query.execute(context.getSeeds(), collector);
      }

      // Returns every unresolved master whether or not a row came back for it, as a new set.
      return new WTHashSet(unresolvedMasters);
   }
}
