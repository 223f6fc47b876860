package wt.util;

public class WTInvalidParameterException extends WTRuntimeException {

   static final long serialVersionUID = 1;

   public WTInvalidParameterException(String msg) {
      super(msg);
   }

   public WTInvalidParameterException(Throwable nestedThrowable) {
      super(nestedThrowable);
   }

   public WTInvalidParameterException(Throwable nestedThrowable, String msg) {
      super(nestedThrowable, msg);
   }

   public WTInvalidParameterException(String resourceBundle, String messageKey, Object[] textInserts) {
      super(resourceBundle, messageKey, textInserts);
   }

   public WTInvalidParameterException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts) {
      super(nestedThrowable, resourceBundle, messageKey, textInserts);
   }
}
