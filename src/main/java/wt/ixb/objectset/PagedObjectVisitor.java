package wt.ixb.objectset;

public abstract class PagedObjectVisitor implements ObjectVisitor {
   private final WTHashSet resultSet;
   protected final int pageSize;

   protected PagedObjectVisitor(WTHashSet resultSet, int pageSize) {
      this.resultSet = resultSet;
      this.pageSize = pageSize;
   }

   public WTHashSet getResultSet() {
      return resultSet;
   }
}
