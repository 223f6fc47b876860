package wt.epm.navigator;

import wt.util.WTException;

/**
 * A part of a navigation that narrows or shapes its query: a filter, a configuration, a
 * relationship. One that writes conditions into the query text does so in {@link #build}; the
 * others shape the query through their handlers and write nothing there.
 */
public interface Modifier
{
   default void build(BuildContext context) throws WTException
   {
   }
}
