/*
 * Runs database lookups for EPM objects in three ways: a stored SQL function whose raw rows a
 * query object turns into results, a copy of a QuerySpec narrowed to a set of ids, and a search
 * for the iterations of given masters. findIterationsOf groups masters by class and finds each
 * master class's concrete iteration classes that have base tables. For each such class it builds a
 * query with an index hint and the config spec's criteria, restricts it to the masters through
 * find, and merges the rows before the config spec processes them.
 */
package wt.epm.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.pds.StatementSpec;
import wt.pom.PersistentObjectManager;
import wt.query.FromClause;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.config.ConfigSpec;

public class EPMQueryUtility {

  /**
   * The query object supplies the function name, parameters and return type, and also turns the
   * returned Object[] into its result list.
   */
  public static List query( ObjectQuery query ) throws WTException {
    return query.buildResults(
      (Object[]) PersistentObjectManager.getPom().executeCall( 
        query.getSQLFunctionName(),
        query.getSQLFunctionParameters(),
        query.getSQLFunctionReturnType() ) );
  }
  
  
  public static QueryResult find( QuerySpec querySpec, Class cls, String key, long ids[] ) throws WTException {
    // Works on a clone so the caller's spec is not changed, and a null spec starts a fresh one.
    // AND is added only when conditions already exist. The class is appended to the FROM clause
    // when absent (position -1), so the id condition has a target.
    QuerySpec qs = querySpec != null ? (QuerySpec) querySpec.clone() : new QuerySpec();
    if ( qs.getConditionCount() > 0 )
      qs.appendAnd();
    int position = qs.getFromClause().getPosition( cls );
    if ( position == -1 )
      position = qs.appendClassList( cls, true );
    qs.appendWhere( EPMQueryHelper.buildExpression( cls, key, ids ), new int[] { position } );
    return PersistenceHelper.manager.find( (StatementSpec) qs );
  }
  

  /**
   * Finds iterations of the specified masters based on the spn search criteria.
   * The spn search criteria will select from one or more of the concrete
   * iteration classes of the given masters.
   * 
   * @param masters a List of master objects.
   * @param spn a ConfigSpec providing the search criteria for the
   *        concrete iteration classes and processing the results.
   * @exception wt.util.WTException returned when there is a problem finding
   *            objects. 
   */
  public static QueryResult findIterationsOf(final List<?> masters, final ConfigSpec spn) throws WTException {
    try {
      QueryResult results = new QueryResult();
      if ((masters == null) || (masters.size() == 0))
        return new QueryResult();
      // Masters are grouped by class name so that each group's ids are matched only against the
      // iteration classes of that master class.
      Map<String, List<Object>> masterMap = EPMHelper.sortByClass(masters);
      Set<String> keys = masterMap.keySet();
      for (String masterClassName : keys) {
        List<?> focusedMasters = masterMap.get(masterClassName);
        List iterationClasses = getIterationClasses(Class.forName(masterClassName));
        for (int i = 0; i < iterationClasses.size(); i++) {
          QuerySpec concreteIterationSpec = new QuerySpec((Class) iterationClasses.get(i));
          EPMQueryUtility.addHint((Class) iterationClasses.get(i), concreteIterationSpec);
          // Descendant querying is off because getIterationClasses already lists each concrete
          // subclass, and each one is queried on its own.
          concreteIterationSpec.setDescendantQuery(false);
          concreteIterationSpec = spn.appendSearchCriteria(concreteIterationSpec);
          long[] masterIds = EPMQueryHelper.extractIds(focusedMasters);
          QueryResult qr =
              EPMQueryUtility.find(concreteIterationSpec, (Class) iterationClasses.get(i), "masterReference.key.id", masterIds);
          // When the config spec's criteria make each row an array, only the first column is kept,
          // so the merged results hold single objects.
          if ((EPMQueryHelper.isArrays(qr))) {
            qr = EPMQueryHelper.extractObjects(qr, 0);
          }
          results.append(qr.getObjectVectorIfc());
        }
      }

      return spn.process(results);
    } catch (WTPropertyVetoException e) {
      throw new WTException(e);
    } catch (ClassNotFoundException e) {
      throw new WTException(e);
    }
  }


  /**
   * Returns the class on the other side of the master's iteration role, plus each descendant whose
   * master role points to exactly this master class. Only concrete classes with a base table are
   * kept. A class that is not Mastered throws IllegalArgumentException.
   */
  private static List getIterationClasses(final Class masterClass) throws WTException {
    if (!Mastered.class.isAssignableFrom(masterClass)) {
      throw new IllegalArgumentException();
    }
    List result = new ArrayList();

    Class iterationClass = WTIntrospector.getClassInfo(masterClass).getOtherSideRole("iteration").getValidClass();
    ClassInfo iterationClassInfo = WTIntrospector.getClassInfo(iterationClass);
    if (iterationClassInfo.isConcrete()) {
      if ((iterationClassInfo.getDatabaseInfo() != null) && (iterationClassInfo.getDatabaseInfo().getBaseTableInfo() != null)) {
        result.add(iterationClass);
      }
    }
    ClassInfo descendants[] = WTIntrospector.getClassInfo(iterationClass).getDescendentInfos();
    for (int i = 0; i < descendants.length; i++) {
      if (masterClass.equals(descendants[i].getOtherSideRole("master").getValidClass())) {
        if (descendants[i].isConcrete()) {
          if ((descendants[i].getDatabaseInfo() != null) && (descendants[i].getDatabaseInfo().getBaseTableInfo() != null)) {
            result.add(descendants[i].getBusinessClass());
          }
        }
      }
    }
    return result;
  }

  /**
   * Builds the hint from the class's alias in the FROM clause and its simple name followed by
   * $UNIQUE. For class a.b.Foo with alias X the text is " index(X Foo$UNIQUE) ". The class must
   * already be in the FROM clause.
   */
  private static void addHint(final Class cls, final QuerySpec qs) throws WTException {
    String className = cls.getName();
    FromClause fc = qs.getFromClause();
    String alias = fc.getAliasAt(fc.getPosition(cls));
    StringBuffer buf = new StringBuffer();
    buf.append(" index(");
    buf.append(alias).append(' ');
    buf.append(className.substring(className.lastIndexOf('.') + 1));
    buf.append("$UNIQUE) ");
    String hint = buf.toString();
    qs.appendHint(hint);
  }

}
