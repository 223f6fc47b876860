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
public abstract class _FederatedDirectoryService extends Item implements wt.method.RemoteAccess, FederatedService, Externalizable {
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.federation.federationResource";
    static final String CLASSNAME = FederatedDirectoryService.class.getName();

    public static final String ACTION_TABLE = "actionTable";
    Hashtable actionTable;

    public Hashtable getActionTable() {
        return actionTable;
    }

    public void setActionTable(Hashtable actionTable) {
        this.actionTable = actionTable;
    }

    public static final String DIRECTORY_ACCESS_CREDENTIALS = "directoryAccessCredentials";
    Object directoryAccessCredentials;

    public Object getDirectoryAccessCredentials() {
        return directoryAccessCredentials;
    }

    public void setDirectoryAccessCredentials(Object directoryAccessCredentials) {
        this.directoryAccessCredentials = directoryAccessCredentials;
    }

    public static final String DIRECTORY_ACCESS_D_N = "directoryAccessDN";
    String directoryAccessDN;

    public String getDirectoryAccessDN() {
        return directoryAccessDN;
    }

    public void setDirectoryAccessDN(String directoryAccessDN) {
        this.directoryAccessDN = directoryAccessDN;
    }

    public static final String ENTRY_CACHE_SIZE = "entryCacheSize";
    int entryCacheSize;

    public int getEntryCacheSize() {
        return entryCacheSize;
    }

    public void setEntryCacheSize(int entryCacheSize) {
        this.entryCacheSize = entryCacheSize;
    }

    public static final String ENTRY_CACHE_T_T_L = "entryCacheTTL";
    long entryCacheTTL;

    public long getEntryCacheTTL() {
        return entryCacheTTL;
    }

    public void setEntryCacheTTL(long entryCacheTTL) {
        this.entryCacheTTL = entryCacheTTL;
    }

    public static final String INITIAL_CONTEXT_FACTORY = "initialContextFactory";
    String initialContextFactory;

    public String getInitialContextFactory() {
        return initialContextFactory;
    }

    public void setInitialContextFactory(String initialContextFactory) {
        this.initialContextFactory = initialContextFactory;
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

    public static final String SEARCH_BASE = "searchBase";
    String searchBase;

    public String getSearchBase() {
        return searchBase;
    }

    public void setSearchBase(String searchBase) {
        this.searchBase = searchBase;
    }

    public static final String SEARCH_RESULTS_CACHE_SIZE = "searchResultsCacheSize";
    int searchResultsCacheSize;

    public int getSearchResultsCacheSize() {
        return searchResultsCacheSize;
    }

    public void setSearchResultsCacheSize(int searchResultsCacheSize) {
        this.searchResultsCacheSize = searchResultsCacheSize;
    }

    public static final String SEARCH_RESULTS_CACHE_T_T_L = "searchResultsCacheTTL";
    long searchResultsCacheTTL;

    public long getSearchResultsCacheTTL() {
        return searchResultsCacheTTL;
    }

    public void setSearchResultsCacheTTL(long searchResultsCacheTTL) {
        this.searchResultsCacheTTL = searchResultsCacheTTL;
    }

    public static final String SEARCH_SCOPE = "searchScope";
    String searchScope;

    public String getSearchScope() {
        return searchScope;
    }

    public void setSearchScope(String searchScope) {
        this.searchScope = searchScope;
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

    public static final long EXTERNALIZATION_VERSION_UID = -7204037224265375139L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(actionTable);
        output.writeObject(directoryAccessCredentials);
        output.writeObject(directoryAccessDN);
        output.writeInt(entryCacheSize);
        output.writeLong(entryCacheTTL);
        output.writeObject(initialContextFactory);
        output.writeLong(proxyExpirationInterval);
        output.writeLong(proxyRefreshInterval);
        output.writeObject(searchBase);
        output.writeInt(searchResultsCacheSize);
        output.writeLong(searchResultsCacheTTL);
        output.writeObject(searchScope);
        output.writeObject(serviceName);
        output.writeObject(serviceURL);
        output.writeBoolean(tightlyCoupled);
        output.writeObject(translationTableName);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long readSerialVersionUID = input.readLong();
        readVersion((FederatedDirectoryService) this, input, readSerialVersionUID, false, false);
    }

    protected void super_readExternal_FederatedDirectoryService(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setSmallObject("actionTable", actionTable);
        output.setObject("directoryAccessCredentials", directoryAccessCredentials);
        output.setString("directoryAccessDN", directoryAccessDN);
        output.setInt("entryCacheSize", entryCacheSize);
        output.setLong("entryCacheTTL", entryCacheTTL);
        output.setString("initialContextFactory", initialContextFactory);
        output.setLong("proxyExpirationInterval", proxyExpirationInterval);
        output.setLong("proxyRefreshInterval", proxyRefreshInterval);
        output.setString("searchBase", searchBase);
        output.setInt("searchResultsCacheSize", searchResultsCacheSize);
        output.setLong("searchResultsCacheTTL", searchResultsCacheTTL);
        output.setString("searchScope", searchScope);
        output.setString("serviceName", serviceName);
        output.setString("serviceURL", serviceURL);
        output.setBoolean("tightlyCoupled", tightlyCoupled);
        output.setString("translationTableName", translationTableName);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        actionTable = (Hashtable) input.getSmallObject("actionTable");
        directoryAccessCredentials = input.getObject("directoryAccessCredentials");
        directoryAccessDN = input.getString("directoryAccessDN");
        entryCacheSize = input.getInt("entryCacheSize");
        entryCacheTTL = input.getLong("entryCacheTTL");
        initialContextFactory = input.getString("initialContextFactory");
        proxyExpirationInterval = input.getLong("proxyExpirationInterval");
        proxyRefreshInterval = input.getLong("proxyRefreshInterval");
        searchBase = input.getString("searchBase");
        searchResultsCacheSize = input.getInt("searchResultsCacheSize");
        searchResultsCacheTTL = input.getLong("searchResultsCacheTTL");
        searchScope = input.getString("searchScope");
        serviceName = input.getString("serviceName");
        serviceURL = input.getString("serviceURL");
        tightlyCoupled = input.getBoolean("tightlyCoupled");
        translationTableName = input.getString("translationTableName");
    }

    abstract boolean readVersion_7204037224265375139L(ObjectInput input, long readSerialVersionUID, boolean superDone) throws IOException, ClassNotFoundException;

    protected boolean readVersion(FederatedDirectoryService thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        boolean success = true;
        if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion_7204037224265375139L(input, readSerialVersionUID, superDone);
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
