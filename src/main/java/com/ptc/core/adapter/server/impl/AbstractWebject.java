package com.ptc.core.adapter.server.impl;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.federation.FederationUtilities;
import wt.util.LocalizableMessage;
import wt.util.WTException;

public abstract class AbstractWebject {

   /**
    * Renders a value of a class as the text of a webject attribute.
    */
   public interface AttributeTranslator {

      public String toExternalForm(Object value, Locale locale) throws WTException;
   }

   private static final AttributeTranslator PERSISTABLE = (value, locale) -> FederationUtilities.getUfid((Persistable) value);
   private static final AttributeTranslator REFERENCE = (value, locale) -> FederationUtilities.getUfid((WTReference) value);
   private static final AttributeTranslator DATE = (value, locale) -> DateFormat
         .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale).format((Date) value);
   private static final AttributeTranslator ENUMERATED = (value, locale) -> ((EnumeratedType) value).getDisplay(locale);
   private static final AttributeTranslator MESSAGE = (value, locale) -> ((LocalizableMessage) value).getLocalizedMessage(locale);
   private static final AttributeTranslator TEXT = (value, locale) -> value.toString();

   public static AttributeTranslator getAttributeTranslator(Class valueClass) {
      if (Persistable.class.isAssignableFrom(valueClass))
         return PERSISTABLE;
      if (WTReference.class.isAssignableFrom(valueClass))
         return REFERENCE;
      if (Date.class.isAssignableFrom(valueClass))
         return DATE;
      if (EnumeratedType.class.isAssignableFrom(valueClass))
         return ENUMERATED;
      if (LocalizableMessage.class.isAssignableFrom(valueClass))
         return MESSAGE;
      return TEXT;
   }
}
