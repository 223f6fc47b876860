package wt.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class LocalizableMessageCollection implements LocalizableMessage, Serializable {

   static final long serialVersionUID = 1;

   private static final String SEPARATOR = ", ";

   private final ArrayList<Object> messages;

   public LocalizableMessageCollection(Collection<?> messages) {
      this.messages = new ArrayList<Object>(messages);
   }

   public String getLocalizedMessage(Locale locale) {
      StringBuilder sb = new StringBuilder();
      for (Object message : messages) {
         if (sb.length() > 0)
            sb.append(SEPARATOR);
         if (message instanceof LocalizableMessage)
            sb.append(((LocalizableMessage) message).getLocalizedMessage(locale));
         else
            sb.append(message);
      }
      return sb.toString();
   }

   public String toString() {
      return getLocalizedMessage(WTContext.getContext().getLocale());
   }
}
