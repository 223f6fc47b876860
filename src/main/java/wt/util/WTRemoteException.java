package wt.util;

import java.rmi.RemoteException;
import java.util.Locale;

public class WTRemoteException extends RemoteException implements LocalizableMessage {

   static final long serialVersionUID = 1;

   public WTRemoteException(String s, Throwable cause) {
      super(s, cause);
   }

   public static RemoteException newRemoteException(String s, Throwable cause) {
      return new WTRemoteException(s, cause);
   }

   public String getLocalizedMessage(Locale locale) {
      Throwable cause = getCause();
      if (cause instanceof LocalizableMessage) {
         String nested = ((LocalizableMessage) cause).getLocalizedMessage(locale);
         String s = super.getMessage();
         if (s == null || s.length() == 0 || s.startsWith(cause.toString()))
            return nested;
         int i = s.indexOf("; nested exception is:");
         if (i >= 0)
            s = s.substring(0, i);
         return s + WTException.getNestedExceptionString(s) + nested;
      }
      return getMessage();
   }

   public String getLocalizedMessage() {
      return getLocalizedMessage(WTContext.getContext().getLocale());
   }
}
