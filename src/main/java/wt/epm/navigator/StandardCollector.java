package wt.epm.navigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import wt.epm.navigator.query.ResultGraph;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTValuedMap;
import wt.navigation.NavigationUnit;
import wt.util.WTException;

/**
 * Keeps the results of a navigation: that of the relationship navigated (no name) and those of
 * the relationships included or joined to it, under their names.
 */
public class StandardCollector implements Collector
{
   private final Selector defaultSelector;
   private final List<NavigationResult> results = new ArrayList<NavigationResult>();

   public StandardCollector()
   {
      this(new Selector());
   }

   public StandardCollector(Selector defaultSelector)
   {
      this.defaultSelector = defaultSelector;
   }

   public void addResult(NavigationResult result)
   {
      results.add(result);
   }

   public Selector getDefaultSelector()
   {
      return defaultSelector;
   }

   private List<Object[]> getRows(String... names) throws WTException
   {
      List<Object[]> rows = new ArrayList<Object[]>();
      List<String> named = Arrays.asList(names);
      for (NavigationResult result : results) {
         if (result.getName() == null || named.contains(result.getName())) {
            rows.addAll(result.getRows());
         }
      }
      return rows;
   }

   /**
    * @return the rows of the relationship navigated, in the columns asked for
    */
   public List<Object[]> getRawResults() throws WTException
   {
      return getRows();
   }

   /**
    * @return the navigation units of the traced results, with the elements that their filters retain
    */
   public List<NavigationUnit> getNavigationUnits() throws WTException
   {
      List<NavigationUnit> units = new ArrayList<NavigationUnit>();
      for (NavigationResult result : results) {
         if (result instanceof ResultGraph) {
            units.addAll(((ResultGraph) result).getNavigationUnits(NavigationResult.FilterMode.RETAINED));
         }
      }
      return units;
   }

   /**
    * Adds every value of every row to the collection.
    */
   @SuppressWarnings("unchecked")
   public <T extends Collection> T getResults(T collection) throws WTException
   {
      for (Object[] row : getRows()) {
         for (Object value : row) {
            if (value != null) {
               collection.add(value);
            }
         }
      }
      return collection;
   }

   /**
    * Maps the first column of the rows to the rest: in a valued map to one value, else to a set.
    */
   public <T extends Map> T getResults(T map) throws WTException
   {
      return getResults(map, !(map instanceof WTValuedMap));
   }

   /**
    * Maps the first column of the rows to the second column, or to the rest of the row when it has
    * more columns.
    * @param multiValued whether each key maps to the set of its values, else to one value
    * @param names the included or joined results whose rows are mapped as well
    */
   @SuppressWarnings("unchecked")
   public <T extends Map> T getResults(T map, boolean multiValued, String... names) throws WTException
   {
      for (Object[] row : getRows(names)) {
         if (row.length < 2 || row[0] == null) {
            continue;
         }
         Object value = row.length == 2 ? row[1] : Arrays.copyOfRange(row, 1, row.length);
         if (!multiValued) {
            map.put(row[0], value);
            continue;
         }
         Collection<Object> values = (Collection<Object>) map.get(row[0]);
         if (values == null) {
            values = isReference(value) ? new WTHashSet() : new HashSet<Object>();
            map.put(row[0], values);
         }
         if (value != null) {
            values.add(value);
         }
      }
      return map;
   }

   private static boolean isReference(Object value)
   {
      return value instanceof Persistable || value instanceof WTReference || value instanceof QueryKey;
   }
}
