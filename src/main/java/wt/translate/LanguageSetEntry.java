package wt.translate;

import java.util.IllformedLocaleException;
import java.util.Locale;
import java.util.MissingResourceException;

public final class LanguageSetEntry {

   private static final LanguageSetEntry INSTANCE = new LanguageSetEntry(null, null);

   private final String internalName;
   private final String canonicalLanguageTag;

   private LanguageSetEntry(String internalName, String canonicalLanguageTag) {
      this.internalName = internalName;
      this.canonicalLanguageTag = canonicalLanguageTag;
   }

   public static LanguageSetEntry getInstance() {
      return INSTANCE;
   }

   public String getInternalName() {
      return internalName;
   }

   public String getCanonicalLanguageTag() {
      return canonicalLanguageTag;
   }

   public boolean isValidInternalName(String name) {
      return canonicalTag(name) != null;
   }

   public LanguageSetEntry validateInternalName(String name) {
      return new LanguageSetEntry(name, canonicalTag(name));
   }

   private static String canonicalTag(String name) {
      if (name == null || name.trim().length() == 0)
         return null;
      try {
         Locale locale = new Locale.Builder().setLanguageTag(name.trim().replace('_', '-')).build();
         if (locale.getLanguage().length() == 0 || locale.getISO3Language().length() == 0)
            return null;
         return locale.toLanguageTag();
      } catch (IllformedLocaleException | MissingResourceException e) {
         return null;
      }
   }
}
