package com.infoengine.procunit;

import java.util.Properties;

import com.infoengine.log.LogWriter;
import com.infoengine.object.IeRequest;
import com.infoengine.object.factory.Request;
import com.infoengine.util.IEException;

public interface IeMultithreadedProcessor {

   public void initialize(String serviceName, LogWriter log);

   public void initialize(String serviceName, Properties properties, LogWriter log);

   public IeRequest processRequest(Request request) throws IEException;
}
