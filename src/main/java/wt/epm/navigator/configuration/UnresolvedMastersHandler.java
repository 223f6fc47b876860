/*
 * Result collector shared by the configuration rules. It forwards a row only when its iteration's
 * master is still unresolved, or when the context is in single-rule mode. It records each
 * forwarded master so the rule can report which masters it resolved.
 */
package wt.epm.navigator.configuration;

import wt.epm.navigator.ClassAlias;
import wt.epm.navigator.query.ConfigurationHandler;
import wt.epm.navigator.query.ResultCollector;
import wt.fc.ObjectIdentifier;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * Checks if result match unresolved ids. If so, adds result to return-value.
 */
class UnresolvedMastersHandler implements ResultCollector
{
   private WTSet resolvedMasters;

   private ConfigurationHandler.ConfigurationContext context;
   private ResultCollector collector;

   private int iterationIndex;

   public UnresolvedMastersHandler(ConfigurationHandler.ConfigurationContext context, ResultCollector collector)
   {
      this.context = context;
      this.collector = collector;

      // A set, so a master seen in several rows is recorded once.
      resolvedMasters = new WTHashSet();

      ClassAlias iterationAlias = context.getIterationAlias();
      // Index of the iteration alias in the context query's selector; the rule's query must keep
      // the same column layout.
      iterationIndex = context.getQuery().getSelector().getIndexOf(iterationAlias);
   }

   @Override
   public void addRow(Object[] values) throws WTException
   {
      // The iteration column must hold an Iterated, otherwise the cast throws ClassCastException.
      Iterated iterated = (Iterated) values[iterationIndex];
      ObjectIdentifier master = (ObjectIdentifier) iterated.getMasterReference().getKey();
      // Single-rule mode accepts every row; otherwise rows for masters that are not unresolved are
      // dropped silently.
      if (context.inSingleRuleMode() || context.isUnresolvedMaster(master))
      {
         collector.addRow(values);
         resolvedMasters.add(master);
      }
   }

   public WTSet getResolvedMasters()
   {
      return resolvedMasters;
   }
}
