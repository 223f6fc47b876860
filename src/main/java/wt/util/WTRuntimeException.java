package wt.util;

import java.util.Locale;

public class WTRuntimeException extends RuntimeException implements LocalizableMessage {

   static final long serialVersionUID = 1;

   private final WTException wte;

   public WTRuntimeException(String msg) {
      super(msg);
      wte = new WTException(msg);
   }

   public WTRuntimeException(Throwable nestedThrowable) {
      super(nestedThrowable);
      wte = new WTException(nestedThrowable);
   }

   public WTRuntimeException(Throwable nestedThrowable, String msg) {
      super(msg, nestedThrowable);
      wte = new WTException(nestedThrowable, msg);
   }

   public WTRuntimeException(String resourceBundle, String messageKey, Object[] textInserts) {
      super();
      wte = new WTException(resourceBundle, messageKey, textInserts);
   }

   public WTRuntimeException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts) {
      super(nestedThrowable);
      wte = new WTException(nestedThrowable, resourceBundle, messageKey, textInserts);
   }

   public WTRuntimeException(WTMessage message) {
      super();
      wte = new WTException(message);
   }

   public WTRuntimeException(Throwable nestedThrowable, WTMessage message) {
      super(nestedThrowable);
      wte = new WTException(nestedThrowable, message);
   }

   public Throwable getNestedThrowable() {
      return getCause();
   }

   public String getMessage() {
      return wte.getMessage();
   }

   public String getLocalizedMessage() {
      return wte.getLocalizedMessage();
   }

   public String getLocalizedMessage(boolean includeNested) {
      return wte.getLocalizedMessage(includeNested);
   }

   public String getLocalizedMessage(Locale locale) {
      return wte.getLocalizedMessage(locale);
   }

   public String getLocalizedMessage(Locale locale, boolean includeNested) {
      return wte.getLocalizedMessage(locale, includeNested);
   }

   public String toString() {
      String msg = wte.getLocalizedMessage(false);
      String name = getClass().getName();
      return (msg != null && msg.length() != 0) ? name + ": " + msg : name;
   }
}
