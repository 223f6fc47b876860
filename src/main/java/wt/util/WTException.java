package wt.util;

import java.util.Locale;

public class WTException extends Exception implements LocalizableMessage {

   static final long serialVersionUID = 1;

   public static final String TOSTRING_LINE_SEPARATOR = System.getProperty("line.separator", "\n");

   public static final String LINE_SEPARATOR = TOSTRING_LINE_SEPARATOR;

   private static final String RESOURCE = "wt.util.utilResource";

   private LocalizableMessage localizableMessage;
   private String plainMessage;
   private Object[] messages;

   public WTException() {
      super();
   }

   public WTException(String msg) {
      super(msg);
      plainMessage = msg;
   }

   public WTException(Throwable nestedThrowable) {
      super(nestedThrowable);
   }

   public WTException(Throwable nestedThrowable, String msg) {
      super(msg, nestedThrowable);
      plainMessage = msg;
   }

   public WTException(String resourceBundle, String messageKey, Object[] textInserts) {
      super();
      localizableMessage = new WTMessage(resourceBundle, messageKey, textInserts);
   }

   public WTException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts) {
      super(nestedThrowable);
      localizableMessage = new WTMessage(resourceBundle, messageKey, textInserts);
   }

   public WTException(String resourceBundle, String messageKey, Object[] textInserts, Object[] additionalMessages) {
      super();
      localizableMessage = new WTMessage(resourceBundle, messageKey, textInserts);
      this.messages = additionalMessages;
   }

   public WTException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts, Object[] additionalMessages) {
      super(nestedThrowable);
      localizableMessage = new WTMessage(resourceBundle, messageKey, textInserts);
      this.messages = additionalMessages;
   }

   public WTException(WTMessage message) {
      super();
      localizableMessage = message;
   }

   public WTException(Throwable nestedThrowable, WTMessage message) {
      super(nestedThrowable);
      localizableMessage = message;
   }

   public WTException(Object[] messages) {
      super();
      this.messages = messages;
   }

   public WTException(String msg, Object[] messages) {
      super(msg);
      plainMessage = msg;
      this.messages = messages;
   }

   public WTException(WTMessage message, Object[] additionalMessages) {
      super();
      localizableMessage = message;
      this.messages = additionalMessages;
   }

   public WTMessage getWTMessage() {
      return (localizableMessage instanceof WTMessage) ? (WTMessage) localizableMessage : null;
   }

   public Throwable getNestedThrowable() {
      return getCause();
   }

   public String getMessage() {
      return getLocalizedMessage(Locale.getDefault(), true);
   }

   public String getLocalizedMessage() {
      return getLocalizedMessage(null, true);
   }

   public String getLocalizedMessage(boolean includeNested) {
      return getLocalizedMessage(null, includeNested);
   }

   public String getLocalizedMessage(Locale locale) {
      return getLocalizedMessage(locale, true);
   }

   public String getLocalizedMessage(Locale locale, boolean includeNested) {
      if (locale == null)
         locale = WTContext.getContext().getLocale();
      String msg = plainMessage;
      if (localizableMessage != null)
         msg = localizableMessage.getLocalizedMessage(locale);
      if (messages != null)
         msg = (msg == null || msg.length() == 0) ? joinMessages(locale) : msg + TOSTRING_LINE_SEPARATOR + joinMessages(locale);
      if (!includeNested)
         return msg;
      Throwable nested = getCause();
      if (nested == null)
         return msg;
      String nestedMsg;
      if (nested instanceof LocalizableMessage)
         nestedMsg = ((LocalizableMessage) nested).getLocalizedMessage(locale);
      else
         nestedMsg = nested.toString();
      if (msg == null || msg.length() == 0)
         return nestedMsg;
      return msg + getNestedExceptionString(msg, locale) + nestedMsg;
   }

   public String getAdditionalMessages() {
      return getAdditionalMessages(null);
   }

   public String getAdditionalMessages(Locale locale) {
      if (messages == null)
         return null;
      if (locale == null)
         locale = WTContext.getContext().getLocale();
      return joinMessages(locale);
   }

   private String joinMessages(Locale locale) {
      StringBuilder sb = new StringBuilder();
      for (Object m : messages) {
         if (sb.length() > 0)
            sb.append(TOSTRING_LINE_SEPARATOR);
         sb.append((m instanceof LocalizableMessage) ? ((LocalizableMessage) m).getLocalizedMessage(locale) : String.valueOf(m));
      }
      return sb.toString();
   }

   public String toString() {
      String msg = getLocalizedMessage(false);
      String name = getClass().getName();
      return (msg != null && msg.length() != 0) ? name + ": " + msg : name;
   }

   public static String getNestedExceptionString(String message) {
      return getNestedExceptionString(message, null);
   }

   private static String getNestedExceptionString(String message, Locale locale) {
      String sep = (message != null && message.endsWith(TOSTRING_LINE_SEPARATOR)) ? "" : TOSTRING_LINE_SEPARATOR;
      return sep + WTMessage.getLocalizedMessage(RESOURCE, utilResource.NESTED_EXCEPTION, null, locale);
   }
}
