package wt.boot;

import java.io.IOException;

public class UnsupportedContentTypeException extends IOException {

   static final long serialVersionUID = 1;

   public UnsupportedContentTypeException(String contentType) {
      super(contentType);
   }
}
