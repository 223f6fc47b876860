package com.infoengine.object.factory;

import java.io.Serializable;

import com.infoengine.object.IeRequest;

public class Request implements Serializable {

   static final long serialVersionUID = 1;

   private final IeRequest request;

   public Request(IeRequest request) {
      this.request = request;
   }

   public IeRequest getRequest() {
      return request;
   }
}
