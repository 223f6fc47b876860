package wt.epm.structure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.epm.util.EPMCache;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryHelper;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.introspection.LinkInfo;
import wt.introspection.WTIntrospector;
import wt.util.WTException;
import wt.vc.VersionForeignKey;

/**
 * Proxy for a reference. Can be either a persitable link or just a QueryKey  
 */
public class LinkProxy {

    /** The first role in the link.  */
    public static Role RoleA = Role.ROLEA;

    /** The second role in the link.  */
    public static Role RoleB = Role.ROLEB;

    // The link object. Can be null. 
    private BinaryLink link;

    // The id of the link object. Can be null.
    private ObjectIdentifier linkId;
    
    // The roles of the link. Never null.
    private QueryKey roleA;
    /**
     * Both role keys must stay non-null: equals and hashCode dereference them whenever linkId is
     * null.
     */
    private QueryKey roleB;

    // The role objects of the link. Can be null.
    private Persistable roleAObject;
    /**
     * Filled only by cacheRoleObjects; until then getRoleAObject and getRoleBObject return null.
     */
    private Persistable roleBObject;

    /** Constructor.
     * 
     * @param roleA the first role in the link.
     * @param roleB the second role in the link.
     * @param linkId The link ID. Can be null.
     * @throws WTException if the errors have something to tell us.
     */
    protected LinkProxy(QueryKey roleA, QueryKey roleB, ObjectIdentifier linkId) throws WTException {
        this.roleA = roleA;
        this.roleB = roleB;
        this.linkId = linkId;
        this.roleAObject = null;
        this.roleBObject = null;
        this.link = null;
    }

    /** Returns the first role of the link.
     * 
     * @return the first role of the link.
     */
    public QueryKey getRoleA() {
        return roleA;
    }

    /** Returns the first role object of the link.
     * 
     * @return the first role object the link.
     */
    public Persistable getRoleAObject() {
        return roleAObject;
    }


    /** Returns the second role of the link.
     * 
     * @return the second role of the link.
     */
    public QueryKey getRoleB() {
        return roleB;
    }

    /** Returns the second role object of the link.
     * 
     * @return the second role object of the link.
     */
    public Persistable getRoleBObject() {
        return roleBObject;
    }

    /** Returns the role requested.
     * @param role the role to return.
     * @return the role id.
     */
    public QueryKey getRole(Role role) {
        return role.getObjectId(this);
    }

    /** Returns the role object requested.
     * @param role the role to return.
     * @return the role object.
     */
    public Persistable getRoleObject(Role role) {
        return role.getObject(this);
    }

    /** The link id.
     * 
     * @return the link ID if one is available. Returns null if the ID is not avaialbale.
     */
    public ObjectIdentifier getObjectId() {
        return linkId;
    }

    /** Returns the actualy link object if one is available.
     * 
     * @return the actual link object. May return null.
     * @throws WTException if the link cannot be retrieved.
     */
    public BinaryLink getObject() throws WTException {
        // Loads the link on first use and keeps it, so later calls cost nothing; a proxy without
        // an id stays null on every call.
        if (link == null && linkId != null)
            link = (BinaryLink) PersistenceHelper.manager.refresh(linkId);
        return link;
    }


    /**
     * Proxies with an id are equal only when the ids match, so a proxy with an id never equals one
     * without, even if both roles match. Without ids, the pair of role keys decides.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof LinkProxy) {
            LinkProxy otherLink = (LinkProxy) other;
            if(linkId != null)
                return linkId.equals(otherLink.linkId);
            // Reaching here means linkId is null, so only the other proxy's id still matters.
            if(linkId == null && otherLink.linkId == null)
                return (roleA.equals(otherLink.roleA)) && (roleB.equals(otherLink.roleB));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Must agree with equals: hash the id when present, otherwise the roles. XOR gives swapped
        // role keys the same hash, but equals still tells them apart.
        return linkId != null ? linkId.hashCode() : roleA.hashCode() ^ roleB.hashCode();
    }

    /** Check if the proxy does not contain a link object.
     * 
     * @return true if the link is not a object. False if the link is a real object.
     */
    public boolean isMissingLink() {
        // Only the id is checked; a proxy built with an id but never loaded still counts as a real
        // link.
        return linkId == null;
    }

    /** Helper to pick the roles from a list of link proxies.
     * 
     * @param objects the links to pick roles from.
     *  Must be a collection of LinkProxy objects.
     * @param role the role to pick.
     * @return a set of roles.
     */
    public static Set getRole(Collection objects, Role role) {
        // A set, so proxies sharing a role key add it once; an empty input gives an empty set.
        Set results = new HashSet();
        for (Iterator iter = objects.iterator(); iter.hasNext();) {
            LinkProxy item = (LinkProxy) iter.next();
            results.add(item.getRole(role));
        }
        return results;
    }

    /** Helper to pick the role objects from a list of link proxies.
     * 
     * @param objects the links to pick role objects from.
     *  Must be a collection of LinkProxy objects.
     * @param role the role to pick.
     * @return a list of distinct role objects.
     */
    public static List getRoleObjects(Collection objects, Role role) {
        Set identifiers = new HashSet();
        List results = new ArrayList();
        for (Iterator iter = objects.iterator(); iter.hasNext();) {
            LinkProxy item = (LinkProxy) iter.next();
            Persistable role_object = role.getObject(item);
            
            // Duplicates are judged by object identifier, not by reference, and the first proxy's
            // object is the one kept in order. The role object must already be cached, since this
            // reads it from the proxy.
            if (!identifiers.contains(PersistenceHelper.getObjectIdentifier(role_object))) {
                identifiers.add(PersistenceHelper.getObjectIdentifier(role_object));
                results.add(role_object);
            }
        }
        return results;
    }

    /** Helper to pick collect proxies per role from a collection of proxies.
     * 
     * @param proxies the proxies to sort by role.
     * @param role the role to sort by.
     * @return a map of objects identifiers with lists of proxies.
     */
    public static Map sortByRole(Collection proxies, Role role) {
        // Keys are the role QueryKeys; each list keeps the proxies in input order.
        Map results = new HashMap();
        for (Iterator iter = proxies.iterator(); iter.hasNext();) {
            LinkProxy the_proxy = (LinkProxy) iter.next();
            QueryKey the_role = the_proxy.getRole(role);
            List the_list = (List) results.get(the_role);
            if (the_list == null) {
                the_list = new ArrayList();
                results.put(the_role, the_list);
            }
            the_list.add(the_proxy);
        }
        return results;
    }

    /** Helper to decide which roles are good for the given classes.
     * 
     * @param link_class the class representing the link.
     * @param other_class the other class.
     * @return a list of roles. may return an empty array.
     */
    public static Role[] getRoles(Class link_class, Class other_class) throws WTException {
        // Returns A, B or both, in that order, by which role's valid class accepts other_class.
        // When both accept, as with a link between two objects of one class, the caller sees both
        // roles.
        LinkInfo link_info = (LinkInfo) WTIntrospector.getClassInfo(link_class);
        Role[] results = null;
        if (link_info.getRoleA().getValidClass().isAssignableFrom(other_class)) {
            results = new Role[] { RoleA };
        }
        if (link_info.getRoleB().getValidClass().isAssignableFrom(other_class)) {
            // B alone when A did not match, both when it did.
            results = results == null ? new Role[] { RoleB } : new Role[] { RoleA, RoleB };
        }
        return results == null ? new Role[0] : results;
    }

    /** Helper to cache the link objects of the given proxies.
     * 
     * @param proxies the proxies to cache the link objects for.
     * @throws WTException to report errors.
     */
    public static void cacheObjects(Collection proxies) throws WTException {
        // Returning early on an empty input avoids a query with no ids.
        if(proxies.size() == 0)
            return;
        Map ids = new HashMap();
        // idx is counted but never read.
        int idx = 0;
        for (Iterator iter = proxies.iterator(); iter.hasNext();) {
            LinkProxy proxy = (LinkProxy) iter.next();
            // Proxies without an id have nothing to load and are left out of the query.
            if(proxy.getObjectId() != null)
                ids.put(proxy.getObjectId(), proxy);
            idx++;
        }
        QueryResult result = EPMQueryHelper.findObjects((ObjectIdentifier[])ids.keySet().toArray(new ObjectIdentifier[ids.size()]));
        Vector vector = result.getObjectVectorIfc().getVector();
        for (Iterator iter = vector.iterator(); iter.hasNext();) {
            BinaryLink link = (BinaryLink) iter.next();
            // Looks each loaded link up by its identifier; the lookup relies on the query
            // returning only links whose ids were asked for.
            LinkProxy proxy = (LinkProxy) ids.get(PersistenceHelper.getObjectIdentifier(link));
            proxy.link = link;
        }
    }

    /** Helper to cache the role objects of the given proxies.
     * 
     * @param links the proies to cache.
     * @param roles the roles to cache.
     * @param roleAObjects a list of role objects that we can safely assume are set.
     * @throws WTException here if things go wrong.
     */
    public static void cacheRoleObjects(Collection links, Role roles, Collection roleAObjects) throws WTException {
        // Returning early on an empty input skips both cache queries.
        if(links.size() == 0)
            return;
        if(roleAObjects == null)
            roleAObjects = Collections.EMPTY_LIST;
        Set role_ids = getRole(links, roles);
        // The role keys are either plain ObjectIdentifiers or VersionForeignKeys; each kind is
        // resolved by its own cache.
        List objects = EPMHelper.filterObjects(role_ids, ObjectIdentifier.class);
        if(objects.size() > 0) {
            // The given objects seed the cache, so they are not queried again.
            EPMCache.ObjectCache objCache = new EPMCache.ObjectCache(roleAObjects);
            objCache.find(objects);
            for (Iterator iter = links.iterator(); iter.hasNext();) {
                LinkProxy proxy = (LinkProxy) iter.next();
                // Only proxies keyed by an ObjectIdentifier are set here; proxies keyed by a
                // VersionForeignKey are left for the version cache below.
                if (proxy.getRole(roles) instanceof ObjectIdentifier)
                    proxy.setRoleObject(roles, objCache.get((ObjectIdentifier) proxy.getRole(roles)));
            }
        }
        // Some keys were not ObjectIdentifiers, so the rest are resolved as versions.
        if(role_ids.size()>objects.size()) {
            List versions = EPMHelper.filterObjects(role_ids, VersionForeignKey.class);
            EPMCache.VersionCache verCache = new EPMCache.VersionCache(roleAObjects);
            verCache.find(versions);
            for (Iterator iter = links.iterator(); iter.hasNext();) {
                LinkProxy proxy = (LinkProxy) iter.next();
                if (proxy.getRole(roles) instanceof VersionForeignKey)
                    proxy.setRoleObject(roles, verCache.get((VersionForeignKey) proxy.getRole(roles)));
            }
            
        }
    }

    /**
     * Only the given role's field changes; the other side is left as it was.
     */
    private void setRoleObject(Role role, Persistable persistable) {
        if(role == Role.ROLEA)
            this.roleAObject = persistable;
        if(role == Role.ROLEB)
            this.roleBObject = persistable;
    }


    /** Typesafe helper class to hide the way the proxy holds it data.
     * 
     */
    public static abstract class Role {

        /**
         * Role instances are compared by reference in setRoleObject, so only ROLEA and ROLEB
         * should exist.
         */
        private String name;
        private String referenceName;

        /** Constructor.
         * 
         * @param name internal name of the role.
         * @param referenceName the name of the reference holding the relevant object.
         */
        protected Role(String name, String referenceName) {
            this.name = name;
            this.referenceName = referenceName;
        }

        /** Make it possible for sub classes to pick the role id from the given proxy.
         * 
         * @param proxy the proxy to get the object id from.
         * @return the object id if one is available.
         */
        public abstract QueryKey getObjectId(LinkProxy proxy);

        /** Make it possible for sub classes to pick the role object from the given proxy.
         * 
         * @param proxy the proxy to get the object from.
         * @return the object if one is available.
         */
        public abstract Persistable getObject(LinkProxy proxy);

        /** returns the internal name of the role. 
         *
         * @return the internal name of the role. 
         */
        public String getName() {
            return this.name;
        }

        /** returns the name of the reference holding the role object. 
         *
         * @return the name of the reference holding the role object. 
         */
        public String getRefName() {
            return this.referenceName;
        }

        /** Helper method to get a hold of other role.
         * 
         * @return the other role.
         */
        public abstract Role getOtherSideRole();

        //
        // Constants.
        //
        
        /** The role pick to the first object in the link, the A role.  */
        protected static final Role ROLEA = new Role("roleAObject", "roleAObjectRef") {
            @Override
            public QueryKey getObjectId(LinkProxy proxy) {
                return proxy.getRoleA();
            }

            @Override
            public Persistable getObject(LinkProxy proxy) {
                return proxy.getRoleAObject();
            }

            @Override
            public Role getOtherSideRole() {
                return ROLEB;
            }
        };

        /** The role pick to the second object in the link, the B role.  */
        protected static final Role ROLEB = new Role("roleBObject", "roleBObjectRef") {
            @Override
            public QueryKey getObjectId(LinkProxy proxy) {
                return proxy.getRoleB();
            }

            @Override
            public Persistable  getObject(LinkProxy proxy) {
                return proxy.getRoleBObject();
            }

            @Override
            public Role getOtherSideRole() {
                return ROLEA;
            }
        };
        
    }


}
