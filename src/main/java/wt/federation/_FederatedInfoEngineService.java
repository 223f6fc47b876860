package wt.federation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Hashtable;

import wt.fc.EvolvableHelper;
import wt.fc.Item;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
public abstract class _FederatedInfoEngineService extends Item implements wt.method.RemoteAccess, FederatedService, Externalizable {
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.federation.federationResource";
    static final String CLASSNAME = FederatedInfoEngineService.class.getName();

    public static final String ACTION_TABLE = "actionTable";
    Hashtable actionTable;

    public Hashtable getActionTable() {
        return actionTable;
    }

    public void setActionTable(Hashtable actionTable) {
        this.actionTable = actionTable;
    }

    public static final String OBJECT_CACHE_SIZE = "objectCacheSize";
    int objectCacheSize;

    public int getObjectCacheSize() {
        return objectCacheSize;
    }

    public void setObjectCacheSize(int objectCacheSize) {
        this.objectCacheSize = objectCacheSize;
    }

    public static final String OBJECT_CACHE_T_T_L = "objectCacheTTL";
    long objectCacheTTL;

    public long getObjectCacheTTL() {
        return objectCacheTTL;
    }

    public void setObjectCacheTTL(long objectCacheTTL) {
        this.objectCacheTTL = objectCacheTTL;
    }

    public static final String PROXY_EXPIRATION_INTERVAL = "proxyExpirationInterval";
    long proxyExpirationInterval;

    public long getProxyExpirationInterval() {
        return proxyExpirationInterval;
    }

    public void setProxyExpirationInterval(long proxyExpirationInterval) {
        this.proxyExpirationInterval = proxyExpirationInterval;
    }

    public static final String PROXY_REFRESH_INTERVAL = "proxyRefreshInterval";
    long proxyRefreshInterval;

    public long getProxyRefreshInterval() {
        return proxyRefreshInterval;
    }

    public void setProxyRefreshInterval(long proxyRefreshInterval) {
        this.proxyRefreshInterval = proxyRefreshInterval;
    }

    public static final String QUERY_SPEC_TRANSLATOR = "querySpecTranslator";
    String querySpecTranslator;

    public String getQuerySpecTranslator() {
        return querySpecTranslator;
    }

    public void setQuerySpecTranslator(String querySpecTranslator) {
        this.querySpecTranslator = querySpecTranslator;
    }

    public static final String SERVICE_NAME = "serviceName";
    String serviceName;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public static final String SERVICE_U_R_L = "serviceURL";
    String serviceURL;

    public String getServiceURL() {
        return serviceURL;
    }

    public void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }

    public static final String TIGHTLY_COUPLED = "tightlyCoupled";
    boolean tightlyCoupled;

    public boolean isTightlyCoupled() {
        return tightlyCoupled;
    }

    public void setTightlyCoupled(boolean tightlyCoupled) {
        this.tightlyCoupled = tightlyCoupled;
    }

    public static final String TRANSLATION_TABLE_NAME = "translationTableName";
    String translationTableName;

    public String getTranslationTableName() {
        return translationTableName;
    }

    public void setTranslationTableName(String translationTableName) {
        this.translationTableName = translationTableName;
    }

    public static final long EXTERNALIZATION_VERSION_UID = -4596546799523087349L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(actionTable);
        output.writeInt(objectCacheSize);
        output.writeLong(objectCacheTTL);
        output.writeLong(proxyExpirationInterval);
        output.writeLong(proxyRefreshInterval);
        output.writeObject(querySpecTranslator);
        output.writeObject(serviceName);
        output.writeObject(serviceURL);
        output.writeBoolean(tightlyCoupled);
        output.writeObject(translationTableName);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long readSerialVersionUID = input.readLong();
        readVersion((FederatedInfoEngineService) this, input, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_FederatedInfoEngineService(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setSmallObject("actionTable", actionTable);
        output.setInt("objectCacheSize", objectCacheSize);
        output.setLong("objectCacheTTL", objectCacheTTL);
        output.setLong("proxyExpirationInterval", proxyExpirationInterval);
        output.setLong("proxyRefreshInterval", proxyRefreshInterval);
        output.setString("querySpecTranslator", querySpecTranslator);
        output.setString("serviceName", serviceName);
        output.setString("serviceURL", serviceURL);
        output.setBoolean("tightlyCoupled", tightlyCoupled);
        output.setString("translationTableName", translationTableName);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        actionTable = (Hashtable) input.getSmallObject("actionTable");
        objectCacheSize = input.getInt("objectCacheSize");
        objectCacheTTL = input.getLong("objectCacheTTL");
        proxyExpirationInterval = input.getLong("proxyExpirationInterval");
        proxyRefreshInterval = input.getLong("proxyRefreshInterval");
        querySpecTranslator = input.getString("querySpecTranslator");
        serviceName = input.getString("serviceName");
        serviceURL = input.getString("serviceURL");
        tightlyCoupled = input.getBoolean("tightlyCoupled");
        translationTableName = input.getString("translationTableName");
    }

    abstract boolean readVersion_4596546799523087349L(ObjectInput input, long readSerialVersionUID, boolean superDone) throws IOException, ClassNotFoundException;

    protected boolean readVersion(FederatedInfoEngineService thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        boolean success = true;
        if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion_4596546799523087349L(input, readSerialVersionUID, superDone);
        }
        success = readOldVersion(input, readSerialVersionUID, passThrough, superDone);
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return success;
    }

    private boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
