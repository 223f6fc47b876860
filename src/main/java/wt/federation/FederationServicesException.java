package wt.federation;

import wt.util.WTException;

public class FederationServicesException extends WTException {

   static final long serialVersionUID = 1;

   public FederationServicesException(String msg) {
      super(msg);
   }

   public FederationServicesException(Throwable nestedThrowable) {
      super(nestedThrowable);
   }

   public FederationServicesException(String resourceBundle, String messageKey, Object[] textInserts) {
      super(resourceBundle, messageKey, textInserts);
   }

   public FederationServicesException(Throwable nestedThrowable, String resourceBundle, String messageKey, Object[] textInserts) {
      super(nestedThrowable, resourceBundle, messageKey, textInserts);
   }
}
