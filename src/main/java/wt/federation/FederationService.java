package wt.federation;

import com.infoengine.object.factory.Group;
import com.ptc.core.util.feedback.common.FeedbackSpec;

import java.io.Externalizable;
import java.util.Enumeration;
import java.util.Vector;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.method.RemoteInterface;
import wt.query.QuerySpec;
import wt.util.WTException;

@RemoteInterface
public interface FederationService {

   public QueryResult findObjects(QuerySpec spec) throws FederationServicesException, WTException;

   public QueryResult findObjects(QuerySpec spec, String service) throws FederationServicesException, WTException;

   public QueryResult findObjects(QuerySpec spec, String[] services) throws FederationServicesException, WTException;

   public QueryResult findObjects(QuerySpec spec, String[] services, boolean localToo) throws FederationServicesException, WTException;

   public QueryResult findObjects(QuerySpec spec, Enumeration enumeration, boolean localToo) throws FederationServicesException, WTException;

   public QueryResult findObjects(Class roleAClass, Persistable roleAObject, String linkClassName, Persistable roleBClass) throws FederationServicesException, WTException;

   public QueryResult findObjects(Class roleAClass, Persistable roleAObject, String linkClassName, Persistable roleBClass, Enumeration enumeration) throws FederationServicesException, WTException;

   public Persistable getPersistentInstance(Federated proxy) throws FederationServicesException, WTException;

   public FederatedService getService(Federated proxy) throws FederationServicesException, WTException;

   public QueryResult navigate(Persistable persistent, String roleString, Class clientSuppliedClass, boolean isRead) throws FederationServicesException, WTException;

   public QueryResult navigate(Persistable persistent, String roleString, Class clientSuppliedClass, boolean isRead, Enumeration enumeration) throws FederationServicesException, WTException;

   public QueryResult navigate(Persistable persistent, String roleString, QuerySpec querySpec, boolean isRead) throws FederationServicesException, WTException;

   public QueryResult navigate(Persistable persistent, String roleString, QuerySpec querySpec, boolean isRead, Enumeration enumeration) throws FederationServicesException, WTException;

   public Vector retrieveInfoEngineObjects(String urlString) throws FederationServicesException, WTException;

   public Federated storeProxy(Federated federated) throws FederationServicesException, WTException;

   public void syncObjects(Externalizable source, Externalizable target) throws FederationServicesException, WTException;

   public Group doAction(String action, Object[][] argv, FeedbackSpec fs) throws FederationServicesException, WTException;
}
