package wt.clients.util;

import java.awt.Image;

public class WTCell {

   private final WTMultiList list;
   private final String text;
   private final Image image;
   private final Object object;

   public WTCell( WTMultiList list, String text, Object object ) {
      this( list, text, null, object );
   }

   public WTCell( WTMultiList list, String text, Image image, Object object ) {
      this.list = list;
      this.text = text;
      this.image = image;
      this.object = object;
   }

   public String getText() {
      return text;
   }

   public Image getImage() {
      return image;
   }

   public Object getObject() {
      return object;
   }
}
