package wt.admin.cache;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.AdministrativeDomainException;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.adminResource;
import wt.cache.AbstractCacheMonitor;
import wt.cache.CacheFactory;
import wt.cache.GenericManagedCache;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.jmx.core.MBeanUtilities;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.Assert;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTProperties;

/**
* This class is the way to cache information about the domain hierarchy
 * information.Every time domain information is needed, this cache should be
 * checked first.
 * Read from properties the maximum number of domains to
 * cache, if none is set, 100 is the default.
 * The caching hierarchy follows:
 * 1. Children cache
 * 2. Parents cache
 * 3. Ancestors cache
 * 4. Descendants cache
 * 5. Domain Names caches
 * The algorithms for getting the information in an efficient way are these:
 * 1. If a domain is stored on the database, we simply insert it into the
 * tree
 * 2. If a domain is deleted, we remove it from the tree.
 * 3. If a domain is renamed, the change is reflected in the domainName
 * cache.
 *
 *
 */

final class DomainHierarchy implements CacheUpdater {
   /**
    * The cache management framework is used in this class. Each of the subcaches
    * that this cache consists of is wrapped inside a GenericManagedCache object
    * so that it can be managed externally using JMX, so it can be observed under
    * JConsole.
    *
    */
   private static final String RESOURCE = "wt.admin.adminResource";
   private static final String CLASSNAME =       DomainHierarchy.class.getName();
   private static final int MAX_DOMAINS;
   private static boolean VERBOSE;


   private static final Object lock =            new Object();

   final Map children = createCache("children");
   final Map parents = createCache("parents");
   Map ancestors = createCache("ancestors");
   Map descendants = createCache("descendants");
   final Map domainNames = createCache("domainNames");
   //paths of domains relative to their containers, keyed by domain oid
   Map domainPaths = createCache("domainPaths");
   //domain oids, keyed by container and domain path
   Map domainsByPath = createCache("domainsByPath");
   final Map cachedDomains = createCache("cachedDomains");
   private static int changeCount = 0;

   static {
      try {
         WTProperties props = WTProperties.getLocalProperties();
         // This is the size limit for each subcache, not for the whole hierarchy. It defaults to
         // 100 when the property is unset.
         MAX_DOMAINS    = props.getProperty("wt.admin.cache.maxDomains", 100);
         VERBOSE = props.getProperty("wt.admin.cache.verbose", false);
      } catch (Throwable e) {
         throw new ExceptionInInitializerError(e);
      }
   }


   private static Map createCache(String cacheName) {
      final String fullName = CLASSNAME + '.' + cacheName;
      return CacheFactory.createCacheMap(CacheFactory.newCacheFactory(MBeanUtilities.getProperties(), "wt.cache.DomainHierarchy.cacheFactory", fullName, "DomainHierarchy", AbstractCacheMonitor.MonitorType.GENERIC), MAX_DOMAINS, CacheFactory.getGenericManagedCacheCallable(fullName,MAX_DOMAINS));
   }

   /**
    * A GenericManagedCache is replaced rather than emptied, because its MBean is deregistered.
    * Callers must assign the returned map back to the field. For that reason the caches cleared
    * this way are not final.
    */
   private static Map clearCache(final Map map, String cacheName){
      if(map instanceof GenericManagedCache) {
         ((GenericManagedCache)map).deregisterMBean();
         return new GenericManagedCache(CLASSNAME + "." + cacheName, MAX_DOMAINS);
      } else {
         map.clear(); return map;
      }
   }


   public ObjectIdentifier getParentDomain(final ObjectIdentifier admindomain) throws WTException {
      Assert.NON_NULL(admindomain);
      ObjectIdentifier pkey;
      //try to get it from cache
      synchronized (lock) {
         pkey = (ObjectIdentifier)parents.get(admindomain);
      }
      if (pkey == null) {
         // This snapshot must be taken before getDomain is called. Otherwise a change made during
         // the restore would go unnoticed.
         int cehc = changeCount;
         AdministrativeDomain article = getDomain(admindomain);
         if (article != null) {
            AdminDomainRef pref = (AdminDomainRef)article.getDomainRef();
            pkey = (ObjectIdentifier) pref.getKey();
            boolean doTheDomainPath = false;
            // Names are cached only for domains whose container is a classic ref. The lookup runs
            // outside the lock because it may touch the persistence layer.
            boolean doDomainNameCache = WTContainerHelper.isClassicRef(
               article.getContainerReference());
            synchronized (lock) {
               // The changeCount check is an optimistic guard. The count is read before the
               // unlocked database work and compared again under the lock. If add, delete, modify
               // or move ran in between, the result may be stale, so it is not cached; the value
               // is still returned to the caller.
               if (cehc == changeCount) {
                  parents.put(admindomain, pkey);
                  // The parent's path is filled in only when it is missing. It is computed after
                  // the lock is released, because getDomainPath takes the lock itself and may
                  // query.
                  doTheDomainPath = domainPaths.get(pkey) == null;
                  if (doDomainNameCache) {
                     domainNames.put(admindomain, article.getName());
                  }
               }
            }
            try {
               if (doTheDomainPath) {
                  AdministrativeDomain parentDomain = getDomain(pkey);
                  if (parentDomain != null) {
                     getDomainPath(parentDomain);
                  }
               }
            } catch (WTException e) {
               if (VERBOSE) {
                  System.out.println(
                     "DomainHierarchy.getParentDomain() - Caught Exception will trying to cache the parent domain's path. The stack trace follows");
                  e.printStackTrace();
               }
            }
         }
      }
      return pkey;
   }


   public ObjectIdentifier getChildDomain(final ObjectIdentifier parentDomain, final String childName, final WTContainerRef exchangeID) throws WTException {
      Assert.NON_NULL(parentDomain);
      Assert.NON_NULL(childName);
      pp("Getting child domain [" + childName + "], parent oid [" + parentDomain
         + "]");
      ObjectIdentifier theChildDomain = null;
      ObjectIdentifier classicid = (ObjectIdentifier)exchangeID.getKey();
      Vector allChildren = getChildDomains(parentDomain);

      for (int i = 0; i < allChildren.size(); i++) {
         AdministrativeDomain childDomain = null;
         ObjectIdentifier childId = (ObjectIdentifier)allChildren.elementAt(i);
         try {
            childDomain = getDomain(childId);
         } catch (ObjectNoLongerExistsException onlee) {
            //If we got here, the child has been deleted, so remove it.
            allChildren.removeElementAt(i);
            i--;
            continue;
         }

         pp("got child domain [" + childDomain.getName() + "] for parent[" +
            parentDomain + "]");

         // Names are unique only within a container, so a name match must also match the container
         // key taken from exchangeID.
         if (childDomain != null && (childDomain.getName()).equals(childName)) {


            ObjectIdentifier containerId = (ObjectIdentifier)childDomain.
               getContainerReference().
               getKey();
            if (containerId.equals(classicid)) {
               return childId;
            }
         }
      }
      return null;
   }

   public Vector getAncestorDomains(final ObjectIdentifier admindomain) throws WTException {
      Assert.NON_NULL(admindomain);
      Vector returnvector;
      //try to find in cache
      synchronized (lock) {
         returnvector = (Vector)ancestors.get(admindomain);
      }
      if (returnvector == null) {
         // This loop retries until a whole walk completes with no concurrent change. Unlike
         // getParentDomain, it never returns a result computed against a hierarchy that changed
         // midway.
         while (true) {
            int cehc = changeCount;

            Vector pdomains = new Vector();
            // start with top domain itself
            ObjectIdentifier currentDomain = admindomain;
            ObjectIdentifier parent = getParentDomain(currentDomain);
           // The root domain is its own parent, and that ends the walk. For C under B under A, the
           // vector is [C, B, A], starting with the domain itself and ending with the root. A
           // parent chain that never reached a self-parented domain would not end.
           while (!currentDomain.equals(parent)){
              pdomains.add(currentDomain);
              currentDomain = parent;
              parent = getParentDomain(currentDomain);
           }
            // The loop exits before the root is added, so the root is appended here.
            pdomains.add(currentDomain);


            pdomains.trimToSize();
            synchronized (lock) {
               if (cehc == changeCount) {
                  ancestors.put(admindomain, pdomains);
               }
            }
            if (cehc == changeCount) {
               returnvector = pdomains; break;
            }
         }
      }
      return returnvector;
   }

   public Vector getDescendentDomains(final ObjectIdentifier topdomain) throws WTException {
      Assert.NON_NULL(topdomain);
      Vector dv = null;
      //try to find in cache
      synchronized (lock) {
		  dv = (Vector)descendants.get(topdomain);

      }
      if(dv==null) {
         // This uses the same retry-until-stable rule as getAncestorDomains. The result starts
         // with topdomain, followed by every descendant in depth-first order.
         while (true) {
            int cehc = changeCount;

            Vector ddomains = new Vector();
            ddomains.add(topdomain);
            addChildDomains(topdomain, ddomains);

            ddomains.trimToSize();
            synchronized (lock) {
               if (cehc == changeCount) {
                  descendants.put(topdomain, ddomains);

               }
            }
            if (cehc == changeCount) {  dv = ddomains; break; }
         }
      }
      return dv;
   }

   public AdministrativeDomain getDomain(final ObjectIdentifier domainid) throws WTException {
      Assert.NON_NULL(domainid);
      AdministrativeDomain retval = null;
      //try to find in cache
      synchronized (lock) {
		  retval = (AdministrativeDomain)cachedDomains.get(domainid);
      }
      // On a miss the domain is restored from the database. An id that restores to nothing fails
      // with message 21, and an id of another type fails with message 22.
      if (retval == null) {
         int cehc = changeCount;
         try {
			 retval = restoreDomain(domainid);
         } catch (ClassCastException cce) {
         //In this case, we got an Object ID that doesn't match an Admin Domain
         //Object.
            Object msgarray[] = { domainid };
            throw new WTInvalidParameterException(null, RESOURCE,
               adminResource.OID_NOT_A_DOMAIN_OID, msgarray);
         }
         if (retval == null) {
         //In this case, we got an Object ID that doesn't reference an Object.
            Object msgarray[] = { domainid };
            throw new WTInvalidParameterException(null, RESOURCE,
               adminResource.NO_DOMAIN_FOUND_FOR_OID, msgarray);
         }
         synchronized (lock) {
            if (cehc == changeCount) {
				cachedDomains.put(domainid, retval);
            }
         }
      }
      return retval;
   }

   public AdministrativeDomain getDomain(final String Path, WTContainerRef container) throws WTException {
      Assert.NON_NULL(Path);
      Assert.NON_NULL(container);
      AdministrativeDomain domain = null;
	  ObjectIdentifier id=getDomainOID(Path, container);
      if(id!=null)
   	     domain=getDomain(id);
      return domain;
   }
   public String getDomainName(final ObjectIdentifier domainid) throws WTException, ObjectNoLongerExistsException {
      Assert.NON_NULL(domainid);
      AdministrativeDomain domain = null;
      String name = null;
      synchronized (lock) {
         name = (String)domainNames.get(domainid);
      }
      if (name == null) {
         int cehc = changeCount;
         domain = getDomain(domainid);
         if (domain != null) {
            name = domain.getName();
            synchronized (lock) {
               if (cehc == changeCount) {
                  // The restored domain is stored again here. Only the name cache is limited to
                  // classic refs.
                  cachedDomains.put(domainid, domain);
               //cache the name only if it is a classic ref
                  if (WTContainerHelper.isClassicRef(domain.getContainerReference())) {
                     domainNames.put(domainid, name);
                  }
               }
            }
         } else {
            throw new ObjectNoLongerExistsException(domainid.toString());
         }
      }
      return name;
   }


   /**
    * Called when a domain is stored. All changes happen under the lock, and the finally block
    * bumps changeCount even on failure so in-flight readers discard what they computed.
    */
   @Override
   public void add(AdministrativeDomain domain) {
         ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(domain);
         synchronized (lock) {
            try {

               //We already have the domain, so cache it right away
			   cachedDomains.put(oid, domain);

               //We won't have the name if it's not a classic ref
               if (WTContainerHelper.isClassicRef(domain.getContainerReference()))
                  domainNames.put(oid, domain.getName());

               //We alreaby have the parent, so add it
               ObjectIdentifier parentId =
                  (ObjectIdentifier)(domain.getDomainRef().getKey());

               parents.put(oid, parentId);
               try {
                  getDomainPath(domain); // cache the domain path
                  AdministrativeDomain parentDomain = getDomain(parentId);
                  if (parentDomain != null) {
                     getDomainPath(parentDomain);
                  }
               } catch (WTException e) {
                  if (VERBOSE) {
                     System.out.println("DomainHierarchy.add() - Exception occurred while trying to cache domain paths. The stack trace follows.");
                     e.printStackTrace();
                  }
               }

               //Add the child to its new parent
               Vector sibs = (Vector)children.get(parentId);
               // The new id is appended only if the parent's child list is already loaded. An
               // unloaded list will pick the child up from the next query.
               if (sibs != null) {
                  sibs.add(oid);
               }

               //Also, create a child entry for it. New items don't have any children
               //yet, but mark that their cache is loaded.
               children.put(oid, new Vector());

               //In case the new item's parent had any domains that were its
               //grandparents (because this item was added way lower in the
               //hierarchy), clear the descendants cache.
			   descendants=clearCache(descendants,"descendants");
            } finally {
		         //Get the cache reloaded
		         changeCount++;
			}
		 }
   }





   /**
    * After a delete, any path, by-path or descendant entry may still name the removed domain.
    * Those caches are cleared wholesale, not searched.
    */
   @Override
   public void delete(final AdministrativeDomain domain) {
      ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(domain);
      synchronized (lock) {
         try {
               //Remove the domain from here too
			   cachedDomains.remove(oid);

               //Names are only cached for classic refs
               if (WTContainerHelper.isClassicRef(domain.getContainerReference()))
                  domainNames.remove(oid);

               parents.remove(oid);
               ancestors.remove(oid);
               children.remove(oid);

               //Since there is only one cache for children, we need to remove
               //the domain from its parent's children too. The path and
               //descendant caches may refer to the removed domain, so clear them.
               ObjectIdentifier parentId =
                  (ObjectIdentifier)(domain.getDomainRef().getKey());
                  Vector sibs = (Vector)children.get(parentId);
                  if (sibs != null) {
                     sibs.remove(oid);
                  }
				  domainsByPath=clearCache(domainsByPath,"domainsByPath");
				  domainPaths=clearCache(domainPaths,"domainPaths");
				  descendants=clearCache(descendants,"descendants");

         } finally {
                changeCount++;
         }
      }
   }

   @Override
   public void modify(final AdministrativeDomain domain) {
      ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(domain);
      synchronized (lock) {
         try {
               //if domain is already in there, put the new value
               if ((AdministrativeDomain)(cachedDomains.get(oid)) != null) {
				  cachedDomains.put(oid, domain);
               }
               //If its name changed, update it.
            String oldname = (String)domainNames.get(oid);
            if (oldname != null) {
               String newname = domain.getName();
               if (!oldname.equals(newname)) {
                  domainNames.put(oid, newname);
               }
            }
            // A rename changes the path of this domain and of every descendant, so both path
            // caches are cleared.
            domainsByPath=clearCache(domainsByPath,"domainsByPath");
            domainPaths=clearCache(domainPaths,"domainPaths");
         } finally {
                changeCount++;
         }
      }
   }

      @Override
      public void move(final AdministrativeDomain domain, AdminDomainRef oldRef, AdminDomainRef newRef) {
         ObjectIdentifier oldParentId = (ObjectIdentifier)oldRef.getKey();
         ObjectIdentifier newParentId = (ObjectIdentifier)newRef.getKey();
         ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier(domain);
         synchronized (lock) {
            try {
              //cache the moved domain
               cachedDomains.put(oid, domain);

             //Update its relationships to reflect the move
            if (parents.get(oid) != null) {
               parents.put(oid, newParentId);
            }

            Vector oldsibs = (Vector)children.get(oldParentId);
            Vector newsibs = (Vector)children.get(newParentId);
             //XXX: Worth asserting that neither of these should be null?
            if (oldsibs != null) {
               oldsibs.removeElement(oid);
            }
            if (newsibs != null) {
               newsibs.addElement(oid);
            }

               //Moving pretty much kills the caches for Domain Path stuff, so clear
            //those.
			domainsByPath=clearCache(domainsByPath,"domainsByPath");
			domainPaths=clearCache(domainPaths,"domainPaths");
			descendants=clearCache(descendants,"descendants");
			// Ancestors are cleared on a move, unlike on add, because every descendant of the
			// moved domain gains a new ancestor chain.
			ancestors=clearCache(ancestors,"ancestors");


         } finally {
                changeCount++;
        }
      }
   }



  @Override
  public void writeContents(OutputStream out) throws IOException {

      StringBuffer sb = new StringBuffer(1000);
		// Only section headings are written; the cache entries themselves are not listed.
		sb.append("DOMAIN HIERARCHY CACHE CONTENTS:\n");

		sb.append("1. children :\n");
		sb.append("\n");


		sb.append("2. parents:\n");
		sb.append("\n");

		sb. append("3. ancestors:\n");
		sb.append("\n");


		sb.append("4. descendants:\n");
		sb.append("\n");


		sb.append("5. domainNames:\n");
		sb.append("\n");

		sb.append("6. cachedDomains:\n");
		sb.append("\n");

		sb.append("7. domainPaths:\n");
		sb.append("\n");

		sb.append("8. domainsByPath:\n");



        OutputStreamWriter w = new OutputStreamWriter(out);
        w.write(sb.toString());
        w.flush();
   }


   private void addChildDomains(ObjectIdentifier domainid, Vector dvector) throws WTException {
      Vector children = getChildDomains(domainid);
      for (Enumeration en = children.elements(); en.hasMoreElements(); ) {
         ObjectIdentifier child = (ObjectIdentifier)en.nextElement();
         // The root's domainRef points to itself, so the root appears among its own children.
         // Skipping it prevents endless recursion.
         if (child.equals(domainid)) {
            continue;
         }
         dvector.add(child);
         addChildDomains(child, dvector);
      }
   }


   public Vector getChildDomains(ObjectIdentifier parentid) throws WTException {
      Vector childDomains;
      //try cache first
      synchronized (lock) {
		  childDomains = (Vector)children.get(parentid);

      }
      if (childDomains == null) {
         while (true) {
            int cehc = changeCount;
			childDomains = queryForChildren(parentid);
            synchronized (lock) {
               if (cehc == changeCount) {
			      children.put(parentid, childDomains);
               }
            }
            if (cehc == changeCount) { break; }
         }
      }
      return childDomains;
   }

   private Vector queryForChildren(ObjectIdentifier parentid) throws WTException {

      QuerySpec query = new QuerySpec();
      boolean subClassSearch = false;
      // The query selects only the id and class name columns, which requires advanced query mode.
      // Each row is turned back into an ObjectIdentifier without restoring the domain.
      int cIndex = query.appendClassList(AdministrativeDomain.class,
         subClassSearch);
      query.setAdvancedQueryEnabled(true);
      query.appendSelect(new ClassAttribute(AdministrativeDomain.class,
         "thePersistInfo.theObjectIdentifier.id"), cIndex, false);
      query.appendSelect(new ClassAttribute(AdministrativeDomain.class,
         "thePersistInfo.theObjectIdentifier.classname"), cIndex, false);
      SearchCondition sc = new SearchCondition(AdministrativeDomain.class,
         "domainRef.key",
         "=",
         parentid);

      query.appendWhere(sc);
      QueryResult qr = PersistenceServerHelper.manager.query(query);

      pp("Found [" + qr.size() + "] children for domain oid [" + parentid + "]");


      Vector children = new Vector();
      while (qr.hasMoreElements()) {
         Object[] row = (Object[])qr.nextElement();
         // The id column may come back as a numeric type, so it is parsed from its string form.
         long id = Long.parseLong(row[0].toString());
         Class c = null;
         try {
            c = Class.forName((String)row[1]);
         } catch (ClassNotFoundException cce) {
            throw new WTException(cce);
         }

         ObjectIdentifier oid = ObjectIdentifier.newObjectIdentifier(c, id);
         children.add(oid);
      }
      return children;
   }



   private AdministrativeDomain restoreDomain(ObjectIdentifier domainid) throws WTException {
      try {
         return (AdministrativeDomain)PersistenceServerHelper.manager.restore(
            domainid, false);
      } catch (ClassCastException cce) {
      //In this case, we got an Object ID that doesn't match an Admin Domain
      //Object.
         throw new AdministrativeDomainException(
            "Attempted to restore a domain from an ObjectIdentifier that doesn't reference an AdministrativeDomain object: " +
            domainid);
      }
   }


    /**
      * Given a Domain object, return the domain path of that domain.
      * The return will be the logical path string (e.g. "/System/Cadamin")
      * of the domain relative to its container.
      * @param adminDomain The domain whose path is required.
      * @return The path of the domain relative to its container.
      */
   String getDomainPath(AdministrativeDomain adminDomain) throws WTException {
      pp("...IN getDomainPath - domain[" + adminDomain + "]");
      Assert.NON_NULL(adminDomain);
      String Path = null;
      synchronized (lock) {
         Path = (String)domainPaths.get(PersistenceHelper.getObjectIdentifier(
            adminDomain));
      }
      if (Path == null) {
         pp(
            "DomainHierarchy.getDomainPath() - Path NOT found in cache for Domain: " +
            adminDomain);
         Path = genDomainPathRelativeToItsContainer(adminDomain);
      } else {
         pp("DomainHierarchy.getDomainPath() - Path found in cache for Domain: " +
            adminDomain + "; Path: " + Path);
      }
      pp("...OUT getDomainPath - Domain Path<" + Path + ">");
      return Path;
   }

   /**
    * Given the domain path of a domain and its container, return the object
    * identifier of the domain object.
    * @param Path  The domain's relative path.
    * @param container The domain's container.
    * @return The object identifier of the domain reference by Path, or null if none is found.
    */
   ObjectIdentifier getDomainOID (String Path, WTContainerRef container) throws WTException {
      pp("...IN getDomainOID path[" + Path + "] container[" +
         container + "]");
      Assert.NON_NULL(Path);
      Assert.NON_NULL(container);
      // A domain path must be absolute. For example, "/System/Sub" names domain "Sub", and "/"
      // alone names the root domain.
      if (!Path.startsWith("/")) {
         Object ary[] =
            {"domainPath", Path};

         throw new WTInvalidParameterException(
            null, RESOURCE, adminResource.INVALID_PARAMETER,
            ary);
      }
      ObjectIdentifier domainId = null;

      DomainPathKey key = new DomainPathKey((ObjectIdentifier)container.getKey(), Path);
         synchronized (lock) {
                domainId = (ObjectIdentifier)domainsByPath.get(key);
         }
         if (domainId != null) {
            pp("DomainHierarchy.getDomainOID - OID found in cache for Domain Path: " + Path + "; OID: " + domainId);
            return domainId;
         } else {
            pp("DomainHierarchy.getDomainOID - OID NOT found in cache for Domain Path: " + Path);
         }

         String domainName = null;
         if (Path.length() == 1) {
            domainName = AdministrativeDomainHelper.ROOT_DOMAIN;
         } else {
            int loc = Path.lastIndexOf("/");
            // A trailing slash, such as "/A/", leaves no name after the last separator and is
            // rejected with message 18.
            if (loc < 0 || loc >= Path.length() - 1) {
               Object ary[] =
                  {"domainPath", Path};
               throw new
                  WTInvalidParameterException(
                  null, RESOURCE, adminResource.INVALID_PARAMETER, ary);
            }
            domainName = Path.substring(++loc);
         }

         int cehc = changeCount;
         QuerySpec query = new QuerySpec(AdministrativeDomain.class);
         // Several domains in the same container may share a leaf name. Each candidate's full path
         // is compared below to pick the right one.
         SearchCondition sc = new SearchCondition(AdministrativeDomain.class,"name", "=", domainName);
         query.appendWhere(sc);
         query.appendAnd();
         SearchCondition sctmp = (SearchCondition) WTContainerHelper.getWhereContainerIs(container);
         query.appendWhere(sctmp);

         QueryResult results = PersistenceServerHelper.manager.query(query);
         if (results.size() == 0) {
            pp("DomainHierarchy.getDomainOID() - No persisted domains found for domainPath \"" + Path + "\"  and " +
               "containerRef \"" + container + "\"");
            return null;
         }

         // The cache is checked again after the query, since another thread may have cached this
         // path meanwhile.
         synchronized (lock) {
            domainId = (ObjectIdentifier)domainsByPath.get(key);
                if (domainId != null) {
                   pp("DomainHierarchy.getDomainOID - OID found in cache for Domain Path: " + Path + "; OID: " + domainId);
                   return domainId;
                }
                domainId = null;

         }

       while (results.hasMoreElements()) {
            AdministrativeDomain domain = (AdministrativeDomain)results.nextElement();
            // getDomainPath also caches each candidate's path, so later lookups of sibling paths
            // can be answered from the cache.
            String domainPath = getDomainPath(domain);
            if (domainPath.equals(Path)) {
                domainId = PersistenceHelper.getObjectIdentifier(domain);
                break;
            }
         }
         pp("...OUT getDomainOID path<" + Path + "> container<" + container +
            "> domain <" + domainId + ">");
         return domainId;
      }

    //*** private utilities ***//

      /**
       * Given an AdministrativeDomain domain object, generate its domain path
       * relative to the domain's container.
       * @param adminDomain The domain whose path is to be derived.
       * @return The path of the given domain.
       */
      private String genDomainPathRelativeToItsContainer(AdministrativeDomain adminDomain) throws
         WTException {
         pp("...IN genDomainPathRelativeToItsContainer - domain[" +
            adminDomain + "]");
         WTContainerRef containerref = adminDomain.getContainerReference();
         String Path = null;
         boolean ahc = false;
         try {
            // Access enforcement is turned off so that parent domains can be read regardless of
            // the current user's rights. The finally block restores the previous setting.
            ahc = SessionServerHelper.manager.setAccessEnforced(false);
            int cehc;
            // regenerate the path if the hierarchy changed meanwhile
            do {
                 cehc = changeCount;
                 StringBuffer Pathbuf = new StringBuffer(1024);
                 ArrayList pathOIDs = new ArrayList();

                 boolean doNotUseClassicRef = WTContainerHelper.isExchangeRef(
                    containerref);
                 boolean isDoneLookingUpPath = false;
                 AdministrativeDomain ad = adminDomain;
                 // The walk goes upward from the domain and stops at whichever comes first: the
                 // self-parented root, a parent whose path is already cached, or a parent in a
                 // different container (unless the ref is an exchange ref). Each step prepends
                 // "/name".
                 while (!isDoneLookingUpPath) {
                    ObjectIdentifier domainOID = PersistenceHelper.
                       getObjectIdentifier(ad);
                    AdministrativeDomain parentAD = (AdministrativeDomain)ad.
                       getDomainRef().getObject();
                    ObjectIdentifier parentOID = PersistenceHelper.
                       getObjectIdentifier(parentAD);
                    if (domainOID.equals(parentOID)) {
                       // A domain that is its own parent gets the path "/". A root reached while
                       // walking up from a child adds nothing, because its path is the empty
                       // prefix.
                       if (Pathbuf.length() == 0) {
                          Pathbuf.insert(0, "/");
                          pathOIDs.add(domainOID);
                       }
                       isDoneLookingUpPath = true;
                    } else {
                       pathOIDs.add(domainOID);
                       Pathbuf.insert(0, "/" + ad.getName());
                       if (doNotUseClassicRef ||
                           (parentAD.getContainerReference().equals(
                              containerref))) {
                          String parentPath = null;
                          synchronized (lock) {
                             parentPath = (String)domainPaths.get(PersistenceHelper.
                                  getObjectIdentifier(parentAD));
                             if (parentPath != null) {
                                pp(
                                   "DomainHierarchy.genDomainPathRelativeToItsContainer() - Found parent's path in cache. Parent Path: " +
                                   parentPath);
                                isDoneLookingUpPath = true;
                                // A cached parent path of "/" is not prepended. Otherwise, a child
                                // of the root would get a path starting with two slashes.
                                if (!parentPath.equals("/")) {
                                   Pathbuf.insert(0, parentPath);
                                }
                             }
                          }
                       } else {
                          // the parent lies in another container
                          isDoneLookingUpPath = true;
                       }
                       ad = parentAD;
                    }
                 }

                 // pathOIDs is empty only if the walk ended without adding any domain. In that
                 // case no path can be formed, and message 23 is raised.
                 if (pathOIDs.isEmpty()) {
                    pp(
                       "DomainHierarchy.genDomainPathRelativeToItsContainer() - No Path gened " +
                       "for Domain: " +
                       adminDomain.getName() + " and container: " +
                       containerref.getName());
                    Object ary[] =
                       {adminDomain.getName(), containerref.getName()};
                    throw new
                       AdministrativeDomainException(
                       null, RESOURCE,
                       adminResource.FAILED_TO_GEN_DOMAIN_PATH, ary);
                 }

                 Path = Pathbuf.toString();
                 synchronized (lock) {
                    if (cehc == changeCount) {
                       pp(
                          "DomainHierarchy.genDomainPathRelativeToItsContainer() - Caching Path gened " +
                          "for Domain: " +
                          adminDomain + "; Path: " + Path);
                       // The first entry is the starting domain. Later entries are its ancestors
                       // up the walk, and each gets the matching shorter prefix of the path cached
                       // for it.
                       ObjectIdentifier oid = (ObjectIdentifier)pathOIDs.get(0);
                       domainPaths.put(oid, Path);
                       domainsByPath.put(
                          new DomainPathKey((ObjectIdentifier)containerref.getKey(), Path),
                          oid);
                       int[] indices =
                          AdministrativeDomainServerHelper.
                          findDomainPathSeparatorIndexes(Path, 0);
                       int index = indices[indices.length - 1]; ; // char '/'
                       String ancestorPath = Path;
                       for (int i = 1, j = index - 1; i < pathOIDs.size(); i++) {
                          oid = (ObjectIdentifier)pathOIDs.get(i);
                          if (j >= 0) {
                             int endIndex = indices[j--];
                             ancestorPath = ancestorPath.substring(0, endIndex);
                             pp(
                                "DomainHierarchy.genDomainPathRelativeToItsContainer() - Caching Intermediate Path gened " +
                                "for Domain: " +
                                oid + "; Path: " + ancestorPath);
                             domainPaths.put(oid, ancestorPath);
                             domainsByPath.put(
                                new DomainPathKey((ObjectIdentifier)containerref.getKey(),
                                ancestorPath),
                                oid);
                          }
                       }
                    }
                 }
            } while (cehc != changeCount);
         } catch (WTException we) {
                   throw we;
                } finally {
                        SessionServerHelper.manager.setAccessEnforced(ahc);
                }

                pp("...OUT genDomainPathRelativeToItsContainer - Domain Path<" +
                 Path + ">");
                return Path;
      }


/**
 * Trace output goes to stdout only when wt.admin.cache.verbose is set.
 */
private final void pp(String what) {
   if (VERBOSE) {
      System.out.println("[admin.cache]" + what);
   }
}



}
