package wt.federation.PrincipalManager;

import com.infoengine.au.DirectoryProperties;
import com.infoengine.au.DirectoryService;
import com.infoengine.au.NamingService;
import com.infoengine.au.NoSuchServiceException;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.util.IEException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <p>
 * Title: DirContext.java
 * </p>
 * <p>
 * Description: Provides access to directory context information needed by the {@link DirectoryServiceAdapter}s.
 * For JNDI adapters, this information includes such things as the Distinguished Name (DN) and the search base
 * pertaining to a given JNDI adapter,
 * along with mappings of Windchill attribute names to the adapter attribute names.
 * </p>
 *
 */

public class DirContext {
    private static final String CLASSNAME = DirContext.class.getName();
    private static String LOCK = CLASSNAME;

    // The name of the resource bundle for this class:
    private static final String RESOURCE = "wt.federation.PrincipalManager.PrincipalManagerResource";
    private static String defaultJNDIAdapter = null;
    private static String webAppName = null;

    /**
     * The local WTProperties object
     */
    private static wt.util.WTProperties wtproperties = null;

    private static final org.apache.log4j.Logger logger = wt.log4j.LogR.getLogger(CLASSNAME);

    private static Vector adapterNames = null;
    private static Vector<String> adapterNamesWithUsersOrganizationSet = null;
    private static HashMap mapByName = null;
    private static HashMap authMapByName = null;
    private static HashMap mapBySearchBase = null;

    /**
     * Mapping of adapter display names to the read only value
     */
    private static HashMap adapterReadOnlyMap = null;

    /**
     * A flag to signal that a specific adapter does not contain user groups
     */
    private static HashMap adapterDoesNotContainGroupsMap = null;

    /**
     * Per-adapter settings built once by getAdapterInfoMaps. The same instance is stored under
     * every name of the adapter in mapByName, and under its lower-cased search base in
     * mapBySearchBase.
     */
    class AdapterInfo {
        String adapterName;
        String dn;
        String displayName;
        String domain;
        String searchBase;
        String usersOrganizationName;
        HashMap attributeMap;
        String searchScope;

        public AdapterInfo(String adapterName) {
            setAdapterName(adapterName);
        }

        public void setAdapterName(String s) {
            adapterName = s;
        }

        public String getAdapterName() {
            return adapterName;
        }

        public void setDn(String s) {
            dn = s;
        }

        public String getDn() {
            return dn;
        }

        public void setAttributeMap(HashMap map) {
            attributeMap = map;
        }

        public HashMap getAttributeMap() {
            return attributeMap;
        }

        public void setDisplayName(String s) {
            displayName = s;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDomain(String s) {
            domain = s;
        }

        public String getDomain() {
            return domain;
        }

        public void setSearchBase(String s) {
            searchBase = s;
        }

        public String getSearchBase() {
            return searchBase;
        }

        public void setUsersOrganizationName(String s) {
            usersOrganizationName = s;
        }

        /**
         * The explicit setter wins. Otherwise the value is read lazily from the
         * "usersOrganizationName" mapping key and cached, so a null result is looked up again on
         * every call.
         */
        public String getUsersOrganizationName() {
            if (usersOrganizationName == null) {
                if (getAttributeMap().get("usersOrganizationName") != null) {
                    setUsersOrganizationName((String) getAttributeMap().get("usersOrganizationName"));
                }
            }
            return usersOrganizationName;
        }

        public void setSearchScope(String s) {
            searchScope = s;
        }

        public String getSearchScope() {
            return searchScope;
        }
    }

    /**
     * No instances for callers. getAdapterInfoMaps creates one only because AdapterInfo is an
     * inner class and needs an enclosing instance.
     */
    private DirContext() {
    }

    /**
     * Get a list of the search bases of all JNDI adapters.
     *
     * @return Enumeration containing the search bases of all Directory Services.
     * @exception IEException
     */
    public static Enumeration getPrincipalSearchBases()
            throws IEException {
        // The first call loads all maps. An IOException during loading is printed and null is
        // returned instead of an Enumeration.
        try {
            if (mapBySearchBase == null) {
                init();
            }
            Vector v = new Vector(mapBySearchBase.size());

            // Values are copied into a new Vector, so callers cannot alter mapBySearchBase through
            // the result.
            for (Iterator i = mapBySearchBase.keySet().iterator(); i.hasNext(); ) {
                v.addElement(((AdapterInfo) mapBySearchBase.get(i.next())).getSearchBase());
            }
            return v.elements();
        }

        catch (java.io.IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns Enumeration of the {@link DirectoryServiceAdapter} names that are mapped to directory containers specific to and managed by
     * Windchill.
     * Initializes configuration information first if neccessary.
     *
     * @return Enumeration of all Directory Service names specific to Windchill users and groups.
     * @exception IEException
     */
    public static Enumeration getJNDIAdapterNames()
            throws IEException {
        // Returns runtime service names only. The pending user service is left out of this list
        // even though it can be found through mapByName.
        try {
            if (adapterNames == null) {
                init();
            }
            return adapterNames.elements();
        }

        catch (java.io.IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns Enumeration of only those {@link DirectoryServiceAdapter}
     * names that are mapped to directory containers specific to and managed by
     * Windchill and that are not read only.
     * Initializes configuration information first if necessary.
     *
     * @return Enumeration of LDAP adapter names specific to Windchill users
     * and groups that are not read only.
     * @exception IEException
     */
    public static Enumeration getFilteredJNDIAdapterNames() throws IEException {
        Vector filteredAdapterNames = new Vector();
        // Any failure, including a missing map entry for a name, is rethrown wrapped in an
        // IEException.
        try {
            Enumeration originalAdapterNames = getJNDIAdapterNames();
            while (originalAdapterNames.hasMoreElements()) {
                String adapterName = (String) originalAdapterNames.nextElement();
                Boolean readOnly = (Boolean) adapterReadOnlyMap.get(getDisplayName(adapterName));
                if (!readOnly.booleanValue()) {
                    filteredAdapterNames.add(adapterName);
                }
            }
        } catch (Exception e) {
            throw new IEException(e);
        }

        return filteredAdapterNames.elements();
    }

    /**
     * Returns Enumeration of only those {@link DirectoryServiceAdapter}
     * names that are mapped to directory containers specific to and managed by
     * Windchill and that are capable of containing user groups.
     *
     * @return Enumeration of LDAP adapter names specific to Windchill
     */
    public static Enumeration getFilteredJNDIAdapterNamesForGroups() throws IEException {
        Vector filteredAdapterNames = new Vector();
        // Same filtering pattern as getFilteredJNDIAdapterNames, but driven by
        // adapterDoesNotContainGroupsMap.
        try {
            Enumeration originalAdapterNames = getJNDIAdapterNames();
            while (originalAdapterNames.hasMoreElements()) {
                String adapterName = (String) originalAdapterNames.nextElement();
                Boolean doesNotContainGroups = (Boolean) adapterDoesNotContainGroupsMap.get(getDisplayName(adapterName));
                if (!doesNotContainGroups.booleanValue()) {
                    filteredAdapterNames.add(adapterName);
                }
            }
        } catch (Exception e) {
            throw new IEException(e);
        }

        return filteredAdapterNames.elements();
    }

    /**
     * Creates a HashMap keyed by adapter name with the values of the map are AdapterInfo objects.
     * Also creates an HashMap keyed by searchBase with the values of the map are AdapterInfo objects.
     * These are stored in static variables called mapByName and mapBySearchBase.
     *
     * @exception java.io.IOException
     * @exception IEException
     */
    private static void init()
            throws java.io.IOException, IEException {

        // Loading runs only while mapByName is still null; after that every caller sees the cached
        // maps.
        synchronized (LOCK) {
            if (mapByName != null) {
                return;
            }
            initMapsForDefaultAdapters();
        }
    }

    private static void initMapsForDefaultAdapters()
            throws java.io.IOException, IEException {
        wtproperties = wt.util.WTProperties.getLocalProperties();
        webAppName = wtproperties.getProperty("wt.org.webAppName", "windchill");
        // The list of directory services falls back to the single default adapter property. If
        // both properties are unset, loading fails.
        String s = wtproperties.getProperty("wt.federation.org.directoryServices",
                wtproperties.getProperty("wt.federation.org.defaultAdapter"));
        if (s == null) {
            throw new IllegalStateException("No JNDI adapters configured");
        }
        String pendingUserService = wtproperties.getProperty("wt.org.PendingUserService", "PendingUserJNDIAdapter");

        // pendingUserService may be display name or runtime service name, so pass
        // both.
        Object[] objData = getAdapterInfoMaps(s + "," + pendingUserService, pendingUserService);
        // The results are assigned together under LOCK, so a reader holding the lock never
        // sees maps from two different loads.
        synchronized (LOCK) {
            adapterReadOnlyMap = (HashMap) objData[3];
            adapterDoesNotContainGroupsMap = (HashMap) objData[4];
            mapByName = (HashMap) objData[0];
            mapBySearchBase = (HashMap) objData[1];
            adapterNames = (Vector) objData[2];
        }

    }

    /**
     * The authentication adapters are loaded separately from the default set. Passing null means
     * no adapter is held back from the name list. When the property is unset, an empty map is
     * stored, so the lookup still runs and simply misses.
     */
    private static void initMapsForAuthAdapters() throws IOException, IEException {
        HashMap mapAuthenticationAdapters = new HashMap(0);
        String authServices = wtproperties.getProperty("wt.org.electronicIdentity.authenticationService");
        if (authServices != null) {
            Object[] objData = getAdapterInfoMaps(authServices, null);
            mapAuthenticationAdapters = (HashMap) objData[0];
        }
        synchronized (LOCK) {
            authMapByName = mapAuthenticationAdapters;
        }
    }

    private static Object[] getAdapterInfoMaps(String adapterNamesList, String pendingUserService)
            throws java.io.IOException, IEException {
        // These locals shadow the static fields of the same names; the caller decides which static
        // fields receive them.
        HashMap mapByName = new HashMap(2);
        HashMap mapBySearchBase = new HashMap(2);
        Vector serviceNames = new Vector(2);
        // Both flag maps are built fresh on every call and returned; only the default adapter load
        // stores them in the static fields.
        HashMap adapterReadOnlyMap = new HashMap();
        HashMap adapterDoesNotContainGroupsMap = new HashMap();
        Object[] objData = null;

        /***********************************************************************
         * Get a list of all JNDI adapter names
         **********************************************************************/
        String provider = NamingService.getDirectoryProvider();
        String searchBase = NamingService.getSearchBase();

        if (logger.isDebugEnabled()) {
            logger.debug(" ==> Naming Provider: " + provider);
            logger.debug(" ==> Naming Search Base: " + searchBase);
        }

        // Both the naming provider and its search base must be non-empty, because the query URL is
        // built by joining them.
        if (provider == null || provider.length() < 1 || searchBase == null || searchBase.length() < 1) {
            throw new IEException(RESOURCE, "CONFIG_ERROR_INCORRECT_NAMING_PROVIDER", null);
        }
        // Make a search to get all the JNDI adapter names...
        StringBuffer criteria = new StringBuffer(128);
        criteria.append(provider);
        criteria.append(searchBase);
        // URL-style query: provider plus base, then the returned attributes, a subtree scope and
        // the filter.
        criteria.append("?ptcServiceName,ptcRuntimeServiceName,ptcRepositoryDomain?sub?");
        criteria.append("(&(objectClass=ptcInfoEngineAdapter)(ptcMetatype=JNDI Adapter)(|");
        String service;
        // Names may be separated by spaces or commas. Each name adds two alternatives, so a name
        // matches either the service name or the runtime name. For example, "a,b" yields
        // (|(ptcServiceName=a)(ptcRuntimeServiceName=a)(ptcServiceName=b)(ptcRuntimeServiceName=b)).
        StringTokenizer st = new StringTokenizer(adapterNamesList, " ,");
        while (st.hasMoreTokens()) {

            service = st.nextToken();
            if (logger.isDebugEnabled()) {
                logger.debug(" ==> Directory Service Name: " + service);
            }

            criteria.append("(ptcServiceName=");
            criteria.append(service);
            criteria.append(")(ptcRuntimeServiceName=");
            criteria.append(service);
            criteria.append(")");
        }
        criteria.append("))");

        if (logger.isDebugEnabled()) {
            logger.debug(" ==> Search Criteria: " + criteria.toString());
        }
        DirectoryService ds = new DirectoryService();
        Group g = ds.queryObjects(criteria.toString());
        /***********************************************************************
         * Now that we have all the JNDI adapters, get the search base and domain
         * associated with each of the adapters
         **********************************************************************/
        String dn;
        String searchScope;

        for (int i = 0; i < g.getElementCount(); i++) {
            dn = (String) g.getAttributeValue(i, "dn");
            // The DN is normalized before use because later comparisons, such as
            // getJNDIAdapterOfDN, compare normalized DNs.
            dn = DirectoryService.normalizeDN(dn);

            if (logger.isDebugEnabled()) {
                logger.debug(" ==> Distinguished Name of the adapter: " + dn);
            }

            try {
                // Adapters that appear in the directory but are not registered with the naming
                // service are skipped silently.
                if (NamingService.getService(dn) == null) {
                    continue;
                }
            } catch (NoSuchServiceException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(" ==> JNDI adapter not accessible: " + dn);
                }
                continue;
            }

            Vector vals = null;
            String displayName = null;

            // Get the adapter's display name (which is the value of the ptcServiceName
            // that appears in the Distinguished Name, field).
            int comma = dn.indexOf(',');
            String first;
            if (comma == -1) {
                first = dn.trim();
            } else {
                first = dn.substring(0, comma).trim();
            }
            int equals = first.indexOf('=');
            // Handle the case that the DN does not contain "ptcServiceName=..." by NOT setting the displayName.
            if (equals != -1) {
                String type = first.substring(0, equals).trim();

                if (logger.isDebugEnabled()) {
                    logger.debug(" ==> Attribute Name: " + type);
                }

                if (type.equalsIgnoreCase("ptcServiceName")) {
                    String value = first.substring(equals + 1).trim();
                    displayName = value;
                    if (logger.isDebugEnabled()) {
                        logger.debug(" ==> Display Name: " + displayName);
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug(" ==> Attribute Name is NOT ptcServiceName");
                    }
                }
            }

            Element e = g.getElementAt(i);
            // An entry with no ptcServiceName values is dropped entirely, even if a display name
            // was already taken from the DN.
            vals = e.getValues("ptcServiceName", true);
            // Check for null values if no adapter names present.
            if (vals == null || vals.size() < 1) {
                if (logger.isDebugEnabled()) {
                    logger.debug(" ==> No adapter found for the DN " + dn);
                }
                continue;
            }
            // If we failed to get the adapter's displayName from the DN field, try again but this time retrieve it
            // from the value set associated with ptcServiceName.
            if (displayName == null) {

                // The first name retrieved is used as the displayName
                displayName = (String) vals.elementAt(0);
                if (logger.isDebugEnabled()) {
                    logger.debug(" ==> Display Name retrieved from the adapterNames Vector: " + displayName);
                }
            }

            // Get the runtime service name.
            String serviceName = (String) e.getValue("ptcRuntimeServiceName");
            // Without a runtime name, the display name also serves as the runtime name and the map
            // key.
            if (serviceName == null) {
                serviceName = displayName;
            }

            if (logger.isDebugEnabled()) {
                logger.debug(" ==> Runtime service name is: " + serviceName);
            }

            // The pending user service (matched by service name or display name)
            // is not stored in the service names vector.
            if (pendingUserService != null && (pendingUserService.equalsIgnoreCase(serviceName)
                    || pendingUserService.equalsIgnoreCase(displayName))) {
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(" ==> Adding Runtime service name " + serviceName + " to the serviceNames vector");
                }
                serviceNames.addElement(serviceName);
            }

            // Put object the mapByName HashMap
            AdapterInfo ai = (new DirContext()).new AdapterInfo(serviceName);

            // Put the DN into AdapterInfo
            ai.setDn(dn);

            ai.setDisplayName(displayName);

            // Put the domain into AdapterInfo.
            String domain = (String) e.getValue("ptcRepositoryDomain");

            // If we can't get the domain from the ptcRepositoryDomain attribute,
            // we must try to get it from the ptcRepositoryDefinition object that correlates with this adapter.
            if (domain == null) {
                // The fallback query uses the domain only when exactly one repository definition
                // names this adapter. Zero or several matches leave the domain null.
                Group group = ds.queryObjects(provider + searchBase
                        + "?ptcRepositoryDomain?sub?(&(objectClass=ptcRepositoryDefinition)"
                        + "(ptcSupportingAdapter=" + dn + "))");
                if (group != null && group.getElementCount() == 1) {
                    domain = (String) group.getAttributeValue(0, "ptcRepositoryDomain");
                }

                // If we still can't get the domain, build it from the adapter's
                // runtime name with the dot separated parts in reverse order.
                if (domain == null) {
                    // The last fallback reverses the dot-separated parts of the runtime name. For
                    // example, "net.example.Ldap" becomes "Ldap.example.net". A name without dots
                    // is used as is.
                    String dcs = serviceName;
                    st = new StringTokenizer(dcs, ".");
                    while (st.hasMoreElements()) {
                        if (domain == null) {
                            domain = st.nextToken();
                        } else {
                            domain = st.nextToken() + '.' + domain;
                        }
                    }
                }
            }
            ai.setDomain(domain);

            // Put the search base into the AdapterInfo
            DirectoryProperties dp = new DirectoryProperties(provider + dn);
            // Adapter properties are read from the adapter's own directory entry (provider plus
            // DN) and keyed by runtime service name.
            String ds_searchBase = dp.getProperty(serviceName + ".searchBase");

            if (ds_searchBase != null) {
                // The search base is stored normalized so lookups by DN, which normalize their
                // input, can match it.
                ds_searchBase = DirectoryService.normalizeDN(ds_searchBase);
            }

            ai.setSearchBase(ds_searchBase);

            // Load the "read only" value of the adapter into a HashMap.
            String prop_value = dp.getProperty(serviceName + "." + webAppName + ".config.readOnly");

            if (logger.isDebugEnabled()) {
                logger.debug(" ==> Read Only property :" + prop_value);
            }

            // handle a null/empty string case
            Boolean readOnly = new Boolean(false);
            if (prop_value == null || prop_value == "") {
            } else {
                readOnly = new Boolean(prop_value);
            }
            // Map the adapter Display Name to the read only value
            adapterReadOnlyMap.put(ai.getDisplayName(), readOnly);

            // Load the value for the doesNotContainGroups parameter given in the
            // adapter properties
            prop_value = dp.getProperty(serviceName + "." + webAppName + ".config.doesNotContainGroups");
            // handle a null/empty string case
            Boolean doesNotContainGroups = new Boolean(false);
            if (prop_value == null || prop_value == "") {
                // do nothing. Use the false default from above.
            } else {
                doesNotContainGroups = new Boolean(prop_value);
            }
            adapterDoesNotContainGroupsMap.put(ai.getDisplayName(), doesNotContainGroups);

            // Put the search scope into the AdapterInfo
            searchScope = dp.getProperty(serviceName + ".searchScope");
            if (searchScope == null) {
                // "onelevel" is the default scope, matching the fallback in
                // getJNDIAdapterSearchScope.
                searchScope = "onelevel";
            }
            ai.setSearchScope(searchScope);

            // Put the map into the AdapterInfo
            HashMap map = new HashMap(4);

            if (logger.isDebugEnabled()) {
                logger.debug(" ==> getAdapterInfoMaps.runtimeName: " + serviceName);
            }
            // webAppName is a static member of DirContext
            String mappingPrefix = serviceName + "." + webAppName + ".mapping.";
            if (logger.isDebugEnabled()) {
                logger.debug(" ==> getAdapterInfoMaps.mappingPrefix: " + mappingPrefix);
            }

            int pfxLen = mappingPrefix.length();
            Enumeration enumClass = dp.propertyNames();
            while (enumClass.hasMoreElements()) {
                String name = (String) enumClass.nextElement();
                if (logger.isDebugEnabled()) {
                    logger.debug(" ==> getAdapterInfoMaps.name: " + name);
                }
                if (name.startsWith(mappingPrefix)) {
                    String key = name.substring(pfxLen).trim();
                    if (logger.isDebugEnabled()) {
                        logger.debug(" ==> DirContext.mappingKey: " + key);
                    }
                    String value = (String) dp.get(name);
                    if (logger.isDebugEnabled()) {
                        logger.debug(" ==> getAdapterInfoMaps.mappingValue: " + value);
                    }
                    map.put(key, value);
                }
            }

            ai.setAttributeMap(map);

            for (int j = 0; j < vals.size(); j++) {
                // Every ptcServiceName value and the runtime name point to the same AdapterInfo.
                // Keys are lower-cased, so every lookup must lower-case the name as well. A later
                // adapter with the same name replaces an earlier one.
                mapByName.put(((String) vals.elementAt(j)).toLowerCase(), ai);
            }
            mapByName.put(serviceName.toLowerCase(), ai);

            // Put object to mapBySearchBase
            if (ds_searchBase != null) {
                // If ds_searchBase is already in mapBySearchBase, throw an exception
                if (mapBySearchBase.containsKey(ds_searchBase.toLowerCase())) {

                    // Get the two JNDI adapters whose search bases conflict
                    AdapterInfo t = (AdapterInfo) mapBySearchBase.get(ds_searchBase.toLowerCase());
                    String oldAdaptName = (t != null) ? t.getAdapterName() : "null";
                    String newAdaptName = ai.getAdapterName();

                    Object[] intArgs = {ds_searchBase.toLowerCase(), oldAdaptName, newAdaptName};

                    throw new IEException(RESOURCE, "CONFIG_ERROR_SEARCH_BASE_NOT_UNIQUE", intArgs);
                }
                mapBySearchBase.put(ds_searchBase.toLowerCase(), ai);
            }
        }
        if (logger.isDebugEnabled()) {

            Set s = mapByName.keySet();
            for (Iterator i = s.iterator(); i.hasNext(); ) {
                String name = (String) i.next();
                AdapterInfo informationArgs = (AdapterInfo) mapByName.get(name);
                logger.debug(" ==> Directory service: " + informationArgs.dn);
                logger.debug(" ==>              name: " + name);
                logger.debug(" ==>       displayName: " + informationArgs.getDisplayName());
                logger.debug(" ==>            domain: " + informationArgs.getDomain());
                logger.debug(" ==>        searchBase: " + informationArgs.getSearchBase());
                logger.debug(" ==>       searchScope: " + informationArgs.getSearchScope());
                logger.debug(" ==>               map: " + informationArgs.getAttributeMap());
            }
        }
        // If the mapBySearchBase.keyset or mapByName.keyset or serviceNames are empty, throw an exception
        {
            Object[] intArgs = null;
            // Loading fails unless at least one adapter was mapped, at least one has a search
            // base, and at least one non-pending adapter was found. A configuration where no
            // adapter has a search base is rejected.
            if (mapByName.keySet().size() >= 1 && mapBySearchBase.keySet().size() >= 1 && serviceNames.size() >= 1) {

            } else {
                throw new IEException(RESOURCE, "CONFIG_ERROR_NO_ADAPTER_DEFS", intArgs);
            }
        }
        objData = new Object[5];
        objData[0] = mapByName;
        objData[1] = mapBySearchBase;
        objData[2] = serviceNames;
        objData[3] = adapterReadOnlyMap;
        objData[4] = adapterDoesNotContainGroupsMap;

        return objData;
    }

    /**
     * Gets the service name (runtime name) for the JNDI directory adapter given an adapter name (service or runtime).
     * Initializes configuration information first if necessary.
     *
     * @param name the adapter name.
     * @return the adapter name.
     * @exception java.io.IOException
     * @exception IEException
     * @see #init
     */
    public static String getPrimaryName(String name) throws IEException, java.io.IOException {
        if (mapByName == null) {
            init();
        }

        // Accepts any name the adapter was stored under, in any case. A null name throws a
        // NullPointerException; an unknown name gives null.
        AdapterInfo info = (AdapterInfo) mapByName.get(name.toLowerCase());
        if (info != null) {
            return info.getAdapterName();
        } else {
            return null;
        }
    }

    /**
     * Gets the DN of a JNDI directory adapter given the adapter name.
     * DN will be the DistinguishedName of the adapter name object (i.e. runtime name object).
     * This is not a Windchill DN. Initializes configuration information first if necessary.
     *
     * @param name the adapter name.
     * @return the DN of the corresponding adapter
     * @exception java.io.IOException
     * @exception IEException
     * @see #init
     */
    public static String getDn(String name) throws IEException, java.io.IOException {
        if (mapByName == null) {
            init();
        }

        AdapterInfo info = (AdapterInfo) mapByName.get(name.toLowerCase());
        if (info != null) {
            return info.getDn();
        } else {
            return null;
        }
    }

    /**
     * Gets the display name for the JNDI directory adapter given an adapter name (service or runtime).
     * Initializes configuration information first if necessary.
     *
     * @param name the adapter name.
     * @return the adapter name.
     * @exception java.io.IOException
     * @exception IEException
     * @see #init
     */
    public static String getDisplayName(String name) throws IEException, java.io.IOException {
        if (mapByName == null) {
            init();
        }

        AdapterInfo info = (AdapterInfo) mapByName.get(name.toLowerCase());
        if (info != null) {
            return info.getDisplayName();
        } else {
            return null;
        }
    }

    /**
     * Gets the domain name for the JNDI directory adapter given an adapter name (service or runtime).
     * Initializes configuration information first if necessary.
     *
     * @param name the adapter name (service or runtime).
     * @return domain name as in ptcRepositoryDomain or the default domain
     * @exception java.io.IOException
     * @exception IEException
     * @see #init
     */
    public static String getDomain(String name) throws IEException, java.io.IOException {
        if (mapByName == null) {
            init();
        }

        AdapterInfo info = (AdapterInfo) mapByName.get(name.toLowerCase());
        if (info != null) {
            return info.getDomain();
        } else {
            return null;
        }
    }

    /**
     * Gets the value of the adapter's attribute key. If the attribute is not found, the part of the key after
     * the first dot (or the whole key) is given as the default value.
     * Initializes configuration information first if necessary.
     *
     * @param name the adapter name (service or runtime).
     * @param key  the adapter attribute name.
     * @return attribute value from adapter
     * @exception java.io.IOException
     * @exception IEException
     * @see #init
     */
    public static String getMapping(String name, String key)
            throws IEException, java.io.IOException {
        String value;
        // Despite the variable name, this is the first dot. For example, the key "user.uid"
        // defaults to "uid", and "a.b.c" defaults to "b.c".
        int last_dot = key.indexOf('.');
        if (last_dot == -1) {
            value = getMapping(name, key, key);
        } else {
            value = getMapping(name, key, key.substring(last_dot + 1));
        }
        return value;
    }

    /**
     * Gets the value of the adapter's attribute key. If the attribute is not found, the specified default is returned.
     * Initializes configuration information first if necessary.
     *
     * @param name the adapter name (service or runtime).
     * @param key  the adapter attribute name.
     * @param def  the default to use if key is not found
     * @return attribute value from adapter or default
     * @exception java.io.IOException
     * @exception IEException
     * @see #init
     */
    public static String getMapping(String name, String key, String def)
            throws IEException, java.io.IOException {
        if (mapByName == null) {
            init();
        }
        if (logger.isDebugEnabled()) {
            logger.debug(" ==> adapterName: " + name);
        }
        AdapterInfo info = (AdapterInfo) mapByName.get(name.toLowerCase());
        if (info != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("==> Info NOT NULL ");
                logger.debug(" ==> key: " + key);
            }
            String value = (String) info.getAttributeMap().get(key);
            if (logger.isDebugEnabled()) {
                logger.debug(" ==> value: " + value);
            }

            // A missing mapping and an unknown adapter both yield the default.
            return (value == null) ? def : value;
        } else {
            return def;
        }
    }

    /**
     * Gets the value of the adapter's attribute key.
     * If the attribute is not found, the specified default is returned.
     * Initializes configuration information first if necessary.
     *
     * @param name the adapter name (service or runtime).
     * @param key  the adapter attribute name.
     * @param def  the default to use if key is not found
     * @return attribute value from adapter or default
     * @exception java.io.IOException
     * @exception IEException
     * @see #init
     */
    public static String getMappingForAuth(String name, String key, String def)
            throws IEException, java.io.IOException {
        if (adapterNames == null) {
            init();
        }

        // This check is an exact, case-sensitive match against the runtime names. Other spellings
        // fall through to the authentication adapter maps.
        if (adapterNames.contains(name)) {
            if (logger.isDebugEnabled()) {
                logger.debug(" ==> Using default adapter: " + name);
            }
            return getMapping(name, key, def);
        }

        // The authentication adapters are loaded on first use, after the default maps, because
        // loading them relies on wtproperties set during init.
        if (authMapByName == null) {
            initMapsForAuthAdapters();
        }

        if (logger.isDebugEnabled()) {
            logger.debug(" ==> Checking authentication adapter: " + name);
        }

        AdapterInfo info = (AdapterInfo) authMapByName.get(name.toLowerCase());
        if (info != null) {

            String value = (String) info.getAttributeMap().get(key);
            if (logger.isDebugEnabled()) {
                logger.debug(" ==>Mapping found for authentication adapter: " + key + "=" + value);
            }
            return (value == null) ? def : value;
        } else {
            return def;
        }
    }

    /**
     * Gets the values for an array of custom adapter attributes. If one is not found, the default value will be returned.
     * Initializes configuration information first if necessary.
     *
     * @param name    the adapter name (service or runtime).
     * @param keys    the adapter attribute name.
     * @param defVals the default values in the case a key is not found
     * @return attribute values from adapter
     * @exception java.io.IOException
     * @exception IEException
     * @see #init
     */
    public static String[] getMappings(String name, String[] keys, String[] defVals)
            throws IEException, java.io.IOException {
        if (mapByName == null) {
            init();
        }
        if (logger.isDebugEnabled()) {
            logger.debug(" ==> adapterName: " + name);
        }
        AdapterInfo info = (AdapterInfo) mapByName.get(name.toLowerCase());
        if (info != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(" ==> Info NOT NULL ");
            }
            String[] value = new String[keys.length];
            for (int i = 0; i < keys.length; ++i) {
                String key = keys[i];
                if (logger.isDebugEnabled()) {
                    logger.debug(" ==> key: " + key);
                }
                // defVals must have at least as many entries as keys.
                value[i] = (String) info.getAttributeMap().get(key);
                if (logger.isDebugEnabled()) {
                    logger.debug(" ==> value: " + value[i]);
                }
                value[i] = (value[i] == null) ? defVals[i] : value[i];
            }
            return value;
        } else {
            // When the adapter is unknown, the caller's defVals array itself is returned.
            return defVals;
        }
    }

    /**
     * Gets the adapter name to use if no adapter name is specified by the administrator.
     * Gets the default directory adapter name to use if none is specified.
     *
     * @return name of the default adapter to use
     * @exception java.io.IOException
     * @exception IEException
     */
    public static String getDefaultJNDIAdapter()
            throws java.io.IOException, IEException {
        // The property is read only once. "default.ldap" is used when it is unset. The result is
        // null if that name matches no loaded adapter.
        if (defaultJNDIAdapter == null) {
            init();

            defaultJNDIAdapter = wtproperties.getProperty("wt.federation.org.defaultAdapter");

        }
        if (defaultJNDIAdapter == null) {
            defaultJNDIAdapter = "default.ldap";
        }
        return getPrimaryName(defaultJNDIAdapter);

    }

    /**
     * Gets the name of the adapter whose search base equals the given distinguished name.
     *
     * @return name of the adapter, or null.
     * @exception IEException
     * @exception java.io.IOException
     */
    public static String getJNDIAdapterName(String dn)
            throws IEException, java.io.IOException {
        if (mapBySearchBase == null) {
            init();
        }
        // Normalize the string first because search base are normalized when saved
        dn = DirectoryService.normalizeDN(dn);
        // Exact match on the whole search base only; see getJNDIAdapterForDN for matching by
        // ancestor.
        AdapterInfo info = (AdapterInfo) mapBySearchBase.get(dn.toLowerCase());
        if (info != null) {
            return info.getAdapterName();
        } else {
            return null;
        }
    }

    /**
     * Gets the JNDI adapter to use if no adapter is specified by the caller.
     * <p>
     * First match is performed on dn taken as a whole. If dn is not found,
     * pick successive dn values by stripping the leading component each time.
     * Return the primary name of the first search base match found or null if
     * no match is found.
     * </p>
     *
     * @param dn the distinguished name of the user, group, or container.
     * @return name of the adapter to use, or null.
     * @exception java.io.IOException
     * @exception IEException
     */
    public static String getJNDIAdapterForDN(String dn)
            throws java.io.IOException, IEException {
        if (mapBySearchBase == null) {
            init();
        }
        // Normalize the string first because search base are normalized when saved
        dn = DirectoryService.normalizeDN(dn);
        // ensure dn is in lower case
        dn = dn.toLowerCase();

        // Tries the DN and then each parent in turn. For example, "uid=a,ou=people,o=x" tries
        // itself, then "ou=people,o=x", then "o=x". The first match wins, so the most specific
        // search base takes priority.
        while (dn.length() > 0) {
            AdapterInfo info = (AdapterInfo) mapBySearchBase.get(dn);
            if (info != null) {
                return info.getAdapterName();
            }
            int comma = dn.indexOf(',');
            if (comma == -1) {
                return null;
            }
            dn = dn.substring(comma + 1).trim();
        }
        return null;
    }

    /**
     * Given a domain name, find the JNDI adapter configured for that domain.
     * Domain names are compared ignoring case.
     *
     * @param domainName the domain name
     * @return the JNDI adapter name, or null
     * @exception java.io.IOException
     * @exception IEException
     */
    public static String getJNDIAdapterForDomain(String domainName)
            throws IEException, java.io.IOException {
        if (mapByName == null) {
            init();
        }
        // Domain names might == display name, so don't call getPrimaryName.
        for (Iterator i = mapByName.keySet().iterator(); i.hasNext(); ) {
            AdapterInfo info = (AdapterInfo) mapByName.get(i.next());
            if (info != null) {
                String domain = info.getDomain();
                if (domain != null && domain.equalsIgnoreCase(domainName)) {
                    return info.getAdapterName();
                }
            }
        }
        return null;
    }

    /**
     * Gets the JNDI adapter whose own distinguished name equals the given one.
     *
     * @param searchBase the distinguished name to match
     * @return the adapter name of the Adapter with the exact
     *         value as the given distinguished name
     * @exception java.io.IOException Indicates some sort of I/O error
     * @exception IEException Indicates some sort of error
     */
    public static String getJNDIAdapterOfDN(String searchBase)
            throws IEException, java.io.IOException {
        if (mapByName == null) {
            init();
        }
        searchBase = DirectoryService.normalizeDN(searchBase);

        // Compares against the adapter's own entry DN, not its search base. Both sides are
        // normalized and compared ignoring case.
        for (Iterator i = mapByName.keySet().iterator(); i.hasNext(); ) {
            AdapterInfo info = (AdapterInfo) mapByName.get(i.next());
            if (info != null) {
                String dn = info.getDn();
                if (dn != null && dn.equalsIgnoreCase(searchBase)) {
                    return info.getAdapterName();
                }
            }
        }
        return null;
    }

    /**
     * Gets the search base of a JNDI adapter.
     *
     * @param name the adapter name (service or runtime)
     * @return the search base of the Adapter
     * @exception java.io.IOException Indicates some sort of I/O error
     * @exception IEException Indicates some sort of error
     */
    public static String getJNDIAdapterSearchBase(String name)
            throws IEException, java.io.IOException {
        if (mapByName == null) {
            init();
        }

        // Surrounding spaces in the name are ignored here, unlike the other lookups.
        AdapterInfo info = (AdapterInfo) mapByName.get(name.trim().toLowerCase());
        if (info != null) {
            return info.getSearchBase();
        } else {
            return null;
        }
    }

    /**
     * Gets the the usersOrganization for a given JNDI adapter.
     *
     * @param name the adapter name (service or runtime)
     * @return the name of the organization for which users from the JNDI adapter
     *         should be made members of.
     * @exception java.io.IOException Indicates some sort of I/O error
     * @exception IEException Indicates some sort of error
     */
    public static String getJNDIAdapterUsersOrganizationName(String name)
            throws IEException, IOException {
        if (mapByName == null) {
            init();
        }

        AdapterInfo info = (AdapterInfo) mapByName.get(name.trim().toLowerCase());
        if (info != null) {
            return info.getUsersOrganizationName();
        } else {
            return null;
        }
    }

    /**
     * Returns Enumeration of only those {@link DirectoryServiceAdapter}
     * names that are mapped to directory containers specific to and managed by
     * Windchill and that have a non-empty usersOrganizationName set.
     * The result is computed once and cached.
     *
     * @return Enumeration of LDAP adapter names specific to Windchill
     * @exception java.io.IOException Indicates some sort of I/O error
     * @exception IEException Indicates some sort of error
     */
    public static Enumeration<String> getFilteredJNDIAdapterNamesWithUsersOrganizationSet()
            throws IEException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("In getFilteredJNDIAdapterNamesWithUsersOrganizationSet");
        }
        // The list is computed once and never rebuilt, even if the adapter maps are reloaded.
        if (adapterNamesWithUsersOrganizationSet != null) {
            if (logger.isDebugEnabled()) {
                for (String item : adapterNamesWithUsersOrganizationSet) {
                    logger.debug("Returning adapter <" + item + ">");
                }
                logger.debug("getFilteredJNDIAdapterNamesWithUsersOrganizationSet returning <"
                        + (adapterNamesWithUsersOrganizationSet != null ? adapterNamesWithUsersOrganizationSet.size()
                        : "null") + "> elements");
            }
            // A clone is enumerated so callers cannot see or disturb changes to the cached Vector.
            return ((Vector) adapterNamesWithUsersOrganizationSet.clone()).elements();
        }
        if (mapByName == null) {
            init();
        }
        Vector<String> usersOrganizationAdapterNames = new Vector<String>();

        try {
            Enumeration originalAdapterNames = getJNDIAdapterNames();
            while (originalAdapterNames.hasMoreElements()) {
                String adapterName = (String) originalAdapterNames.nextElement();
                if (logger.isDebugEnabled()) {
                    logger.debug("Checking adapter <" + adapterName + ">");
                }
                AdapterInfo adapterInfo = (AdapterInfo) mapByName.get(adapterName.trim().toLowerCase());
                String jndiAdapterUsersOrganizationName = adapterInfo.getUsersOrganizationName();
                if (logger.isDebugEnabled()) {
                    logger.debug("Adapter <" + adapterName + "> has UsersOrganization set to <"
                            + jndiAdapterUsersOrganizationName + ">");
                }
                // Blank organization names count as unset.
                if (jndiAdapterUsersOrganizationName != null && !jndiAdapterUsersOrganizationName.trim().isEmpty()) {
                    usersOrganizationAdapterNames.add(adapterName);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Including <" + adapterName + ">");
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Skipping <" + adapterName + ">");
                    }
                }
            }
        } catch (Exception e) {
            throw new IEException(e);
        }
        adapterNamesWithUsersOrganizationSet = usersOrganizationAdapterNames;

        if (logger.isDebugEnabled()) {
            logger.debug("getFilteredJNDIAdapterNamesWithUsersOrganizationSet returning <"
                    + (adapterNamesWithUsersOrganizationSet != null ? adapterNamesWithUsersOrganizationSet.size()
                    : "null") + "> elements");
        }
        return ((Vector) adapterNamesWithUsersOrganizationSet.clone()).elements();
    }

    /**
     * Gets the a JNDI adapter scope.
     *
     * @param name the adapter name (service or runtime)
     * @return the searchScope of the Adapter
     * @exception java.io.IOException Indicates some sort of I/O error
     * @exception IEException Indicates some sort of error
     */
    public static String getJNDIAdapterSearchScope(String name)
            throws IEException, java.io.IOException {
        if (mapByName == null) {
            init();
        }

        AdapterInfo info = (AdapterInfo) mapByName.get(name.trim().toLowerCase());
        if (info != null) {
            return info.getSearchScope();
        } else {
            // An unknown adapter gets the same "onelevel" default used when loading.
            return "onelevel";
        }
    }
}
