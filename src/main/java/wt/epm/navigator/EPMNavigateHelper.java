package wt.epm.navigator;

import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.util.WTException;

/**
 * Navigates a relationship from seeds and returns the rows of the items collected.
 */
public class EPMNavigateHelper
{
   public static StandardCollector navigate(Persistable seed, Relationship relationship, CollectItem... items) throws WTException
   {
      return navigate(seed, relationship, 1, items);
   }

   public static StandardCollector navigate(WTCollection seeds, Relationship relationship, CollectItem... items) throws WTException
   {
      return navigate(seeds, relationship, 1, items);
   }

   public static StandardCollector navigate(Persistable seed, Relationship relationship, int levels, CollectItem... items) throws WTException
   {
      WTHashSet seeds = new WTHashSet();
      seeds.add(seed);
      return navigate(seeds, relationship, levels, items);
   }

   /**
    * @param levels the levels to navigate; below 0 until no new objects are reached
    */
   public static StandardCollector navigate(WTCollection seeds, Relationship relationship, int levels, CollectItem... items) throws WTException
   {
      StandardCollector collector = new StandardCollector(CollectItem.toSelector(items));
      new EPMNavigator(new EPMNavigatorSession(), collector).navigate(new CollectionSeedSource(seeds), relationship, levels);
      return collector;
   }

   public static StandardCollector navigateRecursively(Persistable seed, Relationship relationship, CollectItem... items) throws WTException
   {
      return navigate(seed, relationship, -1, items);
   }

   public static StandardCollector navigateRecursively(WTCollection seeds, Relationship relationship, CollectItem... items) throws WTException
   {
      return navigate(seeds, relationship, -1, items);
   }
}
