package wt.util;

import java.io.Serializable;
import java.util.Locale;

public class LocaleIndependentMessage implements LocalizableMessage, Serializable {

   static final long serialVersionUID = 1;

   private final String message;

   public LocaleIndependentMessage(String message) {
      this.message = message;
   }

   public String getLocalizedMessage(Locale locale) {
      return message;
   }

   public String toString() {
      return message;
   }
}
