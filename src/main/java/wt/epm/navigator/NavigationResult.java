package wt.epm.navigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import wt.epm.navigator.query.ResultGraph;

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

   /**
    * Which elements of a result graph the navigation units hold and which edges lead on to the next level.
    */
   public enum FilterMode
   {
      /** every element, every edge followed */
      ALL
      {
         @Override
         boolean retains(ResultGraph.Element element)
         {
            return true;
         }

         @Override
         boolean traverses(ResultGraph.Edge edge)
         {
            return true;
         }
      },
      /** the elements that the filters retain, followed where they traverse */
      RETAINED
      {
         @Override
         boolean retains(ResultGraph.Element element)
         {
            return element.retain();
         }

         @Override
         boolean traverses(ResultGraph.Edge edge)
         {
            return edge.traverse() && edge.getChild().traverse();
         }
      };

      abstract boolean retains(ResultGraph.Element element);

      abstract boolean traverses(ResultGraph.Edge edge);

      public <T extends ResultGraph.Element> Set<T> retain(Set<T> elements)
      {
         Set<T> result = new LinkedHashSet<T>();
         for (T element : elements) {
            if (retains(element)) {
               result.add(element);
            }
         }
         return result;
      }

      public Set<ResultGraph.Edge> traverse(Set<ResultGraph.Edge> edges)
      {
         Set<ResultGraph.Edge> result = new LinkedHashSet<ResultGraph.Edge>();
         for (ResultGraph.Edge edge : edges) {
            if (traverses(edge)) {
               result.add(edge);
            }
         }
         return result;
      }
   }
}
