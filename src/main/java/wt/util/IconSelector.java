package wt.util;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

public class IconSelector implements Serializable {

   static final long serialVersionUID = 1;

   private final String iconLocation;
   private Vector<String> adornments = new Vector<String>();

   public IconSelector(String iconLocation) {
      this.iconLocation = iconLocation;
   }

   public void addAdornment(String adornment) {
      if (!adornments.contains(adornment))
         adornments.add(adornment);
   }

   public boolean hasAdornment(String adornment) {
      return adornments.contains(adornment);
   }

   public Vector<String> getAdornments() {
      return adornments;
   }

   public void setAdornments(List<String> adornments) {
      this.adornments = new Vector<String>(adornments);
   }

   public boolean isResourceKey() {
      return iconLocation.indexOf('/') >= 0;
   }

   public String getIconKey() {
      if (adornments.isEmpty())
         return iconLocation;
      StringBuilder sb = new StringBuilder(iconLocation);
      for (String adornment : adornments)
         sb.append('+').append(adornment);
      return sb.toString();
   }
}
