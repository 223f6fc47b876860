package wt.lifecycle.utility.reassign;

import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;

import wt.fc.PagingQueryResult;
import wt.fc.PagingSessionHelper;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.ContainerSpec;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.LifeCycleTemplateMaster;
import wt.query.ArrayExpression;
import wt.query.BasicPageableQuerySpec;
import wt.query.ClassAttribute;
import wt.query.PageableQuerySpec;
import wt.query.PagingSessionSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.Iterated;
import wt.vc.wip.Workable;

/**
 * This class is a Helper DB class that is used by
 * lifecycle reassign utilities. It contains all methods
 * that do some kind of DB operation to be used by them. 
 * The utilities use this class to make efficient use of the 
 * PagingQueryResult mechanism.
 *
 */
public class LCReassignDBHelper
{
	private static WTProperties properties = null;
	/**
	 * Loaded once per JVM by the static block; it is the page size of every batch.
	 */
	private static Integer batchSize = null;
	
	/**
     * Attribute path of the persistent object id.
     */
    static final String OID = "thePersistInfo.theObjectIdentifier.id";
	
    /**
     * To differentiate from iterations of Advanced type LCs.
     */
    protected static int LC_BASIC = -1;
    
    /**
     * To differentiate from iterations of Basic type LCs.
     */
    protected static int LC_ADV = 1;
    
    /**
     * To differentiate from Basic and Advanced type LCs.
     */
    protected static int LC_ALL = 0;
	
	
	/**
	 * Loads the batch size used by the PagingQueryResult(PQR) mechanism.
	 */
	static{
        try {
			properties = WTProperties.getLocalProperties();
	        // Falls back to 1000 rows per batch when the property is absent.
	        batchSize = properties.getProperty("wt.lifecycle.utility.reassign.batchSize", 1000);
		} catch (Throwable e) {
			e.printStackTrace(System.err);
			// A failure here makes the class unusable for the rest of the JVM's life.
			throw new ExceptionInInitializerError(e);
		}
	}
	
    /**
     * Appends a class to a QuerySpec
     * @param qs QuerySpec object.
     * @param claz Class to be added to the QuerySpec.
     * @param appendPreVal Whether the class is selectable in the QuerySpec.
     * @return internal identifier.
     * @throws Exception
     */
    private static int appendClass(QuerySpec qs,Class claz,boolean appendPreVal) throws Exception {
        return qs.appendClassList(claz,appendPreVal);
    }
    
    /**
     * Obtain's the query result one PQR batch at a time.
     * @param qs The QuerySpec for the target class.
     * @param pqr PQR object of the previous batch, or null for the first batch
     * @param count Offset of the batch to fetch
     * @return QueryResult
     * @throws Exception Problem in obtaining the QueryResult.
     */
    public static QueryResult getQueryResultsBatch(QuerySpec qs, QueryResult pqr, int count) throws Exception
    {
    	QueryResult result = null;
    	long pagingId = 0;
    	try{
    		// The first call opens a paging session at offset 0. Later calls reuse the previous
    		// result's session id and read from offset count.
    		if(pqr == null){
    			BasicPageableQuerySpec pageQuery = new BasicPageableQuerySpec();
    			pageQuery.setPrimaryStatement(qs);
    			pageQuery.setAdvancedQueryEnabled(true);
    			pageQuery.setOffset(0);
    			pageQuery.setRange(batchSize);
    			pageQuery.setBackgroundThreadEnabled(false);
                // -1 removes the limit on the paging snapshot size.
                pageQuery.setPagingSnapshotQueryLimit(-1); //no limit
    			PagingQueryResult pqr2 = (PagingQueryResult) PersistenceHelper.manager.find(pageQuery);
    			pagingId = pqr2.getSessionId();
    			// The timeout is extended after each fetch so that the session survives until the
    			// next batch is requested.
    			PagingSessionHelper.extendTimeout(pagingId);
    			result = pqr2;
    		}else{
    			pagingId = ((PagingQueryResult) pqr).getSessionId();
    			PageableQuerySpec pqs = new PagingSessionSpec(pagingId);
    			pqs.setOffset(count);
    			pqs.setRange(batchSize);
    			result = (PagingQueryResult) PersistenceHelper.manager.find(pqs);
    			PagingSessionHelper.extendTimeout(pagingId);
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    		// Any failure is rethrown as WTException after printing the stack trace.
    		throw new WTException(e);
    	}
    	return result;
    }
    
    /**
     * Checks whether the paged query result has more elements to fetch.
     * @param qr QueryResult
     * @return whether another batch should be fetched.
     */
    public static boolean queryResultBatchHasMoreElems(QueryResult qr)
    {
    	// Another batch is fetched only while the result has a non-zero session id, unread
    	// elements and a positive total size. Callers never iterate the result, so an empty batch
    	// ends the loop.
    	if(qr instanceof PagingQueryResult){
    		int total = ((PagingQueryResult) qr).getTotalSize();
    		if((((PagingQueryResult) qr).getSessionId() != 0) && qr.hasMoreElements() && total > 0){
    			return true;
    		}
    	}
    	return false;
    }
    
	/**
	 * Finds LC Managed Objects for the current context.
	 * @return QuerySpec for the objects.
	 * @throws Exception
	 */
	public static QuerySpec findContainerLCManagedObjects(Class objectClass, WTContainerRef container, String lcName, int lifeCycleFlag, boolean subClass, long[] classTypeId, boolean includeSubClass)throws Exception
	{
		// The non-latest template iteration filter is never applied through this overload.
		return findContainerLCManagedObjects(objectClass, container, lcName, lifeCycleFlag , false, subClass, classTypeId, includeSubClass); 
	}
	
	/**
	 * Finds LC Managed Objects for the current context.
	 * @return QuerySpec for the objects, or null if it could not be built.
	 * @throws Exception
	 */
	public static QuerySpec findContainerLCManagedObjects(Class objectClass, WTContainerRef container, String lcName, int lifeCycleFlag, boolean sameSourceTarget, boolean subClass, long[] classTypeId, boolean includeSubClass)throws Exception{
			QuerySpec qs = null;
			try{
				qs = new QuerySpec();
				qs.setAdvancedQueryEnabled(true);
				// Only objectClass is selectable; the template, master and type definition classes
				// serve as joins and filters.
				int curIdx = appendClass(qs, objectClass, true);
				int lifeCycleIdx = appendClass(qs, LifeCycleTemplate.class, false);
				int classIdx = appendClass(qs, LifeCycleTemplateMaster.class, false);
				int typeDefIdx = appendClass(qs, WTTypeDefinition.class, false);
				// When container or lcName is null, the spec keeps the four joined classes with no
				// conditions at all.
				if(container != null && lcName != null)
				{
					//search by life cycle name
					ContainerSpec containerSpec = new ContainerSpec();
					containerSpec.addSearchContainer(container);
					qs.appendWhere(WTContainerHelper.getWhereContainerIn(containerSpec, objectClass), new int[]{curIdx});
					qs.appendAnd();
					qs.appendWhere(new SearchCondition(LifeCycleTemplateMaster.class, "name", "=", lcName), new int[]{classIdx});
					
					qs.appendAnd();
					
					// Joins each object to its type definition, which the classTypeId filter below
					// relies on.
					qs.appendWhere(new SearchCondition(WTTypeDefinition.class, OID, objectClass, "typeDefinitionReference.key.id"), new int[]{typeDefIdx,curIdx});
					
					qs.appendAnd();

					// These joins link object to template iteration to template master, so the
					// name condition above selects the lifecycle.
					qs.appendWhere(new SearchCondition(objectClass, "state.lifeCycleId.key.id", LifeCycleTemplate.class, OID), new int[]{curIdx,lifeCycleIdx});
					qs.appendAnd();
					
					qs.appendWhere(new SearchCondition(LifeCycleTemplateMaster.class, OID, LifeCycleTemplate.class, "masterReference.key.id"), new int[]{classIdx,lifeCycleIdx});
										
					//check for only iterations managed by the appropriate life cycle flag
					if(Workable.class.isAssignableFrom(objectClass)){//only for workables
						qs.appendAnd();
						qs.appendOpenParen();
							qs.appendWhere(new SearchCondition(objectClass, "checkoutInfo.state", "=", "c/i"), new int[]{curIdx, -1});
							qs.appendOr();
							qs.appendWhere(new SearchCondition(objectClass, "checkoutInfo.state", "=", "c/o"), new int[]{curIdx, -1});
						qs.appendCloseParen();
					}
					// LC_ALL adds no basic/advanced condition.
					if(lifeCycleFlag == LC_BASIC){//if Basic life cycle, append clause
						qs.appendAnd();
						qs.appendWhere(new SearchCondition(LifeCycleTemplate.class, "basic", "TRUE"), new int[]{lifeCycleIdx, lifeCycleIdx});
					}else if(lifeCycleFlag == LC_ADV){//if Advanced life cycle, append clause
						qs.appendAnd();
						qs.appendWhere(new SearchCondition(LifeCycleTemplate.class, "basic", "FALSE"), new int[]{lifeCycleIdx, lifeCycleIdx});
					}
					
					// When source equals target, only objects whose template iteration is not the
					// latest are selected.
					if(sameSourceTarget && Iterated.class.isAssignableFrom(objectClass)){
						//only objects whose life cycle template iteration is not the latest one
						qs.appendAnd();
						qs.appendWhere(new SearchCondition(LifeCycleTemplate.class, "iterationInfo.latest", "FALSE"), new int[]{lifeCycleIdx, lifeCycleIdx});
					}
					try{
						// Restricts iterated objects to their latest iteration.
						if(Iterated.class.isAssignableFrom(objectClass)){
							qs.appendAnd();
							qs.appendWhere(new SearchCondition(objectClass, "iterationInfo.latest", "TRUE"), new int[]{curIdx, lifeCycleIdx});
						}
					}catch(ClassCastException e){
						System.out.println("The Target Class is not an iterated class. No latest iteration filtering will be performed.");
						e.printStackTrace();
					}
					
					// Soft types are always restricted to classTypeId. A modeled class is
					// restricted only when subtypes are excluded; otherwise the class list alone
					// admits its subclasses.
					if(subClass || !includeSubClass) {
						qs.appendAnd();
						qs.appendWhere( new SearchCondition(new ClassAttribute(WTTypeDefinition.class, OID), SearchCondition.IN, new ArrayExpression(classTypeId)), new int[]{typeDefIdx,-1}); 
					}

					
				}
			}catch (Exception e){
				// Any failure while building the spec returns null instead of throwing.
				e.printStackTrace();
				return null;
			}
			return qs;
	}
	
}
