package com.infoengine.procunit;

import java.security.cert.Certificate;

import com.infoengine.util.IEException;

public interface IeCertificateRetriever {

   public Certificate retrieveCertificate(String userEntry) throws IEException;
}
