package wt.util;

import java.text.CollationKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SortedEnumeration implements Enumeration {

   private final List<Object> elements = new ArrayList<Object>();
   private int cursor = 0;

   public SortedEnumeration(Enumeration enumeration, CollationKeyFactory factory) {
      List<Object[]> keyed = new ArrayList<Object[]>();
      while (enumeration.hasMoreElements()) {
         Object o = enumeration.nextElement();
         keyed.add(new Object[] { factory.getCollationKey(o), o });
      }
      keyed.sort((a, b) -> ((CollationKey) a[0]).compareTo((CollationKey) b[0]));
      for (Object[] pair : keyed)
         elements.add(pair[1]);
   }

   public boolean hasMoreElements() {
      return cursor < elements.size();
   }

   public Object nextElement() {
      if (cursor >= elements.size())
         throw new java.util.NoSuchElementException();
      return elements.get(cursor++);
   }

   public int size() {
      return elements.size();
   }
}
