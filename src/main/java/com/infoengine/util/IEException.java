package com.infoengine.util;

import java.util.Locale;

import wt.util.LocalizableMessage;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;

public class IEException extends Exception implements LocalizableMessage {

   static final long serialVersionUID = 1;

   private final WTMessage message;
   private final String plainMessage;

   public IEException(Throwable nestedThrowable) {
      super(nestedThrowable);
      this.message = null;
      this.plainMessage = null;
   }

   public IEException(Throwable nestedThrowable, String msg) {
      super(msg, nestedThrowable);
      this.message = null;
      this.plainMessage = msg;
   }

   public IEException(String resourceBundle, String messageKey, Object[] textInserts) {
      super();
      this.message = new WTMessage(resourceBundle, messageKey, textInserts);
      this.plainMessage = null;
   }

   public IEException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts) {
      super(nestedThrowable);
      this.message = new WTMessage(resourceBundle, messageKey, textInserts);
      this.plainMessage = null;
   }

   public Throwable getNestedThrowable() {
      return getCause();
   }

   public String getLocalizedMessage(Locale locale) {
      Throwable nested = getCause();
      String nestedText = (nested == null) ? null
            : (nested instanceof LocalizableMessage) ? ((LocalizableMessage) nested).getLocalizedMessage(locale) : nested.toString();
      String text = (message != null) ? message.getLocalizedMessage(locale) : plainMessage;
      if (text == null)
         return nestedText;
      return (nestedText == null) ? text : text + WTException.getNestedExceptionString(text) + nestedText;
   }

   public String getLocalizedMessage() {
      return getLocalizedMessage(WTContext.getContext().getLocale());
   }

   public String getMessage() {
      return getLocalizedMessage(Locale.getDefault());
   }
}
