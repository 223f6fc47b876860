package wt.fc;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

import wt.dataservice.DataServiceFactory;
import wt.dataservice.SQLServer;
import wt.fc.batch.DeleteBatchSpec;
import wt.fc.batch.UpdateBatchSpec;
import wt.fc.batch.UpdateColumnExpression;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.pds.NavigateUtil;
import wt.pds.StatementSpec;
import wt.pom.DBProperties;
import wt.pom.PersistentObjectManager;
import wt.query.ArrayExpression;
import wt.query.BasicPageableQuerySpec;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.CompositeWhereExpression;
import wt.query.ConstantExpression;
import wt.query.DateExpression;
import wt.query.ExternalTableExpression;
import wt.query.LogicalOperator;
import wt.query.PagingSessionSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableColumn;
import wt.util.WTException;

/**
 * PagingSession management methods.
 */

public class PagingSessionHelper implements wt.method.RemoteAccess {
  
	
	private static final String CLASSNAME = 
	    PagingSessionHelper.class.getName();

	static final boolean SERVER = RemoteMethodServer.ServerFlag;
  
	private static final String RESOURCE = "wt.fc.fcResource";
	private static final String POM_RESOURCE = "wt.pom.pomResource";

    private static final Logger LOGGER = LogR.getLogger("wt.fc.general");
    
/**
  * Open a query session with the default page threshold.  Results are accessed
  * via the session roundtrip methods.
  * @param offset the pagesize for each roundtrip. If the offset is 13,  the 
  * first roundtrip results contain 13 rows, second roundtrip contain the next
  * 13 (row 14 - 26), and so on.
  * @param range the maximum number of rows to be contained in the session.  If  
  * the query results in 100 rows, only the first "range" number of rows are 
  * contained in the session.
  * @param spec the query spec. 
  * @see wt.query.SQLStatement
  * @see wt.query.SubSelectStatement
  * @return a PagingQueryResult object
  */
  public static PagingQueryResult
  openPagingSession (int offset, int range, StatementSpec spec) 
    throws WTException {
    // Passing 0 as the threshold keeps the default page threshold.
    return openPagingSession(offset,range,spec,0);
  }

  /**
   * Opens a paging session for navigating over an association.  This method
   * is analogous to PersistenceHelper.navigate(Persistable,String,Class,boolean)
   * @param offset the pagesize for each roundtrip. If the offset is 13,  the 
   * first roundtrip results contain 13 rows, second roundtrip contain the next
   * 13 (row 14 - 26), and so on.
   * @param range the maximum number of rows to be contained in the session.  If  
   * the query results in 100 rows, only the first "range" number of rows are 
   * contained in the session.
   * @param source the navigation source
   * @param rolename the name of the association role on the source to be 
   * navigated to
   * @param destinationClass the desired destination class of the navigation. 
   * @param resolve if true then the roll filter is ignored.
   * @exception wt.util.WTException
   * @see PagingQueryResult
   * @see #fetchPagingSession(int, int, long)
   */
  public static PagingQueryResult
  openPagingSession (int offset, int range,  Persistable source, String rolename, 
    Class<?> destinationClass, boolean resolve) throws WTException {
    Class<?> motherClass = null;
    Class<?> assoc = null;
    // Only a persisted source can be navigated; anything else raises
    // InvalidNavigateSourceException with message "10".
    if ( PersistenceHelper.isPersistent(source)) 
      return openPagingSession(offset,range,NavigateUtil.
        createQuerySpec(source, rolename, destinationClass, resolve),0);
    else {
      Object[] args = new Object[1];
      args[0] = source;
      throw new InvalidNavigateSourceException(RESOURCE,
         "10", args);
     }
  }
  
    /**
   * Opens a paging session for browsing over an association.
   * @param offset the pagesize for each roundtrip. If the offset is 13,  the 
   * first roundtrip results contain 13 rows, second roundtrip contain the next
   * 13 (row 14 - 26), and so on.
   * @param range the maximum number of rows to be contained in the session.  If  
   * the query results in 100 rows, only the first "range" number of rows are 
   * contained in the session.
   * @param obj the browse source
   * @param linkclassname the name of the Link class to be browsed
   * @param spec a QuerySpec used to filter the results
   * @param resolve a boolean flag indicating subclass inheritance
   * @return a PagingQueryResult   
   * @see PagingQueryResult
   * @see #fetchPagingSession(int, int, long)
   */
  public static PagingQueryResult
  openPagingSession (int offset, int range,  Persistable obj, String linkclassname,
    QuerySpec spec, boolean resolve) throws WTException {
    
    Class<?> motherClass = null;
    Class<?> assoc = null;
    // The browse source has to be persisted; otherwise the same "10" navigate error is raised.
    if ( PersistenceHelper.isPersistent(obj)) {
      return openPagingSession(offset,range,NavigateUtil.
        createQuerySpec(obj, linkclassname, spec, resolve),0);
    } else {
      Object[] args = new Object[1];
      args[0] = obj;
      throw new InvalidNavigateSourceException(RESOURCE,
         "10", args);
     }
  }
  
  /**
  * Fetch roundtrip results of the given paging session.
  * @param offset page size of each roundtrip
  * @param range maximum number of rows contained in the session
  * @param session the ID of the paging session 
  * @exception WTException.
  * @return PagingQueryResult containing results (if any) for current roundtrip.
  *
  */
  public static PagingQueryResult 
  fetchPagingSession(int offset, int range, long session) throws WTException {

    // Reuses the existing session by its ID; offset and range choose the next page to fetch.
    PagingSessionSpec pagingSessionSpec = new PagingSessionSpec(session);
    try {
      pagingSessionSpec.setOffset(offset);
      pagingSessionSpec.setRange(range);
    } catch ( wt.util.WTPropertyVetoException e ) {
      throw new WTException (e);
    }
    return (PagingQueryResult) PersistenceHelper.manager.find(pagingSessionSpec);
  }

  /**
  * Close a paging session.  This method also closes the session in the database
  * @param pagingSession the current paging session
  */
  public static void
  closePagingSession (PagingSession pagingSession) throws WTException {
    closePagingSession(pagingSession.getSessionId());
  }

  /**
   * Same as above method, except takes a long value.
   * @param session the ID of the paging session
   * @exception WTException.
   * @see PagingSessionHelper#closePagingSession(PagingSession)
   */
  public static void
  closePagingSession (long session) throws WTException {
    // Inside the method server the session is closed directly; elsewhere the same public method is
    // invoked remotely by name.
    if (SERVER) {
		_closePagingSession(session);
    }
   else {
    try {
     // Long.TYPE is the primitive long, matching this method's parameter so the remote lookup
     // finds this overload and not the PagingSession one.
     Class signature [] = { Long.TYPE };
     Object arguments [] = { new Long(session) };
     RemoteMethodServer server = RemoteMethodServer.getDefault ();
     server.invoke ("closePagingSession", CLASSNAME, null, signature, arguments);
     }
    catch (java.lang.reflect.InvocationTargetException e1) {
      Throwable e2 = e1.getTargetException();
       // A WTException thrown on the server is rethrown as it is; any other cause is wrapped with
       // the method name.
       if (e2 instanceof WTException) throw (WTException)e2;
         else {
           Object[] args = { "closePagingSession" };
           throw new WTException (e2, RESOURCE, "0", args);
          }
    } catch (java.rmi.RemoteException e1) {
       Object[] args = { "closePagingSession" };
       throw  new WTException (e1, RESOURCE, "0", args);
     }
   }
  }
  
  protected static void _closePagingSession(long session) 
  throws WTException {
	// The session row is deleted before the cache entry is removed, so a failed delete leaves the
	// cache entry in place.
	try {
        deletePagingSession(session);
	} catch ( wt.pom.DeadlockDetectedException  e ) {
		// On SQL Server a deadlock gets one more delete attempt; a second deadlock is thrown.
		// Other datastores throw the first one at once.
		if(DataServiceFactory.getDefault().getDatastore() instanceof SQLServer){
			deletePagingSession(session);
		} else {
			throw e;
		}		
	}
    try {
      // A failure to remove the cache entry is only logged, so closing still succeeds once the row
      // is gone.
      StandardPersistenceManager.getPagingSessionCache().remove(new Long(session));
    } catch ( Exception e ) {
	  LOGGER.warn("_closePagingSession(): ould not remove " + session + " from cache", e);
    }
  }

	private static void deletePagingSession(long session) 
	throws WTException {
		try {
	        PersistenceServerHelper.manager.execute( new DeleteBatchSpec (new ClassTableExpression(PagingSession.class),
	                       new SearchCondition(PagingSession.class,"thePersistInfo.theObjectIdentifier.id", "=",new Long(session)) ) );
		} catch ( wt.util.WTPropertyVetoException e ) {
			throw new WTException (e);
		}
	}
  
  /**
  * Open a paged query session.  Results are accessed via the session
  * roundtrip methods.
  * @param offset the pagesize for each roundtrip
  * @param range the maximum number of rows to be contained in the session
  * @param spec the parsable query spec. See wt.query.SQLStatement
  * and wt.query.SubSelectStatement for details.
  * @param pageThreshold result sizes above this limit will be paged
  * @return a PagingQueryResult object
  */
  public static PagingQueryResult
  openPagingSession(int offset, int range, StatementSpec spec, int pageThreshold)
   throws WTException {
      return openPagingSession(offset, range, spec,pageThreshold, true);
  }

  /**
  * Gets the total number of rows from the given session.
  * @param session the session id
  * @return the number of rows returned by the session
  */
  public static int
  getTotalCount (long session) throws WTException {
    int totalResultCount, resultCount=0;
    
    // Reloads the session so the latest count from the background thread is read; 0 is returned as
    // it is while counting is still running.
    PagingSession thePagingSession = (PagingSession) refreshPagingSession(session);
    
    totalResultCount = thePagingSession.getTotalCount();
    
    // A negative total count holds the negated error code.
    if (totalResultCount < 0 ) {
   Integer exceptionErrorCode = new Integer(-totalResultCount);
   String rname = POM_RESOURCE;
   throw new WTException(rname, exceptionErrorCode.toString(), null);
    }

    return totalResultCount;
  }
  
  /**
  * Open a paged query session.  Results are accessed via the session 
  * roundtrip methods.
  * @param offset the pagesize for each roundtrip
  * @param range the maximum number of rows to be contained in the session
  * @param spec the parsable query spec.
  * @param pageThreshold result sizes above this limit will be paged
  * @see wt.query.SQLStatement
  * @see wt.query.SubSelectStatement.
  * @param backgroundEnabled true if background thread should be created
  *        to get total count
  * @return a PagingQueryResult object
  */
  public static PagingQueryResult 
  openPagingSession(int offset, int range, StatementSpec spec, int pageThreshold, 
                    boolean backgroundEnabled) 
    throws WTException {
    BasicPageableQuerySpec bpgqs = new BasicPageableQuerySpec ();
    try {
      bpgqs.setPrimaryStatement (spec);    
      bpgqs.setOffset(offset);
      bpgqs.setRange(range);    
      // The background thread setting is changed only when it is turned off; otherwise the spec
      // keeps its own default.
      if(!backgroundEnabled){
		bpgqs.setBackgroundThreadEnabled(false);
	  }
      // A threshold of 0 means "keep the spec's default", so the overloads without a threshold
      // pass 0.
      if(pageThreshold != 0){
		bpgqs.setPageThreshold(pageThreshold);
	  }
    } catch ( wt.util.WTPropertyVetoException e ) {
        throw new WTException (e);
    }
    return (PagingQueryResult) PersistenceHelper.manager.find(bpgqs);
  }
  
  /**
  * Open a paged query session.  Results are accessed via the session 
  * roundtrip methods.
  * @param offset the pagesize for each roundtrip
  * @param range the maximum number of rows to be contained in the session
  * @param spec the parsable query spec.
  * @see wt.query.SQLStatement
  * @see wt.query.SubSelectStatement.
  * @param backgroundEnabled true if background thread should be created
  *        to get total count
  * @return a PagingQueryResult object
  */
  public static PagingQueryResult 
  openPagingSession (int offset, int range, StatementSpec spec, boolean backgroundEnabled) 
    throws WTException {
    return openPagingSession(offset, range, spec,0, backgroundEnabled);
  }
  

  /**
   * Gets the offset of any of the given objects within the given session
   * @param session a pagingSessionOID
   * @param objects a list of objects to find in the session 
   * @param type the index of the type in the session results 
   * @param grouped true to index the groupOrder, false to index the rowOrder
   * @return the offset of the given objects in the session, else negative if not found.
   */
  public static int getOffset(final long session, final ObjectIdentifier[] objects, final int type,
                              final boolean grouped) throws WTException {

    final int size = (objects==null ? 0 : objects.length);
    int offset = -1;
    // An empty or null objects array skips both the wait and the query, so the result is -1
    // without touching the session.
    boolean sessionExists = (size>0);

    if( sessionExists )
	{
  // wait until the session's total count is known,
  // then lookup the desired OIDs

  sessionExists = waitForPagingSessionValid(session, 
                                            DBProperties.PAGING_FETCH_LIMIT,
                                            DBProperties.PAGING_FETCH_SLEEP_INTERVAL);
    }

    if( sessionExists ) {
      QuerySpec  qs = new QuerySpec();
      qs.setAdvancedQueryEnabled(true);
      // PageResults is named as an external table, so the session column is matched as a bare
      // "sessionId" column rather than through a class attribute.
      qs.appendFrom( new ExternalTableExpression( "PageResults" ));
      qs.appendSelect( new ClassAttribute(PageResults.class,PageResults.OID_NAMES[type]), false );
      qs.appendSelect( new ClassAttribute(PageResults.class,(grouped ? "groupOrder":"rowOrder")), false );
      CompositeWhereExpression where = new CompositeWhereExpression(LogicalOperator.AND);
      where.append( new SearchCondition(new TableColumn(null,"sessionId"),"=",
          new ConstantExpression(new Long(session))) );
      long[] oids = new long[ size ];
      for( int i=0; i<size; i++ )
	{
    oids[ i ] = objects[i].getId();
	}
      where.append( new SearchCondition(new ClassAttribute(PageResults.class,PageResults.OID_NAMES[type]), (size==1 ? "=":"IN"), (size==1 ? new ConstantExpression(new Long(oids[0])) : new ArrayExpression(oids))) );

      qs.appendWhere(where);
      QueryResult results = PersistenceHelper.manager.find(qs);

      // A single row is read by its order column alone; it must belong to one of the requested
      // OIDs because of the where clause.
      if( results.size()==1 ) {
		Object[] tuple = (Object[])results.nextElement();
		offset = ((BigDecimal)tuple[1]).intValue();
      }
      else if( results.size()>1) {
		// With several matches, the first object in the caller's array that has a row wins, not
		// the lowest offset; the map is keyed by OID so the caller's order can be followed.
		HashMap offsets = new HashMap();
		while( results.hasMoreElements() )
	{
    Object[] tuple = (Object[])results.nextElement();
    // Numeric columns come back as BigDecimal; tuple[0] is the OID column and tuple[1] the order
    // column, matching the two selects above.
    offsets.put( new Long(((BigDecimal)tuple[0]).longValue()), new Integer(((BigDecimal)tuple[1]).intValue()) );
	}
		for( int j=0; j<size; j++ )
	{
    Integer offs = (Integer)offsets.get( new Long(objects[j].getId()) );
    if( offs!=null )
	{
    offset = offs.intValue();
    break;
	}
	}
      }
    }

    // Stored order values are 1-based, so a found position is turned into a 0-based offset; the -1
    // "not found" value passes through unchanged, and a stored 0 would also be returned as 0.
    return ((offset>0) ? offset - 1 : offset);
  }
  
  /**
   * Sets the modify stamp of the given paging session to the current time.
   * Does nothing outside the method server.
   */
  public static void extendTimeout(final long session) throws WTException
  {
	  // Outside the method server nothing is updated and no error is raised.
	  if(RemoteMethodServer.ServerFlag){
		  try {
		    // only the modifyStamp column is updated
			UpdateBatchSpec updateBatchSpec = new UpdateBatchSpec();
			updateBatchSpec.setTarget(new ClassTableExpression(PagingSession.class));
			updateBatchSpec.setWhere(new SearchCondition(PagingSession.class,"thePersistInfo.theObjectIdentifier.id", "=", new Long(session)));
			ClassAttribute classAttribute = new ClassAttribute(PagingSession.class,"thePersistInfo.modifyStamp");
			// Only the modify stamp is set, to the current server time, on the single session row
			// whose ID matches.
			UpdateColumnExpression uce=new UpdateColumnExpression(classAttribute,  DateExpression.newExpression( new Date()));
			updateBatchSpec.setUpdateColumns( new UpdateColumnExpression[] {uce} );
			PersistenceServerHelper.manager.execute(updateBatchSpec);
		  } catch ( wt.util.WTPropertyVetoException e ) {
			throw new WTException (e);
		  }
	  }
  }

  private static PagingSession refreshPagingSession( final long session ) throws WTException
  {
      // Builds the OID from the PagingSession class and the raw ID so the session row can be
      // refreshed without the caller holding the object.
      ObjectIdentifier sessionOID = new ObjectIdentifier( PagingSession.class, session );
      return (PagingSession)PersistenceHelper.manager.refresh( sessionOID );
  }

  
  /**
   * Waits (sleeps) while the paging session total count is 0, its initial state,
   * and exits once it is negative or positive.
   * @param session a pagingSessionOID
   * @param maxTries the maximum number of times to sleep
   * @param sleepInterval the number of milliseconds to sleep
   * @return true when the total count becomes positive, false if it becomes negative
   * or the maxTries limit has been exceeded
   */
  public static boolean waitForPagingSessionValid(final long session, final int maxTries, final int sleepInterval) throws WTException {
	// totalCount is never read here; the result comes from the server-side helper or the remote
	// call.
	int totalCount = 0;
	boolean isValid;
	if(SERVER){
		isValid = _waitForPagingSessionValid(session, maxTries, sleepInterval);
	}
	else {
		try {
		 // The signature must match the public method's primitive parameter types so the remote
		 // call finds this same method on the server.
		 Class signature [] =   {long.class, int.class, int.class};
		 Object arguments [] = { new Long(session), new Integer(maxTries), new Integer(sleepInterval) };
		 RemoteMethodServer server = RemoteMethodServer.getDefault ();
		 isValid = ((Boolean)server.invoke ("waitForPagingSessionValid", CLASSNAME, null, signature, arguments)).booleanValue();
		 }
		catch (java.lang.reflect.InvocationTargetException e1) {
		  Throwable e2 = e1.getTargetException();
		   if (e2 instanceof WTException) throw (WTException)e2;
			 else {
			   // The message argument names closePagingSession even though this call is
			   // waitForPagingSessionValid.
			   Object[] args = { "closePagingSession" };
			   throw new WTException (e2, RESOURCE, "0", args);
			  }
		} catch (java.rmi.RemoteException e1) {
		   Object[] args = { "closePagingSession" };
		   throw  new WTException (e1, RESOURCE, "0", args);
		 }
	}
	return isValid;
  }

  /**
   * Polls the stored total count: 0 means still counting, so it sleeps and tries again; any
   * nonzero value ends the loop. With maxTries 10 and sleepInterval 500 the wait is at most about
   * 5 seconds of sleep, and running out of tries returns false.
   */
  protected static boolean _waitForPagingSessionValid(final long session, int maxTries, final int sleepInterval) throws WTException {
	int totalCount = 0;
	boolean isValid = false;
	while( maxTries>0 )
	{      
      // Each try reloads the session row so a count written by another thread is seen.
      totalCount = refreshPagingSession(session).getTotalCount();

	  if( totalCount==0 )
	{
        --maxTries;
        // release the user connection while sleeping
        PersistentObjectManager.forceFreeUserConnection();
        try
	{
		Thread.sleep( sleepInterval );
	} catch( InterruptedException ie ) {}
	  }
	  else {
		// A negative count holds a negated error code and ends the wait as invalid.
		isValid = (totalCount>0);
    break;
	  }
	}
    
	return isValid;
  }
}
