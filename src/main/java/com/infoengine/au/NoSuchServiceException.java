package com.infoengine.au;

import com.infoengine.util.IEException;

public class NoSuchServiceException extends IEException {

   static final long serialVersionUID = 1;

   public NoSuchServiceException(String serviceName) {
      super(null, serviceName);
   }
}
