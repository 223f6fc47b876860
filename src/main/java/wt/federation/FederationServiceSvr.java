package wt.federation;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import wt.fc.Persistable;
import wt.fc.QueryResult;

public interface FederationServiceSvr {

   public Persistable checkFreshness(Persistable persistent) throws FederationServicesException;

   public QueryResult checkFreshness(QueryResult queryResult) throws FederationServicesException;

   public QueryResult getAllServiceObjects() throws FederationServicesException;

   public Properties getFederationProperties();

   public InputStream invokeInfoEngineTemplate(String urlString) throws FederationServicesException;

   public InputStream invokeInfoEngineTemplate(String urlString, Hashtable params) throws FederationServicesException;

   public void refresh(Federated federated) throws FederationServicesException;

   public void refreshIfStale(Federated federated) throws FederationServicesException;
}
