package com.infoengine.connector;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.cci.ResourceWarning;
import javax.resource.cci.ResultSetInfo;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class IeManagedConnectionFactory {

   static final String REQUEST = "request";
   static final String RESPONSE = "response";

   private static final Logger logger = Logger.getLogger(IeManagedConnectionFactory.class.getName());

   private final Properties properties = new Properties();

   public void setConnectionProperty(String name, String value) {
      properties.setProperty(name, value);
   }

   public void setLogLevel(String logLevel) {
      logger.setLevel(Level.toLevel(logLevel, logger.getLevel()));
   }

   public Object createConnectionFactory() {
      return new IeConnectionFactory((Properties) properties.clone());
   }

   static class IeConnectionFactory implements ConnectionFactory, RecordFactory {

      static final long serialVersionUID = 1;

      private final Properties properties;
      private final String[] urls;
      private final long[] badUntil;
      private Reference reference;

      IeConnectionFactory(Properties properties) {
         this.properties = properties;
         this.urls = properties.getProperty("ConnectionURL").trim().split("[\\s,]+");
         this.badUntil = new long[urls.length];
      }

      public Connection getConnection() {
         return getConnection(new IeConnectionSpec());
      }

      public Connection getConnection(ConnectionSpec spec) {
         return new IeConnection(this, (IeConnectionSpec) spec);
      }

      public RecordFactory getRecordFactory() {
         return this;
      }

      public ResourceAdapterMetaData getMetaData() throws ResourceException {
         throw new NotSupportedException("getMetaData");
      }

      public void setReference(Reference reference) {
         this.reference = reference;
      }

      public Reference getReference() {
         return reference;
      }

      public MappedRecord createMappedRecord(String name) {
         return new IeRecord(name);
      }

      public IndexedRecord createIndexedRecord(String name) {
         return new Group(name);
      }

      /** Signs the whole envelope (enveloped XML signature in the header) with the key store's private key. */
      void sign(SOAPMessage request) throws Exception {
         String type = properties.getProperty("keyStoreType", KeyStore.getDefaultType());
         String provider = properties.getProperty("keyStorePackageProvider");
         KeyStore keyStore = provider == null ? KeyStore.getInstance(type) : KeyStore.getInstance(type, provider);
         String storePassword = properties.getProperty("keyStorePassword");
         try (InputStream in = new FileInputStream(properties.getProperty("keyStoreFilename"))) {
            keyStore.load(in, storePassword == null ? null : storePassword.toCharArray());
         }
         String keyAlias = properties.getProperty("privateKeyAlias");
         String keyPassword = properties.getProperty("privateKeyPassword", storePassword);
         PrivateKey key = (PrivateKey) keyStore.getKey(keyAlias, keyPassword == null ? null : keyPassword.toCharArray());
         X509Certificate certificate =
               (X509Certificate) keyStore.getCertificate(properties.getProperty("certificateAlias", keyAlias));

         XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
         javax.xml.crypto.dsig.Reference whole = signatures.newReference("",
               signatures.newDigestMethod(DigestMethod.SHA256, null),
               List.of(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
         SignedInfo signedInfo = signatures.newSignedInfo(
               signatures.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
               signatures.newSignatureMethod(properties.getProperty("signatureMethodURI", SignatureMethod.RSA_SHA256), null),
               List.of(whole));
         KeyInfoFactory keyInfos = signatures.getKeyInfoFactory();
         SOAPHeader header = request.getSOAPHeader() == null ? request.getSOAPPart().getEnvelope().addHeader()
               : request.getSOAPHeader();
         signatures.newXMLSignature(signedInfo, keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(List.of(certificate)))))
               .sign(new DOMSignContext(key, header));
         request.saveChanges();
      }

      /** Sends the message to the first URL not marked bad; one that fails is skipped for the retry interval. */
      SOAPMessage call(SOAPMessage request) throws ResourceException {
         long retry = Long.parseLong(properties.getProperty("LoadBalanceRetryInterval", "0"));
         SOAPException failure = null;
         for (int i = 0; i < urls.length; i++) {
            synchronized (badUntil) {
               if (badUntil[i] > System.currentTimeMillis())
                  continue;
            }
            try {
               SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
               try {
                  logger.debug("SOAP request to " + urls[i]);
                  return connection.call(request, urls[i]);
               }
               finally {
                  connection.close();
               }
            }
            catch (SOAPException e) {
               logger.warn("SOAP request to " + urls[i] + " failed", e);
               failure = e;
               synchronized (badUntil) {
                  badUntil[i] = System.currentTimeMillis() + retry;
               }
            }
         }
         throw failure == null ? new ResourceException("no available connection URL: " + properties.getProperty("ConnectionURL"))
               : new ResourceException(failure);
      }
   }

   static class IeConnection implements Connection, Interaction {

      private final IeConnectionFactory factory;
      private final IeConnectionSpec spec;

      IeConnection(IeConnectionFactory factory, IeConnectionSpec spec) {
         this.factory = factory;
         this.spec = spec;
      }

      public Interaction createInteraction() {
         return this;
      }

      public Connection getConnection() {
         return this;
      }

      public Record execute(InteractionSpec ispec, Record input) throws ResourceException {
         SOAPMessage request = (SOAPMessage) ((MappedRecord) input).get(REQUEST);
         MimeHeaders headers = request.getMimeHeaders();
         String userAgent = factory.properties.getProperty("UserAgent");
         if (userAgent != null)
            headers.setHeader("User-Agent", userAgent);
         String sax = factory.properties.getProperty("com.infoengine.soap.serverSideSax");
         if (sax != null)
            headers.setHeader("com.infoengine.soap.serverSideSax", sax);
         if (spec.getUserName() != null) {
            String credentials = spec.getUserName() + ':' + (spec.getPassword() == null ? "" : spec.getPassword());
            headers.setHeader("Authorization",
                  "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
         }
         if (spec.getLocale() != null)
            headers.setHeader("Accept-Language", spec.getLocale().toLanguageTag());
         if (spec.getAuthUser() != null)
            headers.setHeader("X-Auth-User", spec.getAuthUser().getName());
         for (String name : spec.getProperties().stringPropertyNames())
            headers.setHeader(name, spec.getProperties().getProperty(name));

         if ("true".equals(factory.properties.getProperty("signRequests"))) {
            try {
               factory.sign(request);
            }
            catch (Exception e) {
               throw new ResourceException(e);
            }
         }

         MappedRecord output = new IeRecord(input.getRecordName());
         output.put(RESPONSE, factory.call(request));
         return output;
      }

      public boolean execute(InteractionSpec ispec, Record input, Record output) throws ResourceException {
         ((MappedRecord) output).putAll((MappedRecord) execute(ispec, input));
         return true;
      }

      public ResourceWarning getWarnings() {
         return null;
      }

      public void clearWarnings() {
      }

      public LocalTransaction getLocalTransaction() throws ResourceException {
         throw new NotSupportedException("getLocalTransaction");
      }

      public ConnectionMetaData getMetaData() throws ResourceException {
         throw new NotSupportedException("getMetaData");
      }

      public ResultSetInfo getResultSetInfo() throws ResourceException {
         throw new NotSupportedException("getResultSetInfo");
      }

      public void close() {
      }
   }

   static class IeRecord extends HashMap implements MappedRecord {

      static final long serialVersionUID = 1;

      private String name;
      private String description;

      IeRecord(String name) {
         this.name = name;
      }

      public String getRecordName() {
         return name;
      }

      public void setRecordName(String name) {
         this.name = name;
      }

      public String getRecordShortDescription() {
         return description;
      }

      public void setRecordShortDescription(String description) {
         this.description = description;
      }
   }
}
