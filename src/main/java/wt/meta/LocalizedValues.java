package wt.meta;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;

public class LocalizedValues implements Serializable {

   static final long serialVersionUID = 1;

   private final Map<String, String> properties;

   public LocalizedValues(Map<String, String> properties) {
      this.properties = (properties != null) ? properties : new Hashtable<String, String>();
   }

   public Map<String, String> getProperties() {
      return properties;
   }

   public String getProperty(String key) {
      return properties.get(key);
   }

   private String getOrDisplay(String key) {
      String value = properties.get(key);
      return (value != null) ? value : getDisplay();
   }

   public String getDisplay() {
      return properties.get("display");
   }

   public String getAbbreviatedDisplay() {
      return getOrDisplay("abbreviatedDisplay");
   }

   public String getFullDisplay() {
      return getOrDisplay("fullDisplay");
   }

   public String getShortDescription() {
      return getOrDisplay("shortDescription");
   }

   public String getLongDescription() {
      return getOrDisplay("longDescription");
   }
}
