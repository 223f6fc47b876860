package wt.epm.navigator;

import java.io.Serializable;

public class CollectItem implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static final CollectItem SEED = new CollectItem(SelectItem.SEED);
   public static final CollectItem SEED_ID = new CollectItem(SelectItem.SEED_ID);
   public static final CollectItem LINK = new CollectItem(SelectItem.LINK);
   public static final CollectItem OTHERSIDE = new CollectItem(SelectItem.OTHERSIDE);
   public static final CollectItem OTHERSIDE_ID = new CollectItem(SelectItem.OTHERSIDE_ID);
   public static final CollectItem LINK_ANNOTATION = new CollectItem(SelectItem.LINK_ANNOTATION);

   private final SelectItem item;

   private CollectItem(SelectItem item)
   {
      this.item = item;
   }

   public static CollectItem attribute(ClassAlias alias, String attribute)
   {
      return new CollectItem(SelectItem.attribute(alias, attribute));
   }

   public SelectItem getSelectItem()
   {
      return item;
   }

   public static Selector toSelector(CollectItem... items)
   {
      Selector selector = new Selector();
      for (CollectItem item : items) {
         selector.select(item.item);
      }
      return selector;
   }

   @Override
   public boolean equals(Object o)
   {
      return o instanceof CollectItem && item.equals(((CollectItem) o).item);
   }

   @Override
   public int hashCode()
   {
      return item.hashCode();
   }

   @Override
   public String toString()
   {
      return item.toString();
   }
}
