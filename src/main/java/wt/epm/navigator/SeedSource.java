package wt.epm.navigator;

import wt.epm.navigator.query.NavigatorQuery;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * The objects a navigation starts from, and how they restrict the SEED class of its query.
 */
public interface SeedSource
{
   WTCollection getSeeds() throws WTException;

   /**
    * @return whether the seeds are loaded, so that the query can read them from memory.
    */
   boolean isInflated() throws WTException;

   void resolveAttributes(NavigatorQuery query) throws WTException;

   void build(NavigatorQuery query) throws WTException;
}
