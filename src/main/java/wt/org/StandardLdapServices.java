package wt.org;

import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.log4j.Logger;

import com.infoengine.au.NamingService;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import wt.fc.collections.WTCollection;
import wt.federation.FederationUtilities;
import wt.log4j.LogR;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Stand-in for the site's directory server: an UnboundID in-memory LDAP server, seeded from
 * wt/org/directory.ldif, listening on wt.org.directoryPort (0: any free port) of this machine. The
 * naming service is pointed at it when the service starts. The LdapServices calls read and write
 * its entries through JNDI.
 */
public class StandardLdapServices extends StandardManager implements LdapServices, Serializable {

    static final long serialVersionUID = 1;

    private static final String CLASSNAME = StandardLdapServices.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    private transient InMemoryDirectoryServer server;

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardLdapServices newStandardLdapServices() throws WTException {
        StandardLdapServices instance = new StandardLdapServices();
        instance.initialize();
        instance.startServer();
        return instance;
    }

    private synchronized void startServer() throws ManagerException {
        try {
            WTProperties properties = WTProperties.getLocalProperties();
            int port = Integer.parseInt(properties.getProperty("wt.org.directoryPort", "0").trim());
            String ldif = properties.getProperty("wt.org.directoryLdif", "wt/org/directory.ldif");
            InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(properties.getProperty("wt.org.directoryBase", "o=site"));
            config.setSchema(null);
            config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
            server = new InMemoryDirectoryServer(config);
            InputStream in = StandardLdapServices.class.getClassLoader().getResourceAsStream(ldif);
            if (in == null) {
                throw new ManagerException(this, "No directory data " + ldif + " on the class path");
            }
            try {
                server.importFromLDIF(true, new LDIFReader(in));
            }
            finally {
                in.close();
            }
            server.startListening();
            if (NamingService.getInstance() == null) {
                NamingService.newInstance(properties.getProperty("wt.federation.ie.namingService", "namingService"),
                        properties.getProperty("wt.federation.ie.propertyResource"));
            }
            NamingService.setDirectoryProvider("ldap://localhost:" + server.getListenPort() + "/");
            logger.info("Directory server listening on port " + server.getListenPort());
        }
        catch (ManagerException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ManagerException(this, e);
        }
    }

    protected synchronized void performShutdownProcess() throws ManagerException {
        if (server != null) {
            server.shutDown(true);
            server = null;
            NamingService.setDirectoryProvider(null);
        }
    }

    private static DirContext open() throws NamingException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, NamingService.getDirectoryProvider());
        return new InitialDirContext(env);
    }

    private static void close(DirContext context) {
        if (context != null) {
            try {
                context.close();
            }
            catch (NamingException e) {
            }
        }
    }

    private static String service(String service) throws WTException {
        try {
            String primary = wt.federation.PrincipalManager.DirContext.getPrimaryName(service);
            return primary == null ? service : primary;
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }

    private static String[] values(Attribute attribute) throws NamingException {
        if (attribute == null) {
            return new String[0];
        }
        String[] values = new String[attribute.size()];
        for (int i = 0; i < values.length; i++) {
            Object value = attribute.get(i);
            values[i] = value instanceof byte[] ? new String((byte[]) value) : String.valueOf(value);
        }
        return values;
    }

    private static int scope(String scope) {
        if ("base".equalsIgnoreCase(scope) || "object".equalsIgnoreCase(scope)) {
            return SearchControls.OBJECT_SCOPE;
        }
        if ("subtree".equalsIgnoreCase(scope) || "sub".equalsIgnoreCase(scope)) {
            return SearchControls.SUBTREE_SCOPE;
        }
        return SearchControls.ONELEVEL_SCOPE;
    }

    private static List<SearchResult> search(String base, String filter, int scope, String[] attributes, int sizeLimit) throws NamingException {
        DirContext context = open();
        try {
            SearchControls controls = new SearchControls();
            controls.setSearchScope(scope);
            controls.setReturningAttributes(attributes);
            controls.setCountLimit(sizeLimit > 0 ? sizeLimit : 0);
            List<SearchResult> found = new ArrayList<SearchResult>();
            NamingEnumeration<SearchResult> results = context.search(base, filter, controls);
            try {
                while (results.hasMore()) {
                    found.add(results.next());
                }
            }
            catch (javax.naming.SizeLimitExceededException e) {
            }
            return found;
        }
        finally {
            close(context);
        }
    }

    private static Class principalClass(String service, Attributes attributes) throws WTException, NamingException {
        String[] classes = values(attributes.get("objectClass"));
        Class[] types = { WTUser.class, WTGroup.class, WTOrganization.class };
        for (Class type : types) {
            String objectClass = objectClass(service, type);
            for (String c : classes) {
                if (c.equalsIgnoreCase(objectClass)) {
                    return type;
                }
            }
        }
        return null;
    }

    private static String objectClass(String service, Class type) throws WTException {
        String key = type == WTUser.class ? "user" : type == WTGroup.class ? "group" : type == WTOrganization.class ? "org" : null;
        if (key == null) {
            return "";
        }
        String def = type == WTUser.class ? "inetOrgPerson" : type == WTGroup.class ? "groupOfUniqueNames" : "organization";
        try {
            return wt.federation.PrincipalManager.DirContext.getMapping(service, key + ".objectClass", def);
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }

    private static WTPrincipal principal(String service, String dn, Attributes attributes) throws WTException, NamingException {
        Class type = principalClass(service, attributes);
        if (type == null) {
            return null;
        }
        HashMap attributeMap = OrganizationServicesHelper.getAttributeMap(service, type);
        String nameAttribute = (String) attributeMap.get("name");
        Attribute nameValues = nameAttribute == null ? null : attributes.get(nameAttribute);
        String name = nameValues != null ? values(nameValues)[0]
                : FederationUtilities.unescapeDn(OrganizationServicesHelper.getRdnFromDn(dn).substring(OrganizationServicesHelper.getRdnFromDn(dn).indexOf('=') + 1));
        WTPrincipal principal = type == WTUser.class ? WTUser.newWTUser(name)
                : type == WTGroup.class ? WTGroup.newWTGroup(name, dn, service) : WTOrganization.newWTOrganization(name);
        principal.setDn(dn);
        principal.setRepository(service);
        HashMap values = new HashMap();
        for (NamingEnumeration<? extends Attribute> all = attributes.getAll(); all.hasMore();) {
            Attribute attribute = all.next();
            values.put(attribute.getID(), values(attribute));
        }
        try {
            principal.mapAttributes(values);
        }
        catch (wt.util.WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return principal;
    }

    private static String dn(String service, WTPrincipal principal) throws WTException {
        if (principal.getDn() != null) {
            return principal.getDn();
        }
        try {
            HashMap attributeMap = principal.getAttributeMap(service);
            return attributeMap.get("name") + "=" + FederationUtilities.escapeDn(principal.getName()) + ","
                    + wt.federation.PrincipalManager.DirContext.getJNDIAdapterSearchBase(service);
        }
        catch (WTException e) {
            throw e;
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }

    private static void modify(String dn, int operation, String attribute, String[] values) throws WTException {
        DirContext context = null;
        try {
            context = open();
            BasicAttribute modified = new BasicAttribute(attribute);
            for (String value : values) {
                modified.add(value);
            }
            context.modifyAttributes(dn, new ModificationItem[] { new ModificationItem(operation, modified) });
        }
        catch (NamingException e) {
            throw new WTException(e);
        }
        finally {
            close(context);
        }
    }

    public boolean isStoredInLDAP(WTPrincipal principal) {
        if (principal.isInternal()) {
            return false;
        }
        String repository = principal.getRepository(false);
        if (repository == null) {
            return true;
        }
        try {
            return wt.federation.PrincipalManager.DirContext.getPrimaryName(repository) != null;
        }
        catch (Exception e) {
            logger.error("Directory adapters could not be read", e);
            return false;
        }
    }

    public String getServiceForDn(String dn) throws WTException {
        try {
            return wt.federation.PrincipalManager.DirContext.getJNDIAdapterForDN(dn);
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }

    public String[] getAllServices() throws WTException {
        try {
            List<String> services = Collections.list((Enumeration<String>) wt.federation.PrincipalManager.DirContext.getJNDIAdapterNames());
            return services.toArray(new String[services.size()]);
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }

    public DirectoryContextProvider getDirectoryContextProvider(String[] services) throws WTException {
        return new GenericDirectoryContextProvider(services);
    }

    public String getLdapObjectClass(String service, Class principalClass) throws WTException {
        return objectClass(service, principalClass);
    }

    public WTPrincipal queryPrincipalFromLdap(String service, String dn, String[] attributes) throws WTException {
        DirContext context = null;
        try {
            context = open();
            String[] requested = null;
            if (attributes != null) {
                requested = new String[attributes.length + 1];
                System.arraycopy(attributes, 0, requested, 0, attributes.length);
                requested[attributes.length] = "objectClass";
            }
            return principal(service(service), dn, context.getAttributes(dn, requested));
        }
        catch (NamingException e) {
            throw new WTException(e);
        }
        finally {
            close(context);
        }
    }

    public String[] queryPrincipalsFromLdap(String service, String dn, String attribute) throws WTException {
        DirContext context = null;
        try {
            context = open();
            return values(context.getAttributes(dn, new String[] { attribute }).get(attribute));
        }
        catch (javax.naming.NameNotFoundException e) {
            return new String[0];
        }
        catch (NamingException e) {
            throw new WTException(e);
        }
        finally {
            close(context);
        }
    }

    public String[] queryPrincipalsFromLdap(String service, String base, String filter, String attribute) throws WTException {
        try {
            boolean dnOnly = attribute == null || TASK_OBJECT.equals(attribute) || "dn".equalsIgnoreCase(attribute);
            List<String> found = new ArrayList<String>();
            for (SearchResult result : search(base, filter, SearchControls.SUBTREE_SCOPE, dnOnly ? new String[0] : new String[] { attribute }, 0)) {
                if (dnOnly) {
                    found.add(result.getNameInNamespace());
                }
                else {
                    Collections.addAll(found, values(result.getAttributes().get(attribute)));
                }
            }
            return found.toArray(new String[found.size()]);
        }
        catch (NamingException e) {
            throw new WTException(e);
        }
    }

    public Iterator<WTPrincipal[]> queryPrincipalsFromLdap(String filter, String scope, String base, String service, String[] attributes, int sizeLimit) throws WTException {
        try {
            String name = service(service);
            String[] requested = null;
            if (attributes != null) {
                requested = new String[attributes.length + 1];
                System.arraycopy(attributes, 0, requested, 0, attributes.length);
                requested[attributes.length] = "objectClass";
            }
            List<WTPrincipal> principals = new ArrayList<WTPrincipal>();
            for (SearchResult result : search(base, filter, scope(scope), requested, sizeLimit)) {
                WTPrincipal principal = principal(name, result.getNameInNamespace(), result.getAttributes());
                if (principal != null) {
                    principals.add(principal);
                }
            }
            return Collections.singletonList(principals.toArray(new WTPrincipal[principals.size()])).iterator();
        }
        catch (NamingException e) {
            throw new WTException(e);
        }
    }

    public String[] queryParentsFromLdap(String service, String dn) throws WTException {
        try {
            String name = service(service);
            String member = wt.federation.PrincipalManager.DirContext.getMapping(name, "group.uniqueMember");
            String filter = "(&(objectClass=" + objectClass(name, WTGroup.class) + ")(" + member + "={0}))";
            DirContext context = open();
            try {
                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                controls.setReturningAttributes(new String[0]);
                List<String> parents = new ArrayList<String>();
                NamingEnumeration<SearchResult> results = context.search(wt.federation.PrincipalManager.DirContext.getJNDIAdapterSearchBase(name), filter, new Object[] { dn }, controls);
                while (results.hasMore()) {
                    parents.add(results.next().getNameInNamespace());
                }
                return parents.toArray(new String[parents.size()]);
            }
            finally {
                close(context);
            }
        }
        catch (WTException e) {
            throw e;
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }

    public HashSet queryGroupMembersFromLDAP(WTGroup group) throws WTException {
        try {
            String member = wt.federation.PrincipalManager.DirContext.getMapping(group.getRepository(), "group.uniqueMember");
            HashSet members = new HashSet();
            Collections.addAll(members, queryPrincipalsFromLdap(group.getRepository(), group.getDn(), member));
            return members;
        }
        catch (WTException e) {
            throw e;
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }

    public String[][] queryOrganizationSubordinatesFromLdap(String service, String dn, String filter, String nameAttribute) throws WTException {
        try {
            List<String[]> rows = new ArrayList<String[]>();
            for (SearchResult result : search(dn, filter, SearchControls.ONELEVEL_SCOPE, new String[] { nameAttribute }, 0)) {
                String[] names = values(result.getAttributes().get(nameAttribute));
                rows.add(new String[] { result.getNameInNamespace(), names.length > 0 ? names[0] : null });
            }
            return rows.toArray(new String[rows.size()][]);
        }
        catch (NamingException e) {
            throw new WTException(e);
        }
    }

    public String[] queryNodesFromLdap(String filter, DirectoryContextProvider context) throws WTException {
        try {
            List<String> nodes = new ArrayList<String>();
            for (String service : context.getSupportingServices()) {
                String base = context.getSearchBase(service);
                if (base == null) {
                    base = wt.federation.PrincipalManager.DirContext.getJNDIAdapterSearchBase(service);
                }
                String query = (filter.indexOf('=') < 0) ? "(" + wt.federation.PrincipalManager.DirContext.getMapping(service, "subtree.uniqueIdAttribute", "cn") + "=" + filter + ")" : filter;
                for (SearchResult result : search(base, query, scope(context.getSearchScope(service)), new String[0], context.getSizeLimit(service))) {
                    nodes.add(result.getNameInNamespace());
                }
            }
            return nodes.toArray(new String[nodes.size()]);
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }

    public String queryUserByRdnAndCheckIfUserNamesMatch(String service, String rdn, WTUser user) throws WTException {
        try {
            String base = wt.federation.PrincipalManager.DirContext.getJNDIAdapterSearchBase(service);
            String dn = rdn + "," + base;
            String nameAttribute = (String) user.getAttributeMap(service(service)).get("name");
            String[] names = queryPrincipalsFromLdap(service, dn, nameAttribute);
            for (String name : names) {
                if (name.equalsIgnoreCase(user.getName())) {
                    return dn;
                }
            }
            return null;
        }
        catch (WTException e) {
            throw e;
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }

    public void createPrincipalInLdap(DirectoryInfrastructureNode node, String[] attributes) throws WTException {
        String dn = node.getDistinguishedName();
        String rdn = OrganizationServicesHelper.getRdnFromDn(dn);
        BasicAttributes entry = new BasicAttributes(true);
        BasicAttribute objectClass = new BasicAttribute("objectClass");
        objectClass.add("top");
        String namingAttribute = rdn.substring(0, rdn.indexOf('=')).trim();
        objectClass.add("ou".equalsIgnoreCase(namingAttribute) ? "organizationalUnit" : "container");
        entry.put(objectClass);
        entry.put(namingAttribute, node.getName());
        if (attributes != null) {
            for (String attribute : attributes) {
                int eq = attribute.indexOf('=');
                if (eq > 0) {
                    Attribute a = entry.get(attribute.substring(0, eq));
                    if (a == null) {
                        entry.put(a = new BasicAttribute(attribute.substring(0, eq)));
                    }
                    a.add(attribute.substring(eq + 1));
                }
            }
        }
        DirContext context = null;
        try {
            context = open();
            context.createSubcontext(dn, entry).close();
        }
        catch (NamingException e) {
            throw new WTException(e);
        }
        finally {
            close(context);
        }
    }

    public WTPrincipal createPrincipalInLdap(String service, WTPrincipal principal) throws WTException {
        String name = service(service == null ? principal.getRepository() : service);
        String dn = dn(name, principal);
        HashMap attributeMap = principal.getAttributeMap(name);
        BasicAttributes entry = new BasicAttributes(true);
        BasicAttribute objectClass = new BasicAttribute("objectClass");
        objectClass.add("top");
        objectClass.add(objectClass(name, principal instanceof WTUser ? WTUser.class : principal instanceof WTGroup ? WTGroup.class : WTOrganization.class));
        entry.put(objectClass);
        for (Object o : principal.getFieldValueMap().entrySet()) {
            Map.Entry field = (Map.Entry) o;
            Object mapped = attributeMap.get(field.getKey());
            String attribute = mapped instanceof String ? (String) mapped : (String) field.getKey();
            String[] fieldValues = (String[]) field.getValue();
            if (fieldValues == null) {
                continue;
            }
            for (String value : fieldValues) {
                if (value != null) {
                    Attribute a = entry.get(attribute);
                    if (a == null) {
                        entry.put(a = new BasicAttribute(attribute));
                    }
                    a.add(value);
                }
            }
        }
        DirContext context = null;
        try {
            context = open();
            context.createSubcontext(dn, entry).close();
        }
        catch (NamingException e) {
            throw new WTException(e);
        }
        finally {
            close(context);
        }
        principal.setDn(dn);
        principal.setRepository(name);
        return principal;
    }

    public void updatePrincipalFromLdap(String service, String dn, String modification, String[] values) throws WTException {
        int operation = "add".equalsIgnoreCase(modification) ? DirContext.ADD_ATTRIBUTE
                : "delete".equalsIgnoreCase(modification) ? DirContext.REMOVE_ATTRIBUTE : DirContext.REPLACE_ATTRIBUTE;
        Map<String, List<String>> byAttribute = new HashMap<String, List<String>>();
        for (String value : values) {
            int eq = value.indexOf('=');
            String attribute = eq < 0 ? value : value.substring(0, eq);
            List<String> list = byAttribute.computeIfAbsent(attribute, a -> new ArrayList<String>());
            if (eq >= 0 && eq < value.length() - 1) {
                list.add(value.substring(eq + 1));
            }
        }
        for (Map.Entry<String, List<String>> entry : byAttribute.entrySet()) {
            modify(dn, operation, entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
        }
    }

    public void renamePrincipalFromLdap(String service, String oldDn, String newDn) throws WTException {
        DirContext context = null;
        try {
            context = open();
            context.rename(oldDn, newDn);
        }
        catch (NamingException e) {
            throw new WTException(e);
        }
        finally {
            close(context);
        }
    }

    public void deletePrincipalFromLdap(String service, String dn) throws WTException {
        DirContext context = null;
        try {
            context = open();
            context.destroySubcontext(dn);
        }
        catch (NamingException e) {
            throw new WTException(e);
        }
        finally {
            close(context);
        }
    }

    public void deletePrincipalFromLdap(String service, String dn, WTPrincipal principal) throws WTException {
        String[] parents = queryParentsFromLdap(service, dn);
        try {
            String member = wt.federation.PrincipalManager.DirContext.getMapping(service(service), "group.uniqueMember");
            for (String parent : parents) {
                modify(parent, DirContext.REMOVE_ATTRIBUTE, member, new String[] { dn });
            }
        }
        catch (WTException e) {
            throw e;
        }
        catch (Exception e) {
            throw new WTException(e);
        }
        deletePrincipalFromLdap(service, dn);
    }

    private void changeMembers(String service, String groupDn, WTCollection members, int operation) throws WTException {
        try {
            String member = wt.federation.PrincipalManager.DirContext.getMapping(service(service), "group.uniqueMember");
            List<String> dns = new ArrayList<String>();
            for (Iterator i = members.persistableIterator(); i.hasNext();) {
                WTPrincipal principal = (WTPrincipal) i.next();
                if (principal.getDn() != null) {
                    dns.add(principal.getDn());
                }
            }
            if (!dns.isEmpty()) {
                modify(groupDn, operation, member, dns.toArray(new String[dns.size()]));
            }
        }
        catch (WTException e) {
            throw e;
        }
        catch (Exception e) {
            throw new WTException(e);
        }
    }

    public void addMembersToLdap(String service, String groupDn, WTGroup group, WTCollection members) throws WTException {
        changeMembers(service, groupDn, members, DirContext.ADD_ATTRIBUTE);
    }

    public void removeMembersFromLdap(String service, String groupDn, WTGroup group, WTCollection members) throws WTException {
        changeMembers(service, groupDn, members, DirContext.REMOVE_ATTRIBUTE);
    }

    public void notifyPrincipalRepairTask(WTPrincipal principal, String reason) throws WTException {
        logger.warn("Principal " + principal.getName() + " (" + principal.getDn(false) + ") needs repair: " + reason);
    }

    public void notifyPrincipalDisabledTask(WTPrincipal principal) throws WTException {
        logger.info("Principal " + principal.getName() + " (" + principal.getDn(false) + ") is disabled");
    }
}
