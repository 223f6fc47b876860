package wt.ixb.util;

import java.util.Comparator;

public abstract class CommonObjectComparator implements Comparator<Object> {
  public abstract String getCompareImageAsString(Object o);

  public int compare(Object o1, Object o2) {
    return getCompareImageAsString(o1).compareTo(getCompareImageAsString(o2));
  }
}
