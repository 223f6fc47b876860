package wt.epm.navigator.query;

import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.CollectionSeedSource;
import wt.epm.navigator.NavigationResult;
import wt.epm.navigator.Selector;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.util.WTException;

/**
 * Follows a relationship level by level: the other side objects of a level seed the next.
 */
public class Tracer
{
   private final RelationshipHandler handler;

   public Tracer(RelationshipHandler handler)
   {
      this.handler = handler;
   }

   /**
    * @param expandOnce whether an object reached again is not navigated from again
    * @param levels the levels to follow; below 0 until no new objects are reached
    * @return the rows of all levels, in the columns of the handler's selector
    */
   public NavigationResult trace(WTCollection seeds, boolean expandOnce, int levels) throws WTException
   {
      Selector selector = handler.getSelector();
      final ResultSet result = new ResultSet(null, selector);
      final int otherSide = selector.getIndexOf(ClassAlias.OTHERSIDE);
      final WTHashSet reached = new WTHashSet(seeds);
      final boolean once = expandOnce;
      WTCollection current = seeds;
      for (int level = 0; (levels < 0 || level < levels) && !current.isEmpty(); level++) {
         final WTHashSet next = new WTHashSet();
         handler.process(new CollectionSeedSource(current), new ResultCollector() {
            public void addRow(Object[] row) throws WTException {
               result.addRow(row);
               Object object = otherSide < 0 ? null : row[otherSide];
               if (object instanceof Persistable && (reached.add(object) || (!once && levels >= 0))) {
                  next.add(object);
               }
            }
         });
         current = next;
      }
      return result;
   }
}
