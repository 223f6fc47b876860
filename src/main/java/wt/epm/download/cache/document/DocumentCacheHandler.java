/*
 * Holds the documents in download scope and offers lookups over them: by object key, from a
 * working copy to its original iteration, and for the workspace update counter. Each lookup calls
 * init before reading documents, then builds its own index from them lazily on first use. None of
 * these indexes is rebuilt afterwards.
 */
package wt.epm.download.cache.document;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.download.cache.CacheHandler;
import wt.epm.util.log.EPMLogger;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;

public abstract class DocumentCacheHandler extends CacheHandler {
   private static final EPMLogger logger = EPMLogger.getLogger(DocumentCacheHandler.class);

   /**
    * Protected so a subclass can fill it; getDocuments returns whatever it holds after init.
    */
   protected Collection<EPMDocument> documents = null;
   private Map<QueryKey, EPMDocument> documentMap = null;

   public Collection<EPMDocument> getDocuments() throws WTException {
      init();
      return documents;
   }

   public EPMDocument getDocument(QueryKey documentKey) throws WTException {
      return getDocument(documentKey, true);
   }

   /**
    * With initialize false the key map is never built here, and null is returned until an earlier
    * call has built it.
    */
   public EPMDocument getDocument(QueryKey documentKey, boolean initialize) throws WTException {
      if (initialize && documentMap == null) {
         init();
         documentMap = new HashMap<QueryKey, EPMDocument>();
         for (EPMDocument doc : documents) {
            documentMap.put(doc.getPersistInfo().getObjectIdentifier(), doc);
         }
      }
      return documentMap == null ? null : documentMap.get(documentKey);
   }

   /**
    * Writes one trace line per cached document with its identifier, CAD name, version and
    * iteration, and writes nothing unless trace logging is enabled.
    */
   protected void dump() {
      if (logger.isTraceEnabled()) {
         String heading1 = "Cache handler dump: class=\"%s\", nothing to dump.";
         String heading = "Cache handler dump: class=\"%s\"";
         String rowFormat = " -- %s: \"%s\" %s.%s";

         if (documents == null) {
            logger.trace(heading1, this.getClass());
         } else {
            logger.trace(heading, this.getClass());
            for (EPMDocument doc : documents) {
               logger.trace(rowFormat,
                  PersistenceHelper.getObjectIdentifier(doc),
                  doc.getCADName(), doc.getVersionIdentifier(), doc.getIterationIdentifier());
            }
         }
      }
   }

   /**
    * Maps each working copy to the original it was checked out from, built by reversing the map
    * from the work-in-progress service.
    */
   private WTValuedMap working2orig = null;

   public WTReference getOriginalIteration(EPMDocument doc) throws WTException {
      initOriginalIteration();
      return working2orig.getReference(doc);
   }

   private void initOriginalIteration() throws WTException {
      if (working2orig == null) {
         init();
         startProfiler();
         WTValuedMap doc2original = WorkInProgressHelper.service.getCheckedOutToWorkingMap(new WTHashSet(documents));

         if (doc2original == null) {
            // A null result still gives an empty map, so the lookup finds no entry rather than
            // leaving working2orig null and running the service again.
            working2orig = new WTValuedHashMap(0);
         } else {
            working2orig = new WTValuedHashMap(doc2original.size());
            Set<WTValuedMap.WTValuedEntry> entries = doc2original.entrySet();
            for (WTValuedMap.WTValuedEntry entry : entries) {
               // Key and value swap, so the working copy becomes the key and the checked-out
               // original the value.
               working2orig.put(entry.getValueAsReference(), entry.getKeyAsReference());
            }
         }

         stopProfiler();
      }
   }

   private WTKeyedMap doc2counter = null;

   /**
    *
    * @param doc [in] the document
    * @return the update counter for the doc or -1 if the doc in not in the download scope
    * @throws WTException
    */
   public int getUpdateCounter(EPMDocument doc) throws WTException {
      initUpdateCounter();
      Integer updateCounter = (Integer)doc2counter.get(doc);
      // A document missing from the workspace manager's result, such as one outside the download
      // scope, gives -1.
      return updateCounter == null ? -1 : updateCounter;
   }

   private void initUpdateCounter() throws WTException {
      if (doc2counter == null) {
         init();
         startProfiler();
         doc2counter = EPMWorkspaceHelper.manager.getUpdateCounter(new WTHashSet(documents));
         stopProfiler();
      }
   }
}
