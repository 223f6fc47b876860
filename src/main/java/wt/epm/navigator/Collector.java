package wt.epm.navigator;

import wt.util.WTException;

/**
 * Receives the results of a navigation, one for the relationship navigated and one for each
 * relationship included or joined to it.
 */
public interface Collector
{
   void addResult(NavigationResult result) throws WTException;

   /**
    * @return what a relationship that names no selector of its own returns
    */
   Selector getDefaultSelector();
}
