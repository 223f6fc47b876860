package wt.ixb.util;

public abstract class CommonObjectSorter {
  protected abstract CommonObjectComparator getCommonObjectComparator();
}
