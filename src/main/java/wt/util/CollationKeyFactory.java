package wt.util;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Locale;

public class CollationKeyFactory {

   private final Locale locale;
   private final Collator collator;

   public CollationKeyFactory() {
      this(WTContext.getContext().getLocale());
   }

   public CollationKeyFactory(Locale locale) {
      this.locale = locale;
      this.collator = Collator.getInstance(locale);
   }

   public String getCollationString(Object object) {
      if (object == null)
         return "";
      if (object instanceof LocalizableMessage)
         return ((LocalizableMessage) object).getLocalizedMessage(locale);
      return object.toString();
   }

   public CollationKey getCollationKey(Object object) {
      return collator.getCollationKey(getCollationString(object));
   }
}
