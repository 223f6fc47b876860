package wt.util;

import java.io.IOException;

public class WTIOException extends IOException {

   static final long serialVersionUID = 1;

   public WTIOException(String msg, Throwable cause) {
      super(msg, cause);
   }
}
