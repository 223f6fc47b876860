package wt.util;

import java.io.IOException;

public class WrappedSocketException extends IOException {

   static final long serialVersionUID = 1;

   public WrappedSocketException(String msg, IOException cause) {
      super(msg, cause);
   }
}
