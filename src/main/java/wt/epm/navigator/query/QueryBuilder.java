package wt.epm.navigator.query;

import java.util.ArrayList;
import java.util.List;

import wt.epm.query.Query;
import wt.epm.query.StringQueryBuilder;
import wt.util.WTException;

/**
 * Collects the FROM, WHERE, SELECT and configuration parts that a navigator query builds, and
 * turns them into the query that the query engine runs.
 */
public class QueryBuilder extends StringQueryBuilder
{
   public List<Query> generateQueries() throws WTException
   {
      List<Query> queries = new ArrayList<Query>(1);
      queries.add(getQuery());
      return queries;
   }
}
