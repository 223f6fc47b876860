package wt.epm.navigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import wt.util.WTException;

/**
 * The rows a navigation returns, in the columns of its selector.
 */
public abstract class NavigationResult
{
   private String name;

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public abstract Selector getSelector();

   /**
    * @return the rows with every column the navigation selected, its own keys included
    */
   public abstract Iterator<Object[]> rowIterator() throws WTException;

   /**
    * @return the rows in the columns asked for
    */
   public List<Object[]> getRows() throws WTException
   {
      List<Object[]> rows = new ArrayList<Object[]>();
      int size = getSelector().getMarkedSize();
      for (Iterator<Object[]> i = rowIterator(); i.hasNext();) {
         Object[] row = i.next();
         rows.add(size >= 0 && size < row.length ? Arrays.copyOf(row, size) : row);
      }
      return rows;
   }
}
