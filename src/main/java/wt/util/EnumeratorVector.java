package wt.util;

import java.util.Enumeration;
import java.util.Vector;

public class EnumeratorVector extends Vector implements Enumeration {

   static final long serialVersionUID = 1;

   private int cursor = 0;

   public EnumeratorVector() {
      super();
   }

   public EnumeratorVector(java.util.Collection c) {
      super(c);
   }

   public boolean hasMoreElements() {
      return cursor < size();
   }

   public Object nextElement() {
      return elementAt(cursor++);
   }

   public void reset() {
      cursor = 0;
   }
}
