/*
 * Loads once every member and reference link whose parent is one of the documents in the
 * DocumentCacheHandler, and indexes the links by the parent's key. Each link's role B is filled
 * with the child's master from the same query row, while role A keeps only its reference.
 * Structure annotations of member links are loaded in the same pass and sorted by sequence. Links
 * that share a unique ND ID under one parent are reported in the log. Public lookups call init
 * first, and getDependency builds a second index, keyed by each link's own identifier, the first
 * time it is used.
 */
package wt.epm.download.cache.document;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.annotation.EPMStructureAnnotation;
import wt.epm.annotation.EPMStructureAnnotationAnnotatableLink;
import wt.epm.download.cache.CacheHandler;
import wt.epm.query.Query;
import wt.epm.structure.EPMDependencyLink;
import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.EPMReferenceLink;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.SetMap;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectToObjectLink;
import wt.fc.QueryKey;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.util.WTException;

public class DependencyCacheHandler extends CacheHandler {
   private static final EPMLogger logger = EPMLogger.getLogger(DependencyCacheHandler.class);

   /**
    * Null means init has not run; after init it is non-null even when no document was found, and
    * it maps a parent document key to that parent's links.
    */
   private SetMap<QueryKey, EPMDependencyLink> dependencies = null;
   /**
    * The array order sets the query order, so member links are queried and annotated before
    * reference links.
    */
   private static final Class<?>[] linkTypes = new Class<?>[] { EPMMemberLink.class, EPMReferenceLink.class };

   // Public methods
   // ---------------------------------------------------------------------------------------------------------------

   /**
    * Note that the link role B objects are set in the dependencies, but the link role A refs ar not set.
    *
    * @param key     the key of the AoP side document
    * @return the collection of dependency links
    * @throws wt.util.WTException when there is some problems communicating with db
    */
   public Collection<EPMDependencyLink> getDependencies(QueryKey key) throws WTException {
      init();
      // An unknown parent key gives an empty list, never null.
      Collection<EPMDependencyLink> result = dependencies == null ? null : dependencies.get(key);
      if (result == null) { result = Collections.emptyList(); }
      return result;
   }

   /**
    * With false nothing is loaded, and the result is null if init never ran; the choice cache
    * relies on this to tell whether dependencies are ready.
    */
   public Collection<EPMDependencyLink> getDependencies(boolean initialize) throws WTException {
      if (initialize) {
         init();
      }
      return dependencies == null ? null : dependencies.valueSet();
   }

   public EPMStructureAnnotation[] getStructureAnnotations(EPMMemberLink link) throws WTException {
      init();
      // Null if no member link rows were loaded, because the annotation map is then never created;
      // a link with no annotations also gives null from the lookup.
      return annotatable2Annotations == null ? null : (EPMStructureAnnotation[])annotatable2Annotations.get(link);
   }

   private Map<QueryKey, EPMDependencyLink> key2dependencies = null;

   /**
    * @param key   [in] the key of the dependency
    * @return the dependency with the given key
    * @throws WTException
    */
   public EPMDependencyLink getDependency(QueryKey key) throws WTException {
      // The index is built once from the links init loaded and is not rebuilt afterwards; it is
      // keyed by each link's own object identifier, not by its parent.
      if (key2dependencies == null) {
         init();
         Set<EPMDependencyLink> deps = dependencies.valueSet();
         key2dependencies = new HashMap<QueryKey, EPMDependencyLink>(deps.size());
         for (EPMDependencyLink l : deps) {
            key2dependencies.put(l.getPersistInfo().getObjectIdentifier(), l);
         }
      }
      return key2dependencies.get(key);
   }


   // wt.epm.download.cache.CacheHandler derived instance implementation
   // ---------------------------------------------------------------------------------------------------------------
   protected void init() throws WTException {
      // dependencies is set non-null before querying, so a later call does not query again even if
      // this run found nothing.
      if (dependencies == null) {
         startProfiler();
         dependencies = new SetMap<QueryKey, EPMDependencyLink>();
         Collection<EPMDocument> documents = getCacheHandler(DocumentCacheHandler.class).getDocuments();
         // One checker spans both link types, so a member link and a reference link sharing a
         // unique ND ID under one parent are reported too.
         DuplicateNdIdChecker duplicateNdIdChecker = new DuplicateNdIdChecker();

         if (documents != null && documents.size() > 0) {
            Query query;
            List deps;

            for (Class<?> linkType : linkTypes) {
               // Each row returns a link and the master it points to, for links whose parent is in
               // the document collection; the class name of the current link type is put into the
               // query text.
               query = new Query(
                  "select l, m" +
                  "  from wt.epm.EPMDocument d," +
                  "        " + linkType.getName() + " l, " +
                  "       wt.epm.EPMDocumentMaster m, " +
                  "       (d, l, m)" +
                  " where d in (:docs)"
               );
               query.setParam("docs", documents);
               deps = query.executeList();
               collectResult(deps, duplicateNdIdChecker);
               // Annotations are read only for member links; reference links have none here.
               if (linkType == EPMMemberLink.class) {
                  collectAnnotations(deps);
               }
            }
            // The duplicate report is written after both link types are collected, so it sees
            // every link of each parent.
            duplicateNdIdChecker.log();
         }
         stopProfiler();
      }
   }

   private void collectResult(List<Object[]> dependencyResult, DuplicateNdIdChecker duplicateNdIdChecker) {
      if (dependencyResult != null && dependencyResult.size() > 0) {
         ObjectToObjectLink link;
         EPMDocumentMaster master;
         QueryKey key;
         for (Object[] row : dependencyResult) {
            link = (ObjectToObjectLink)row[0];
            master = (EPMDocumentMaster)row[1];
            // Role B is set to the master from the same row, so readers can get the child's master
            // straight from the link.
            link.setRoleBObject(master);
            // The parent key from the role A reference is the map key, and the SetMap keeps
            // several links for one parent.
            key = link.getRoleAObjectRef().getKey();
            dependencies.put(key, (EPMDependencyLink)link);
            cacheObject(link);
            duplicateNdIdChecker.checkAndRecord(link);
         }
      }
   }

   /**
    * Keyed by member link; each value is an array of that link's annotations in ascending sequence
    * order.
    */
   private WTKeyedMap annotatable2Annotations = null;

   private void collectAnnotations(List<Object[]> members) throws WTException {
      if (members != null && members.size() > 0) {
         WTList epmMembers = new WTArrayList();
         for (Object[] row : members) {
            // Only the link in column 0 is needed; the master in column 1 is ignored.
            epmMembers.add(row[0]);
         }
         WTKeyedHashMap sortedAnnotations = new WTKeyedHashMap();
         // Navigates from each member link across the annotatable link to its annotations and
         // collects them per link.
         WTKeyedMap structureAnnotations =
            (WTKeyedMap)EPMSrvStructureHelper.service.navigate(epmMembers, EPMStructureAnnotationAnnotatableLink.class, "annotation", null,
                                                               new NavigateCollectors.OtherSideObjects(sortedAnnotations, false));
         annotatable2Annotations = new WTKeyedHashMap(structureAnnotations.size());
         EPMStructureAnnotation[] entryValue;
         for (Object o : structureAnnotations.entrySet()) {
            WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry)o;
            // Each link's annotations become an array, and sorting is skipped for a single entry.
            // For example, sequences 3, 1, 2 are stored as 1, 2, 3.
            entryValue = (EPMStructureAnnotation[])((WTCollection)entry.getValue()).toArray(new EPMStructureAnnotation[1]);
            if (entryValue.length > 1) {
               Arrays.sort(entryValue, ANNOTATION_SEQ_COMPARATOR);
            }
            annotatable2Annotations.put(entry.getKeyAsReference(), entryValue);
         }
      }
   }

   /**
    * Orders by ascending annotation sequence. Equal sequences and non-annotation objects return
    * 0.
    */
   private static final Comparator ANNOTATION_SEQ_COMPARATOR = new Comparator() {
      // Arrays.sort on an object array is stable, so annotations with equal sequence keep the
      // order the navigation returned them in.
      public int compare(Object o1, Object o2) {
         if (o1 instanceof EPMStructureAnnotation && o2 instanceof EPMStructureAnnotation) {
            if (((EPMStructureAnnotation)o1).getAnnotationSeq() < ((EPMStructureAnnotation)o2).getAnnotationSeq()) {
               return -1;
            } else if (((EPMStructureAnnotation)o1).getAnnotationSeq() > ((EPMStructureAnnotation)o2).getAnnotationSeq()) {
               return 1;
            }
         }
         return 0;
      }
   };

   /**
    * Tracks the unique ND IDs used under each parent and keeps those that occur more than once, so
    * they can be logged after all links are loaded.
    */
   private final class DuplicateNdIdChecker {
      /**
       * Created only on the first duplicate, so log does nothing when none was found.
       */
      SetMap<QueryKey, String> parent2ProblematicUniqueIDs = null;
      Map<QueryKey, Set<String>> parent2dependencyUniqueIDs = new HashMap<QueryKey, Set<String>>();

      /**
       * Example: links under parent P with IDs "a", "b", "a" make the third add fail, so "a" is
       * recorded for P. Null IDs are never recorded. Any error is logged rather than thrown, so a
       * failed check does not stop init.
       */
      private void checkAndRecord(ObjectToObjectLink link) {
         try {
            QueryKey parentKey = link.getRoleAObjectRef().getKey();
            Set<String> usedUniqueNDIDs = parent2dependencyUniqueIDs.get(parentKey);
            if (usedUniqueNDIDs == null) {
               usedUniqueNDIDs = new HashSet<String>();
               parent2dependencyUniqueIDs.put(parentKey, usedUniqueNDIDs);
            }
            String newUniqueNDID = ((EPMDependencyLink)link).getUniqueNDId();
            if (newUniqueNDID != null && !usedUniqueNDIDs.add(newUniqueNDID)) {
               if (parent2ProblematicUniqueIDs == null) { parent2ProblematicUniqueIDs = new SetMap(); }
               parent2ProblematicUniqueIDs.put(parentKey, newUniqueNDID);
            }
         } catch (Throwable t) {
            logger.error("Error during DuplicateNdIdChecker.checkAndRecord. Exception message: " + t.getLocalizedMessage());
            if (logger.isDebugEnabled()) {
               t.printStackTrace();
            }
         }
      }

      private void log() {
         try {
            if (parent2ProblematicUniqueIDs != null) {
               // we have dependency links which have the same UniqueNDId for the same parent
               DocumentCacheHandler docCache = getCacheHandler(DocumentCacheHandler.class);
               EPMDocument parent;
               Set<String> problematicUniqueIDs;
               // For each parent with duplicates, logs the parent's CAD name, then each of its
               // links carrying a duplicated ID, grouped by ID, with the member or reference link
               // fields that tell the links apart.
               for (QueryKey parentKey : parent2ProblematicUniqueIDs.keySet()) {
                  parent = docCache.getDocument(parentKey);
                  logger.error("DOWNLOAD error: More than one dependencies have same uniqueNDID for parent: " + parent.getCADName());
                  problematicUniqueIDs = parent2ProblematicUniqueIDs.get(parentKey);
                  SetMap<String, EPMDependencyLink> problematicLinks = new SetMap<String, EPMDependencyLink>();
                  // Re-reads all of the parent's links to find every link with a duplicated ID,
                  // including the first occurrence, which the checker did not record as a problem.
                  for (EPMDependencyLink link : dependencies.get(parentKey)) {
                     if (link.getUniqueNDId() != null && problematicUniqueIDs.contains(link.getUniqueNDId())) {
                        problematicLinks.put(link.getUniqueNDId(), link);
                     }
                  }
                  for (String uniqueNDID : problematicLinks.keySet()) {
                     logger.error("\t\tUniqueNDID \"" + uniqueNDID + "\"");
                     for (EPMDependencyLink link : problematicLinks.get(uniqueNDID)) {
                        if (link instanceof EPMMemberLink) {
                           // Role B holds the master set in collectResult, so it can be cast to
                           // read the child's CAD name.
                           logger.error("\t\tdependent: " + ((EPMDocumentMaster)((EPMMemberLink)link).getRoleBObject()).getCADName());
                           logger.error("\t\tMemberLinkInfo: " + link
                                        + " | HasIBAValues=" + link.isHasIBAValues() + " | depType=" + link.getDepType()
                                        + " | AsStoredChildName=" + link.getAsStoredChildName() + " | CompLayerIdx=" + ((EPMMemberLink)link).getCompLayerIdx()
                                        + " | compNumber=" + ((EPMMemberLink)link).getCompNumber() + " | CompRevNumber=" + ((EPMMemberLink)link).getCompRevNumber()
                                        + " | Identifier=" + ((EPMMemberLink)link).getIdentifier()

                                        + " | isAnnotated=" + ((EPMMemberLink)link).isAnnotated()
                                        + " | isRequired=" + ((EPMMemberLink)link).isRequired()
                                        + " | isFixed=" + ((EPMMemberLink)link).isFixed()
                                        + " | isSubstitute=" + ((EPMMemberLink)link).isSubstitute()
                                        + " | isSuppressed=" + ((EPMMemberLink)link).isSuppressed()

                                        + " | CreateDate=" + link.getPersistInfo().getCreateStamp()
                                        + " | UpdateDate=" + link.getPersistInfo().getUpdateStamp()
                                        + " | ModifyDate=" + link.getPersistInfo().getModifyStamp()
                           );
                        } else if (link instanceof EPMReferenceLink) {
                           logger.error("\t\tdependent: " + ((EPMDocumentMaster)((EPMReferenceLink)link).getRoleBObject()).getCADName());
                           logger.error("\t\tReferenceLinkInfo: " + link
                                        + " | HasIBAValues=" + link.isHasIBAValues() + " | depType=" + link.getDepType()
                                        + " | AsStoredChildName=" + link.getAsStoredChildName()
                                        + " | isRequired=" + ((EPMReferenceLink)link).isRequired()
                                        + " | ReferenceType=" + ((EPMReferenceLink)link).getReferenceType().getDisplay()

                                        + " | CreateDate=" + link.getPersistInfo().getCreateStamp()
                                        + " | UpdateDate=" + link.getPersistInfo().getUpdateStamp()
                                        + " | ModifyDate=" + link.getPersistInfo().getModifyStamp()
                           );
                        }
                     }
                  }
               }
            }
         } catch (Throwable t) {
            // A failure while writing the report is itself only logged, so init carries on.
            logger.error("Error during DuplicateNdIdChecker.log. Exception message: " + t.getLocalizedMessage());
            if (logger.isDebugEnabled()) {
               t.printStackTrace();
            }
         }
      }
   }
}
