package com.infoengine.au;

import com.infoengine.util.IEException;

public class ServiceUnavailableException extends IEException {

   static final long serialVersionUID = 1;

   public ServiceUnavailableException(String serviceName) {
      super(null, serviceName);
   }
}
