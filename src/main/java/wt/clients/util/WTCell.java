package wt.clients.util;

public class WTCell {

   private final WTMultiList list;
   private final String text;
   private final Object object;

   public WTCell( WTMultiList list, String text, Object object ) {
      this.list = list;
      this.text = text;
      this.object = object;
   }

   public String getText() {
      return text;
   }

   public Object getObject() {
      return object;
   }
}
