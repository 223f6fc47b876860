package wt.federation;

import java.io.Serializable;

public class FederatedHttpResponse implements Serializable {

   static final long serialVersionUID = 1;

   private final int status;
   private final String message;
   private final FederatedHttpBodyPart content;

   public FederatedHttpResponse(int status, String message, FederatedHttpBodyPart content) {
      this.status = status;
      this.message = message;
      this.content = content;
   }

   public int getStatus() {
      return status;
   }

   public String getMessage() {
      return message;
   }

   public FederatedHttpBodyPart getContent() {
      return content;
   }
}
