/*
 * Restricts queries on Mastered classes so that a master is returned only when access shows
 * through its iterations. For such queries buildAccessCondition adds an EXISTS subquery needing an
 * iteration of the master in a non-personal cabinet. getItemBuilders prepends the master's id and
 * class name to each row and marks the controller active. The processor from getFilter buffers
 * rows, then queries per master type for the latest iterations of the buffered masters through
 * executeIterationQuery. It keeps rows whose master comes back and strips the two extra columns,
 * caching each verdict per master id in a map that all processors of one controller share and lock
 * on.
 */
package wt.enterprise;

import com.ptc.core.meta.common.AssociationTypeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.MetaDataHelper;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

import wt.fc.AbstractFilterResultProcessor;
import wt.fc.FilterResultProcessor;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.folder.Cabinet;
import wt.folder.Foldered;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pds.AccessControllerAdapter;
import wt.pds.AttributeItemBuilder;
import wt.pds.ResultBuilder;
import wt.pom.PersistenceException;
import wt.query.ClassAttribute;
import wt.query.ExistsExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableExpression;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;

/**
 * This PDS "statlet" handles coordinated access control for Masters (the
 * Parent WTPart in a WTPart Master/Iteration/Version set, for example)
 * such that if any Iteration/Version of the Master is accessioned, then
 * the Master is accessioned.
 */
public class MasteredAccessController extends AccessControllerAdapter
{
    private static final String CLASSNAME = MasteredAccessController.class.getName();
    private static Logger log = LogR.getLogger( CLASSNAME );
    
    /**
     * Activation flag, set once the item builders for a Mastered query have
     * been provided.
     */
    protected boolean accessControllerActive = false;
    
    /**
     * Maps master id to its access verdict. Being a WeakHashMap, an entry can vanish once its
     * BigDecimal key is not strongly referenced elsewhere. The synchronized map object also serves
     * as the lock for every processor's buffer.
     */
    private Map<BigDecimal, Boolean> accessControlCache = Collections
        .synchronizedMap(new WeakHashMap<BigDecimal, Boolean>());
    
    public MasteredAccessController()
    {
    }

    public WhereExpression buildAccessCondition(Vector fromClause)
    throws PersistenceException
    {
    	ExistsExpression exists = null;
    	// Only the first table of the FROM clause is examined.
    	TableExpression fromTable = (TableExpression) fromClause.get(0);
        Class fromClass = fromTable.getTableClass();

        // Check for Mastered only, no need to take Iterated into account as
        // their Masters are covered too anyway. This also makes the check
        // faster.
        if( Mastered.class.isAssignableFrom( fromClass ) )
        {
        	TableExpression fromTableExp = (TableExpression) fromClause.get(0);
        	Class fromObjectClass = fromTableExp.getTableClass();

            Class iteratedClass = null;

            try
            {
                // The iteration class is the valid class on the other side of the master's
                // "iteration" role; introspection failures become PersistenceException.
                iteratedClass = WTIntrospector.getClassInfo( fromObjectClass ).getOtherSideRole( "iteration" ).getValidClass();
            }
            catch( WTIntrospectionException wie )
            {
                throw new PersistenceException( wie );
            }

            // If iterations are not Foldered there is no cabinet to test, so no condition is
            // added.
            if (!Foldered.class.isAssignableFrom(iteratedClass))
                return null;

            // Subselect: an iteration of this master that lives in a
            // non-personal cabinet.
            QuerySpec spec;
            try
            {
                spec = new QuerySpec();
                // The S prefix keeps the subquery's aliases apart from those of the outer query.
                spec.getFromClause().setAliasPrefix("S");
                int iteratedPosNo = spec.appendClassList(iteratedClass, false);
                int cabinetPosNo  = spec.appendClassList(Cabinet.class, false);
                // Only the iteration id is selected; EXISTS depends on whether any row exists, not
                // on its columns.
                spec.appendSelectAttribute("thePersistInfo.theObjectIdentifier.id", iteratedPosNo, true);

                // Pairs the subquery's iteration table with the outer master table so the first
                // condition can refer to the outer row.
                TableExpression[] fromClauseExpr =
                    new TableExpression[] {
						spec.getFromClause().getTableExpressionAt(iteratedPosNo),
                        fromTableExp
                    };
                String[] fromClauseAlias =
                    new String[] {
						spec.getFromClause().getAliasAt(iteratedPosNo),
                        "A0"		// Just a convention, the alias is ignored and beyond the subquery scope
                    };

            	// Correlation: the iteration's master key must equal the id of the outer master
            	// row.
            	spec.appendWhere(new SearchCondition(iteratedClass,     "masterReference.key.id",                  fromObjectClass, "thePersistInfo.theObjectIdentifier.id"), fromClauseExpr, fromClauseAlias);
            	spec.appendAnd();
            	// Joins each iteration to the cabinet that holds it.
            	spec.appendWhere(new SearchCondition(Foldered.class,    "folderingInfo.cabinet.key.id",            Cabinet.class,   "thePersistInfo.theObjectIdentifier.id"), iteratedPosNo, cabinetPosNo );
            	spec.appendAnd();
            	// Personal cabinets are excluded, so a master whose iterations all sit in personal
            	// cabinets, or that has none, fails the EXISTS.
            	spec.appendWhere(new SearchCondition(Cabinet.class,     "personalCabinet",                         "FALSE"), cabinetPosNo, cabinetPosNo);

                exists = new ExistsExpression(spec);
            }
            catch( WTPropertyVetoException e )
            {
                throw new PersistenceException( e );
            }
            catch (WTException e)
            {
                throw new PersistenceException( e );
            }
        }

        // Null for non-Mastered tables or non-Foldered iterations, meaning no extra condition.
        return exists;
    }

    /**
     * This method is called by PersistenceManager to determine
     * if an AccessController can build a list of ItemBuilders for
     * the purposes of multilevel aggregation from the results.
     * @return inidicates whether a list of ItemBuilders can be
     * provided
     */
    public boolean isItemBuilderProvided()
    {
        // Always true, so the caller goes on to request builders from getItemBuilders.
        return true;
    }

    /**
     * This function allows an AccesController to apply additional
     * filtering of the ResultSet based on the return columns of
     * the Query.
     * @return a ResultProcessor to use in filtering the resultSet
     */
    public FilterResultProcessor getFilter() throws WTException
    {
       // A new processor on each call, each with its own buffer but sharing this controller's
       // cache and activation flag.
       return new MasteredFilterResultProcessor();
    }

    /**
     * This method is called during ResultSet processing to return
     * a set of ItemBuilders to use in reading the results, also
     * specifying the number of columns in the result set.
     * @param fromClause the FROM clause from the Query object
     * (a Vector of TableExpressions), where considerable
     * information about the query can be gleaned.
     * @param rb a ResultBuilder available for use in generating ItemBuilders.
     * @param columnCount the additional number of columns that
     * will be added for the PermResultHandler.  This number is
     * used to prevent column number mismatch.
     */
    public Vector getItemBuilders(
        Vector fromClause,
        ResultBuilder rb,
        int columnCount)
        throws PersistenceException
    {
        Vector out = new Vector();
        
        try
        {
            Class fromClass =
                ((TableExpression)fromClause.elementAt(0)).getTableClass();

            if (fromClass == null)
            {
                // A missing table class gives null; a non-Mastered table gives an empty vector.
                return null;
            }
            // Check for Mastered only, no need to take Iterated into account as
            // their Masters are covered too anyway.
            else if ( Mastered.class.isAssignableFrom( fromClass ) )
            {
                // The filter reads this flag to decide whether rows should carry the extra
                // columns; no shown code sets it back to false.
                accessControllerActive = true;
                // These builders read the object id and class name of table position 0. The filter
                // expects them as the first two entries of each row: the id as a BigDecimal, then
                // the class name as a String.
                out.add(
                    new AttributeItemBuilder(
                        0,
                        new ClassAttribute(
                            fromClass,
                            "thePersistInfo.theObjectIdentifier.id"),
                        false));
                out.add(
                    new AttributeItemBuilder(
                        0,
                        new ClassAttribute(
                            fromClass,
                            "thePersistInfo.theObjectIdentifier.classname"),
                        false));
            }
        }
        catch( QueryException qe )
        {
            throw new PersistenceException(qe);
        }
		catch (WTPropertyVetoException e)
		{
            throw new PersistenceException(e);
		}

        return out;
    }

    /**
     * A non-static inner class, so it reads the enclosing controller's cache and activation flag.
     */
    public class MasteredFilterResultProcessor extends  AbstractFilterResultProcessor
    {
        /**
         * Rows wait here until filter runs and stay until clear() is called.
         */
        private List<Object> elementList = new ArrayList<Object>();
        
        public void addElement( Object element )
        {
            // Rows are only buffered here; nothing reaches the downstream processor before filter.
            synchronized( accessControlCache )
            {
                elementList.add( element );
            }  
        }

        public void filter() throws WTException
        {
            synchronized( accessControlCache )
            {
                int numRows = elementList.size();

                if (numRows == 0)
                {
                    return;
                }
                
                HashMap typeToMastersMap = new HashMap();
                for (int i = 0; i < elementList.size(); i++)
                {
                   Object[] objElms = (Object[])elementList.get(i);
                   
                   try
                   {
                       // Rows lacking the id and class-name columns, or whose class is not
                       // Mastered, pass downstream unchanged.
                       if ( objElms.length < 2 ||
                            !(objElms[0] instanceof java.math.BigDecimal ) ||
                            !(objElms[1] instanceof String) ||
                            !Mastered.class.isAssignableFrom( Class.forName( (String) objElms[1] ) ) )
                       {
                           getResultProcessor().addElement( objElms );
                           continue;
                       }
                   }
                   catch ( Exception e )
                   {
                       // A row whose class name cannot be loaded is dropped: it goes neither
                       // downstream nor into a group.
                       e.printStackTrace();
                       continue;
                   }
                   
                   // Rows are grouped by class name so that one iteration query is built per
                   // master type.
                   String     typeName   = (String   ) objElms[1];
                   ArrayList  aryElm     = (ArrayList) typeToMastersMap.get(typeName);
                   if (aryElm == null)
                   {
                       aryElm = new ArrayList();
                       typeToMastersMap.put(typeName, aryElm);
                   }
                   aryElm.add(objElms);
                }

                for (Iterator iterator = typeToMastersMap.keySet().iterator(); iterator.hasNext();)
                {
                   // Resolve the iteration class that references this master type
                   String                     typeName         = (String) iterator.next();
                   // Asks the type metadata for the master type's masterReference attribute. If
                   // that is an association, its tail names the iteration class to query;
                   // otherwise Iterated itself is queried.
                   AttributeTypeIdentifier    masterRefTypeId  = (AttributeTypeIdentifier) MetaDataHelper.buildIdentifierFromString("masterReference", typeName);
                   Class                      masterRefClass   = Iterated.class;

                   if (masterRefTypeId != null && masterRefTypeId instanceof AssociationTypeIdentifier)
                   {
                       String fullName = ((WCTypeIdentifier) ((AssociationTypeIdentifier)masterRefTypeId).getTail()).getClassnameFromTypename();
                       
                       try {
                           masterRefClass     = Class.forName(fullName);
                       } catch ( Exception e)
                       {
                           // If the named class cannot be loaded, the query stays on Iterated.
                           e.printStackTrace();
                       }
                   }
                       
                   ArrayList      ary             = (ArrayList) typeToMastersMap.get(typeName);

                   // Build the query to get all the Masters with their Iterated    
                   QuerySpec                     typedMasterSpec = new QuerySpec(masterRefClass);
                   // The result loop reads column 0 of each returned row as a master id, which is
                   // the master key appended below.
                   typedMasterSpec.setSelect(0, false);

                   ClassAttribute masterKeyAttr       = new ClassAttribute(Iterated.class, "masterReference.key.id");
                   // Binds the attribute to the alias of the single table in this query.
                   masterKeyAttr.setFromAlias(new String[] {typedMasterSpec.getFromClause().getAliasAt(0)}, 0);	// There is only the one
                   
                   typedMasterSpec.appendSelect(
                          masterKeyAttr
                        , new int[] { 0 }
                        , false
                   );
                   
                   List<BigDecimal>    masterIds       = new ArrayList<BigDecimal>();
                   // Starts from the activation flag; any row in the group without the expected
                   // columns turns checking off for the whole group.
                   boolean             shallWeCheck    = accessControllerActive;
                   
                   for (int i = 0; shallWeCheck && i < ary.size(); i++)
                   {
                       try
                       {
                           Object[] objElms = (Object[])ary.get(i);
                           if (    objElms.length >= 2 
                               &&  ( objElms[0] instanceof java.math.BigDecimal ) 
                               &&  ( objElms[1] instanceof String) 
                               &&  Mastered.class.isAssignableFrom( Class.forName( (String) objElms[1] ) ) )
                           {
                               BigDecimal objectId = (java.math.BigDecimal) objElms[0];
                               masterIds.add(objectId);
                           }
                           else
                           {
                               // The needed columns are not there, so skip the check
                               shallWeCheck = false;
                           }
                       }
                       catch (Exception e)
                       {
                           e.printStackTrace();
                           shallWeCheck = false;
                       }
                   }

                   if (accessControllerActive && !shallWeCheck)
                   {
                       // Active but the columns are missing: warn, and the group's rows later pass
                       // through untrimmed.
                       log.warn("WARNING: The MasteredAccessController is active, but the " +
                                "columns it adds were not found.");
                   }

                   Set<BigDecimal> authorizedMasters = new HashSet<BigDecimal>();
                   if( shallWeCheck )
                   {
                       // Cached verdicts come first. A TRUE entry authorizes without a query, and
                       // a FALSE entry leaves the id unauthorized; either way the id leaves the
                       // list to be queried.
                       for ( Iterator i = masterIds.iterator(); i.hasNext(); )
                       {
                           BigDecimal objectId       = (java.math.BigDecimal)i.next();
                           Boolean    isAuthorized   = (Boolean) accessControlCache.get(objectId);
                           if ( isAuthorized != null && isAuthorized )
                           {
                               i.remove();
                               authorizedMasters.add(objectId);
                           }
                           else if ( isAuthorized != null && !isAuthorized)
                           {
                               i.remove();
                           }
                       }
                       
                       // Restrict the Iterated objects to only those with the specific Masters
                       long[] objectIds = new long[masterIds.size()];
                       // Ids are narrowed to long for the array condition below. If every id was
                       // cached the array is empty and no query runs.
                       for (int i = 0; i < objectIds.length; i++)
                       {
                           objectIds[i] = ((BigDecimal)masterIds.get(i)).longValue();
                       }
                       
                       if (objectIds.length > 0)
                       {
                           // Limits the query to the uncached masters and, with the next
                           // condition, to their latest iterations.
                           SearchCondition searchCond = new SearchCondition(Iterated.class, "masterReference.key.id", objectIds);
                           typedMasterSpec.appendWhere(searchCond, new int[] { 0 });
                           typedMasterSpec.appendAnd();
                           searchCond = new SearchCondition(Iterated.class, "iterationInfo.latest", "TRUE");
                           typedMasterSpec.appendWhere(searchCond, new int[] { 0 });

                           // A master counts as authorized only if a latest iteration of it comes
                           // back from executeIterationQuery; each returned id is cached as TRUE.
                           QueryResult typedMasters = executeIterationQuery(typedMasterSpec);
                           
                           while( typedMasters.hasMoreElements() )
                           {
                               Object[] rskolRow  = (Object[]) typedMasters.nextElement();
                               BigDecimal     masterId = (java.math.BigDecimal) rskolRow[0];
    
                               authorizedMasters.add(masterId);
                               accessControlCache.put(masterId, Boolean.TRUE);
                           }
                       }
                   }

                   // This pass walks the group's rows in their original order.
                   for (Iterator i = ary.iterator(); i.hasNext();)
                   {
                       Object[] objElms      = (Object[])i.next();
                       BigDecimal objectId   = (java.math.BigDecimal)objElms[0];
                       // Unauthorized masters are cached as FALSE, logged and dropped, so later
                       // batches skip the query for them.
                       if (shallWeCheck && !authorizedMasters.contains(objectId))
                       {
                           accessControlCache.put(objectId, Boolean.FALSE);
                           log.warn("Access Denied - Master Filtered Out: " + objectId);
                       }
                       else
                       {
                          // Only rows that went through the check carry the two prepended columns;
                          // for example, [101, "cls", a, b] becomes [a, b].
                          if (shallWeCheck)
                          {
                              // trim off the extra master columns
                              Object[] newObjElms = new Object[objElms.length - 2];
                              for (int j = 2; j < objElms.length; j++)
                              {
                                  newObjElms[j - 2] = objElms[j];
                              }
                              objElms             = newObjElms;
                          }
                          // Rows go downstream trimmed, or untrimmed when checking is off.
                          getResultProcessor().addElement(objElms);
                       }
                   }
                }
            }
        }

        public void clear() throws WTException
        {
            // Locks on the cache like addElement and filter, so clearing cannot overlap filtering.
            synchronized( accessControlCache )
            {
                super.clear();
                // Empties the buffer; without this, rows from an earlier batch would be filtered
                // and emitted again.
                elementList.clear();
            }
        }
    }
    
    /**
     * To be overridden by subclasses.
     */
    protected QueryResult executeIterationQuery( QuerySpec qs )
        throws WTException
    {
        // By default the query runs through the persistence manager; subclasses can route it
        // elsewhere.
        return PersistenceHelper.manager.find( qs );
    }
}
