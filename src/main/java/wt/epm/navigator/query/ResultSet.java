package wt.epm.navigator.query;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wt.epm.navigator.NavigationResult;
import wt.epm.navigator.Selector;

/**
 * Rows collected as they come, in the columns of a selector.
 */
public class ResultSet extends NavigationResult implements ResultCollector
{
   private final NavigationResult parent;
   private final Selector selector;
   private final List<Object[]> rows = new ArrayList<Object[]>();

   public ResultSet(NavigationResult parent, Selector selector)
   {
      this.parent = parent;
      this.selector = selector;
   }

   public NavigationResult getParent()
   {
      return parent;
   }

   @Override
   public Selector getSelector()
   {
      return selector;
   }

   public void addRow(Object[] row)
   {
      rows.add(row);
   }

   @Override
   public Iterator<Object[]> rowIterator()
   {
      return rows.iterator();
   }
}
