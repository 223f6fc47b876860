package wt.epm.navigator;

import wt.epm.navigator.query.NavigatorQuery;
import wt.epm.query.StringQueryBuilder;

/**
 * Where a modifier writes itself when it is built into a query text: the builder, the query
 * alias of each class and the navigator query being built.
 */
public interface BuildContext
{
   StringQueryBuilder getBuilder();

   String getAlias(ClassAlias alias);

   NavigatorQuery getQuery();
}
