package com.infoengine.au;

import com.infoengine.util.IEException;

public class SocketAccessException extends IEException {

   static final long serialVersionUID = 1;

   public SocketAccessException(Throwable nestedThrowable, String message) {
      super(nestedThrowable, message);
   }
}
