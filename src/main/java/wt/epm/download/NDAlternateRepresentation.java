/*
 * Wraps a delegate alternate representation and exposes its IDs, attribute flags and rules through
 * the EPMNDAlternateRepresentation interface. Each getter casts the delegate again on every call.
 * Result rules come from the AlternateRepresentationCacheHandler rather than from the delegate
 * itself.
 */
package wt.epm.download;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import wt.epm.alternaterep.AlternateRepresentation;
import wt.epm.alternaterep.EPMDefinitionRule;
import wt.epm.alternaterep.EPMResultRule;
import wt.epm.alternaterep.RuleProcessorUtil;
import wt.epm.download.cache.document.AlternateRepresentationCacheHandler;
import wt.epm.ndi.EPMNDAlternateRepresentation;
import wt.util.WTException;

public class NDAlternateRepresentation extends NDPersistable implements EPMNDAlternateRepresentation {
   public NDAlternateRepresentation() {
   }

   /**
    * Throws ClassCastException if the delegate is not an AlternateRepresentation, and every getter
    * below goes through this cast.
    */
   public AlternateRepresentation getAlternateRepresentation() throws WTException { return (AlternateRepresentation)getDelegate(); }

   public int getAlternateRepID() throws WTException { return getAlternateRepresentation().getAlternateRepID(); }

   public int getAppAttrs() throws WTException { return getAlternateRepresentation().getAppAttrs(); }

   public int getGenAttrs() throws WTException { return getAlternateRepresentation().getGenAttrs(); }

   public int getMasterRepID() throws WTException { return getAlternateRepresentation().getMasterRepID(); }

   public Collection<EPMDefinitionRule> getDefinitionRules() throws WTException {
      return null;
   }

   public Collection<EPMResultRule> getResultRules() throws WTException {
      Collection<EPMResultRule> resultRules = getCacheHandler(AlternateRepresentationCacheHandler.class).getResultRules(getAlternateRepresentation());
      // A null or empty collection from the cache is handed back unchanged, so callers must handle
      // null as well as empty.
      if (resultRules == null || resultRules.size() == 0) { return resultRules; }
      // Collecting into a HashSet drops any rule equal to one already kept and does not keep the
      // cache's order.
      Set<EPMResultRule> resultSet = new HashSet<EPMResultRule>();
      for (EPMResultRule rule : resultRules) {
         // A rule is kept if it is defined, or if its unique ND ID equals the root node path
         // constant, so the root rule stays even when it is undefined.
         if (rule.isDefined() || RuleProcessorUtil.ROOTNODEPATH.equals(rule.getUniqueNDID())) {
            resultSet.add(rule);
         }
      }
      return resultSet;
   }
}
