package wt.epm.download.cache.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import wt.epm.EPMDocument;
import wt.epm.alternaterep.AlternateRepresentation;
import wt.epm.alternaterep.EPMResultRule;
import wt.epm.download.cache.CacheHandler;
import wt.epm.query.Query;
import wt.fc.ObjectIdentifier;
import wt.fc.QueryKey;
import wt.util.WTException;

public class AlternateRepresentationCacheHandler extends CacheHandler {
   private Map<QueryKey, Collection<EPMResultRule>> rep2resultRules = null;
   private Map<QueryKey, Collection<AlternateRepresentation>> doc2reps = null;

   @Override
   protected void init() throws WTException {
      if (rep2resultRules == null) {
         startProfiler();
         rep2resultRules = new HashMap<QueryKey, Collection<EPMResultRule>>();
         Collection<EPMDocument> documents = getCacheHandler(DocumentCacheHandler.class).getDocuments();
         if (documents != null && documents.size() > 0) {
            Query query = new Query("select rep, rule " +
                                    "  from wt.epm.alternaterep.AlternateRepContainerLink link, " +
                                    "       wt.epm.alternaterep.AlternateRepresentation rep, " +
                                    "       wt.epm.alternaterep.EPMResultRule rule " +
                                    " where link.aid in (:docs) and link.bid = rep.id " +
                                    "   and rule.representationReference.key.id = rep.id");
            query.setParam("docs", documents);
            for (Object[] data : query.executeList()) {
               QueryKey repId = ((AlternateRepresentation)data[0]).getPersistInfo().getObjectIdentifier();
               Collection<EPMResultRule> rules = rep2resultRules.get(repId);
               if (rules == null) {
                  rules = new ArrayList<EPMResultRule>();
                  rep2resultRules.put(repId, rules);
               }
               rules.add((EPMResultRule)data[1]);
            }
         }
         stopProfiler();
      }
   }

   /** The representations the document contains, empty when it has none. */
   public Collection<AlternateRepresentation> getAlternateRepresentations(EPMDocument doc) throws WTException {
      if (doc2reps == null) {
         doc2reps = new HashMap<QueryKey, Collection<AlternateRepresentation>>();
         Collection<EPMDocument> documents = getCacheHandler(DocumentCacheHandler.class).getDocuments();
         if (documents != null && documents.size() > 0) {
            Query query = new Query("select rep, link.aid " +
                                    "  from wt.epm.alternaterep.AlternateRepContainerLink link, " +
                                    "       wt.epm.alternaterep.AlternateRepresentation rep " +
                                    " where link.aid in (:docs) and link.bid = rep.id");
            query.setParam("docs", documents);
            for (Object[] data : query.executeList()) {
               QueryKey docId = ObjectIdentifier.newObjectIdentifier(EPMDocument.class, ((Number)data[1]).longValue());
               doc2reps.computeIfAbsent(docId, k -> new ArrayList<AlternateRepresentation>()).add((AlternateRepresentation)data[0]);
            }
         }
      }
      Collection<AlternateRepresentation> reps = doc2reps.get(doc.getPersistInfo().getObjectIdentifier());
      return reps == null ? new ArrayList<AlternateRepresentation>() : reps;
   }

   public Collection<EPMResultRule> getResultRules(AlternateRepresentation rep) throws WTException {
      init();
      return rep2resultRules.get(rep.getPersistInfo().getObjectIdentifier());
   }
}
