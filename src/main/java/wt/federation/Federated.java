package wt.federation;

import wt.util.WTPropertyVetoException;

public interface Federated {

   public String getSourceObjectId();

   public void setSourceObjectId(String sourceObjectId) throws WTPropertyVetoException;

   public String getSourceURL();

   public void setSourceURL(String sourceURL) throws WTPropertyVetoException;

   public long getExpirationTime();

   public void setExpirationTime(long expirationTime) throws WTPropertyVetoException;

   public long getRefreshTime();

   public void setRefreshTime(long refreshTime) throws WTPropertyVetoException;

   public ServiceIdentifier getServiceId();

   public void setServiceId(ServiceIdentifier serviceId) throws WTPropertyVetoException;

   public FederatedService getService() throws FederationServicesException;

   public void preset() throws FederationServicesException;

   public void refresh() throws FederationServicesException;
}
