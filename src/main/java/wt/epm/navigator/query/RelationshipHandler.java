package wt.epm.navigator.query;

import wt.epm.navigator.Relationship;
import wt.epm.navigator.SeedSource;
import wt.epm.navigator.Selector;
import wt.util.WTException;

/**
 * Runs the query of a relationship from seeds and hands the rows to a collector.
 */
public interface RelationshipHandler
{
   <T extends ResultCollector> T process(SeedSource seedSource, T resultCollector) throws WTException;

   Selector getSelector();

   Relationship getRelationship();
}
