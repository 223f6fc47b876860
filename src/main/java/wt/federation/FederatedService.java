package wt.federation;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.util.WTPropertyVetoException;

public interface FederatedService extends Persistable {

   public String getServiceName();

   public void setServiceName(String serviceName) throws WTPropertyVetoException;

   public String getServiceURL();

   public void setServiceURL(String serviceURL) throws WTPropertyVetoException;

   public Hashtable getActionTable();

   public void setActionTable(Hashtable actionTable) throws WTPropertyVetoException;

   public boolean isTightlyCoupled();

   public void setTightlyCoupled(boolean tightlyCoupled) throws WTPropertyVetoException;

   public long getProxyExpirationInterval();

   public void setProxyExpirationInterval(long proxyExpirationInterval) throws WTPropertyVetoException;

   public long getProxyRefreshInterval();

   public void setProxyRefreshInterval(long proxyRefreshInterval) throws WTPropertyVetoException;

   public String getActionURL(String action, String objectId) throws FederationServicesException;

   public String getActionURL(String action, Hashtable replaceables) throws FederationServicesException;

   public String getActionURLTemplate(String actionName);

   public void setActionURLTemplate(String actionName, String actionURL);

   public Object retrieveObject(String sourceObjectId) throws FederationServicesException;

   public Hashtable retrieveAttributes(String sourceObjectId) throws FederationServicesException;

   public void refreshObject(Federated proxy) throws FederationServicesException;

   public Object createObject(Class javaClass, String sourceSuperClass, Hashtable attTable) throws FederationServicesException;

   public void updateObject(String sourceObjectId, Hashtable attributes, Vector links) throws FederationServicesException;

   public void deleteObject(String sourceObjectId) throws FederationServicesException;

   public QueryResult findObjects(QuerySpec querySpec) throws FederationServicesException;

   public QueryResult findObjects(Class linkClass, Persistable roleAObject, String otherObjectRole, Persistable roleBObject) throws FederationServicesException;

   public QueryResult navigate(Persistable from, String role, Class linkClass, boolean onlyOtherSide) throws FederationServicesException;

   public QueryResult navigate(Persistable from, String role, QuerySpec querySpec, boolean onlyOtherSide) throws FederationServicesException;

   public Enumeration getSupportedObjectClasses() throws FederationServicesException;

   public Enumeration getSupportedLinkClasses() throws FederationServicesException;

   public boolean isQuerySupported(Class objectClass) throws FederationServicesException;

   public boolean isNavigationSupported(Class linkClass) throws FederationServicesException;

   public void purgeCaches() throws FederationServicesException;
}
