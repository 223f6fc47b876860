package wt.inf.sharing;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.epm.EPMDocument;
import wt.facade.rema.RemaFacade;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationCriteriaHelper;
import wt.filter.NavigationCriteriaOwner;
import wt.folder.Folder;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.pds.PDSObjectInput;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.ClassTableExpression;
import wt.query.ClassViewExpression;
import wt.query.CompositeWhereExpression;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.LogicalOperator;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.sandbox.SandboxHelper;
import wt.services.ManagerServiceFactory;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;
import wt.vc.baseline.BaselineMember;

public class DataSharingServerHelper implements Externalizable {
	
	private static final String CLASSNAME = DataSharingServerHelper.class.getName();
	
	private static final String TARGET_CONTAINER_ID = "targetContainerRef.key.id";	
	private static final String TARGET_FOLDER_ID = "targetFolderRef.key.id";
	
	private static final String BASELINE_MEMBER_ID = "baselineMemberRef.key.id";
	private static final String BASELINE_MEMBER_CLASSNAME = "baselineMemberRef.key.classname";
	private static final String SHARED_OBJECT_CLASSNAME = "sharedObjectRef.key.classname";
	private static final String SHARED_VERSION_CLASSNAME = "sharedVersionRef.key.classname";
	
	private static final String MARK_FOR_DELETE = "thePersistInfo.markForDelete";	
	
	private static final String DELIM = " (Created by:";

    private final static Logger logger = LogR.getLogger(CLASSNAME);  
    
    public static final DataSharingServiceSvr service = (DataSharingServiceSvr) ManagerServiceFactory.getDefault().getManager(DataSharingService.class);
    
    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
    protected static final long OLD_FORMAT_VERSION_UID = -3349539213537992729L;

    /*****************************************************************************
     * EXTERNALIZABLE INTERFACE METHODS
     ****************************************************************************/
    public void writeExternal(ObjectOutput output) throws IOException            {
      // Only the format UID is written; this class has no instance state, so readExternal reads
      // just that long.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException	{
      readVersion(this, input, input.readLong(), false, false);
    }

	/**
	 * Stream data carrying the current EXTERNALIZATION_VERSION_UID is read directly. Any other UID
	 * goes to readOldVersion, and when the input is a PDSObjectInput a rewrite of the stored blob
	 * in the current format is requested.
	 */
	protected boolean readVersion(DataSharingServerHelper theWTObject, ObjectInput input, long readEVUID, boolean thinRead, boolean readOnly) throws IOException, ClassNotFoundException {
      if (readEVUID == EXTERNALIZATION_VERSION_UID) {
        return readCurrentVersion(input, readEVUID, readOnly);
      }
      boolean result = readOldVersion(input, readEVUID, thinRead, readOnly);

      if (input instanceof PDSObjectInput) 
	  EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return result;
    }

    /**
     * Only OLD_FORMAT_VERSION_UID is accepted as an old format; no fields are read for it. Any
     * other UID throws InvalidClassException.
     */
    private boolean readOldVersion(ObjectInput input, long readEVUID, boolean thinRead, boolean readOnly) throws IOException, ClassNotFoundException
    {
      boolean result = true;
      if (readEVUID == OLD_FORMAT_VERSION_UID) {
		return result;
      }

      throw new InvalidClassException(this.CLASSNAME, "Local class not compatible: " + 
        "stream classdesc externalizationVersionUID=" + readEVUID + 
        " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }


    /**
     * Locks the object in the database, then restores it so the caller holds the state read under
     * the lock.
     */
    public static Persistable lock(Persistable obj) throws WTException
    {
      PersistenceServerHelper.manager.lock(obj, true);
      return PersistenceServerHelper.manager.restore(obj, false, true, true);
    }

    private boolean readCurrentVersion(ObjectInput input, long readEVUID, boolean readOnly)
      throws IOException, ClassNotFoundException	{
      boolean result = true;
      return result;
    }		
    
    /**
     * Given a wt collection and a wt container, returns the list of objects
     * that are shared to the container.  The null value associated with the
     * object is irrelevant, as it will always be true.
     * 
     * @param objs -
     *            wt collection for which shares need to be found.
     * @param ref -
     *            wt container to which objects are assumed shared.
     * @return a map with keys being objects that are shared and the values
     *         always equal to <CODE>true</CODE>.
     * @throws WTException
     * @see DataSharingHelper#getAllShareMaps
     */
	public static Map<WTReference, Boolean> isSharedTo(WTCollection objs, WTContainerRef ref) throws WTException {
		// Each share map names either an object reference or a version reference; whichever is set
		// becomes the key. Duplicate references collapse into one map entry.
		WTCollection maps = DataSharingHelper.service.getAllShareMaps(objs, ref, 0);
		Map<WTReference, Boolean> result = new HashMap<WTReference, Boolean>();
		for (Iterator it = maps.persistableIterator(); it.hasNext();) {
			SharedContainerMap map = (SharedContainerMap) it.next();
			

			// If this share map has either one of the OR relationship set, then use either one
			// of them, or else use the VersionForeignKey.
			//
			WTReference objRef = map.getSharedObjectRef();
			if (objRef == null || objRef.getKey() == null) 
				objRef = map.getSharedVersionRef();
			result.put(objRef, Boolean.TRUE);
		}
		
		return result;
	}
	
	/**
	 * Groups all iterations of the given objects by version; each version maps to the set of its
	 * iteration references. Versions without iterations get no entry.
	 */
	static Map<VersionReference, Set<ObjectReference>> getIterationMap(final WTCollection objs) throws WTException {
		QueryResult qr = VersionControlHelper.service.iterationsOf(objs, Iterated.class, true);
		Map<VersionReference, Set<ObjectReference>> result = new HashMap<VersionReference, Set<ObjectReference>>(objs.size());
		for (Enumeration e = qr.getEnumeration(); e.hasMoreElements(); ) {
			Iterated iteration = (Iterated) e.nextElement();
			VersionReference vReference = VersionReference.newVersionReference(iteration);
			Set<ObjectReference> elm =  result.get(vReference); 
			if (elm == null) {
				elm = new HashSet<ObjectReference>();
				result.put(vReference, elm);
			}
			elm.add(ObjectReference.newObjectReference(iteration));
		}
		return result;
	}
	
	/**
	 * @param container -
	 *            wt container to which objects shared are assumed.
	 * @param folder -
	 *            wt folder in the container to which objects are assumed shared.
	 * @param sharableClasses -
	 *            set of types that are sharable (includes subclasses)
	 * @param filter -
	 *            A set of attributes that serves as the sharing filter.  Keys are the attributes and the values are the attribute values
	 * @return Query Specification object for identifying shared objects of a folder in a container based on the filter criteria
	 * @throws WTException
	 * @see wt.inf.sharing.DataSharingServerHelper.getSharedObjects
	 */		
	public static CompoundQuerySpec newSharedObjectsSpec(final WTContainer container, final Folder folder, Set<Class<? extends Persistable>> sharableClasses, Map<String, Boolean> filter) throws WTException {
		try {
			// An empty result yields an empty CompoundQuerySpec with no components instead of a
			// UNION ALL over nothing.
			final WTSet allSharedObjs = getSharedObjects(container, folder, sharableClasses, filter);
			if (allSharedObjs.isEmpty())
				return new CompoundQuerySpec();
			// One component per concrete class in the shared set, each selecting classname, id and
			// the constant "OR" for that class's ids, joined with UNION ALL.
			return new CompoundQuerySpec() {
				{
					setSetOperator(SetOperator.UNION_ALL);
					for (Iterator itr = allSharedObjs.classIterator(); itr.hasNext(); ) {
						final Class c = (Class) itr.next();
						addComponent(new QuerySpec() {
							{
								appendFrom(new ClassViewExpression(c));
								appendSelect(new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.classname"), new int[] { 0 },
										false);
								appendSelect(new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.id"), new int[] { 0 }, false);
								appendSelect(new ConstantExpression((Object) "OR"), new int[] { 0 }, false);
								appendWhere(new SearchCondition(c, "thePersistInfo.theObjectIdentifier.id", allSharedObjs.subCollection(
										c).toIdArray()), new int[] { 0 });
							}
						});
					}
				}
			};
		} catch (WTPropertyVetoException ex) {
			throw new WTException(ex);
		}
	}	
	
	/**
	 * Returns objects, which are shared to the target folder of the target
	 * container.
	 *
	 * @param container wt container to which objects shared are assumed.
	 * @param folder wt folder in the container to which objects assumed shared.
	 * @param sharableClasses set of types that are sharable (includes subclasses)
	 * @param filter A set of attributes that serves as the sharing filter.  Keys are the attributes and the values are the attribute values
	 * @return A <CODE>WTSet</CODE> containing the objects that are shared to this
	 *         container and folder.
	 * @throws WTException
	 */
	protected static WTSet getSharedObjects(
			WTContainer container, Folder folder, 
			Set<Class<? extends Persistable>> sharableClasses, 
			Map<String, Boolean> filter) 
		throws WTException {
		
		if(logger.isTraceEnabled())
			logger.trace("Entering getSharedObjects...");
		
		long start = System.currentTimeMillis();
		
		wt.fc.collections.WTHashSet bsos = new wt.fc.collections.WTHashSet(1);
		long folderOid = folder.getPersistInfo().getObjectIdentifier().getId();
		long contOid = container.getPersistInfo().getObjectIdentifier().getId();
		
		
		WTContainerRef containerRef = folder.getContainerReference();
		
		// We will retrieve baselined shared objects, which were explicitly
		// set to the given folder, and regular shared objects to the
		// given folder.
		// Additionally, we will exclude from the result objects checked
		// out or superseded in your sandbox
		
		// First we need to disable access control checks
		
		
		boolean isAccEnforced = SessionServerHelper.manager.setAccessEnforced(false);
				
		try {
			
			QuerySpec bQSpec = getBaselinedSharedObjectsSpec(contOid, folderOid, sharableClasses);
	
			// Fill up query results with baselined shared objects
	
			PersistenceServerHelper.manager.query(bQSpec, bsos);
	
			if(logger.isTraceEnabled()) {
				long finish = System.currentTimeMillis();
				logger.trace("getBaselinedSharedObjectsSpec finished in [" + (finish - start) + "] ms.");							
			}
			
			long nonBaselinedStart = System.currentTimeMillis();
			QuerySpec sQSpec = getNonBaselinedSharedObjectsSpec(contOid, folderOid, sharableClasses);
			
			// versions[0] collects version keys and versions[1] object keys, kept apart so each
			// set holds a single key kind before both are merged into bsos.
			final WTHashSet[] versions = new WTHashSet[] {
				new wt.fc.collections.WTHashSet(100, 2), 
				new wt.fc.collections.WTHashSet(100)};
			// Each query row holds object classname, object id, version classname and branch id,
			// in that order. A row with an object classname becomes an ObjectIdentifier in
			// versions[1]; otherwise a row with a version classname becomes a VersionForeignKey in
			// versions[0]. A row with neither is logged and dropped.
			final ResultProcessor processor = new ResultProcessor() {

				public int size() {
					return versions[0].size() + versions[1].size();
				}

				public void addElement(Object obj) throws WTException {
					final Object[] ary = (Object[]) obj;
					try {
						if (ary[0] != null && ((String) ary[0]).length() > 0) {
							ObjectIdentifier oid =
								ObjectIdentifier.newObjectIdentifier(
										Class.forName(ary[0].toString()),
										Long.parseLong(ary[1].toString()));
							versions[1].add(oid);
						} else if (ary[2] != null && ((String) ary[2]).length() > 0) {
							VersionForeignKey fKeyRef =
								VersionForeignKey.newVersionForeignKey( 
										Class.forName(ary[2].toString()),
										Long.parseLong(ary[3].toString()));
							versions[0].add(fKeyRef);
						} else {
							logger.error("I don't know how to handle this:\n " + obj);
						}
					
					} catch(ClassNotFoundException cnfe) {
						throw new WTException(cnfe);
					}
				}
			};
			
			// Fill up query results with non-baselined shared objects
			PersistenceServerHelper.manager.query(sQSpec, processor);
			
			if (versions[0].size() > 0)
				bsos.addAll(versions[0]);
			if (versions[1].size() > 0)
				bsos.addAll(versions[1]);
			
			if(logger.isTraceEnabled()) {
				long finish = System.currentTimeMillis();
				logger.trace("getNonBaselinedSharedObjectsSpec finished in [" + (finish - nonBaselinedStart) + "] ms.");							
			}

			// We have retrieved all shared objects. Now we will
			// remove from them objects checked out or superseded in
			// specified container.

			if (!bsos.isEmpty()) {
				// remove checked out objects
				bsos.removeAll(SandboxHelper.service.getSubsetCheckedOutToSandbox(
						bsos, containerRef));
				// remove superseded objects
				bsos.removeAll(SandboxHelper.service.getSubsetSupersededInSandbox(
						bsos, containerRef));
			}

		} finally {
			SessionServerHelper.manager.setAccessEnforced(isAccEnforced);
		}
		
		if(logger.isDebugEnabled()) {
			logger.debug("getSharedObjects: found number of objects BEFORE applying access-control: " + bsos.size());
			logger.debug("Is access control enforced now? (It need be) " + SessionServerHelper.manager.isAccessEnforced());	
		}

		// Runs after access enforcement is restored, so only objects the session principal may
		// read are returned. The cast relies on filterObjects returning a WTHashSet.
		WTHashSet filtered = (WTHashSet) AccessControlHelper.manager.filterObjects(SessionHelper.getPrincipal(), bsos, new AccessPermissionSet(AccessPermission.READ));
		filtered.deflate();
		
		if(logger.isDebugEnabled())
			logger.debug("getSharedObjects: found number of objects AFTER applying access-control: " + filtered.size());

		
		if(logger.isTraceEnabled()) {
			long finish = System.currentTimeMillis();
			logger.trace("getSharedObjects: method finished in [" + (finish - start) + "] ms.");							
		}
		
		return filtered;
	}	
	
	/**
	 * Only part, EPM document and REMA types can be baselined; if none of sharableClasses
	 * qualifies, an empty QuerySpec is returned.
	 */
	private static QuerySpec getBaselinedSharedObjectsSpec(long contOid, long folderOid, Set<Class<? extends Persistable>> sharableClasses) throws WTException {
		
		if(logger.isTraceEnabled()) 
			logger.trace("Entering getBaselinedSharedObjectsSpec...");
		
		long start = System.currentTimeMillis();
		
		QuerySpec bQSpec = new QuerySpec();
		
		Set<String> bcs = new HashSet<String>(sharableClasses.size());		
		for (Class c : sharableClasses) {
			if (WTPart.class.isAssignableFrom(c) || EPMDocument.class.isAssignableFrom(c) || RemaFacade.getInstance().isRemaObject(c))
				bcs.add(c.getName());
		}			
		
		if(bcs.size() == 0) {
			logger.debug("No type is baselinable");
			return bQSpec;			
		}
		
		// Only include baselined shares of baselined objects
		int mapIdx = bQSpec.appendClassList(SharedContainerMap.class, false);
		int bmIdx = bQSpec.appendClassList(BaselineMember.class, false);

		// Add the baseline member's role B classname and id to select
		bQSpec.appendSelect(new ClassAttribute(BaselineMember.class,
				"roleBObjectRef.key.classname"), new int[] { bmIdx }, false);
		bQSpec.appendSelect(new ClassAttribute(BaselineMember.class,
				"roleBObjectRef.key.id"), new int[] { bmIdx }, false);
		
		// where SharedContainerMap.targetFolderRef.key.id = <folderOid> and
		// SharedContainerMap.targetContainerRef.key.id = <contOid> and
		// SharedContainerMap.sharedVersionRef.key.classname in (@sharableClasses) and

		bQSpec.appendOpenParen();
		bQSpec.appendWhere(new SearchCondition(SharedContainerMap.class,
				TARGET_FOLDER_ID, SearchCondition.EQUAL, folderOid),
				new int[] { mapIdx });
		bQSpec.appendAnd();
		bQSpec.appendWhere(new SearchCondition(SharedContainerMap.class,
				TARGET_CONTAINER_ID, SearchCondition.EQUAL, contOid),
				new int[] { mapIdx });
		
		bQSpec.appendAnd();
		
		bQSpec.appendWhere(new SearchCondition(new ClassAttribute(
				SharedContainerMap.class, SHARED_VERSION_CLASSNAME),
				SearchCondition.IN, new ArrayExpression(bcs.toArray())),
				new int[] { mapIdx });
	
		bQSpec.appendAnd();
		
		// SharedContainerMap.thePersistInfo.markForDelete=0
		bQSpec.appendWhere(new SearchCondition(SharedContainerMap.class,
				MARK_FOR_DELETE, SearchCondition.EQUAL, 0L),
				new int[] { mapIdx });			
		
		// and SharedContainerMap.baselineMemberRef.key.id=
		// BaselineMember.thePersistInfo.theObjectIdentifier.id
		//
		bQSpec.appendCloseParen();
		bQSpec.appendAnd();
		bQSpec.appendWhere(new SearchCondition(SharedContainerMap.class,
				BASELINE_MEMBER_ID, BaselineMember.class,
				"thePersistInfo.theObjectIdentifier.id"), new int[] { mapIdx, bmIdx });

		if (logger.isDebugEnabled())
			logger.debug("Query = " + bQSpec.toString());
		
		if(logger.isTraceEnabled()) {
			long finish = System.currentTimeMillis();
			logger.trace("getBaselinedSharedObjectsSpec: method finished in [" + (finish - start) + "] ms.");							
		}
		
		return bQSpec;
	}
	
	/**
	 * Builds a query over share maps with no baseline member, in the given folder and container,
	 * not marked for delete, whose object or version classname is a shareable class. If no class
	 * is shareable, an empty QuerySpec is returned.
	 */
	private static QuerySpec getNonBaselinedSharedObjectsSpec(long contOid, long folderOid, Set<Class<? extends Persistable>> sharableClasses) throws WTException {
		
		if(logger.isTraceEnabled())
			logger.trace("Entering getNonBaselinedSharedObjectsSpec...");

		long start = System.currentTimeMillis();
		
		// Only include non-baselined shared objects

		QuerySpec sQSpec = new QuerySpec();
		Set<String> sbcs = new HashSet<String>(sharableClasses.size());		
		for (Class c : sharableClasses)
			if (DataSharingHelper.isShareable(c))
				sbcs.add(c.getName());
		
		if(sbcs.size() == 0) {
			logger.debug("No type is sharable");
			return sQSpec;
		
		}
		int mapIdx = sQSpec.appendClassList(SharedContainerMap.class, false);			

		// Add SHARED_OBJECT_CLASSNAME and SHARED_OBJECT_ID and
		// SHARED_VERSION_CLASSNAME and SHARED_VERSION_BRANCH_ID to select
		final ClassAttribute objCA = new ClassAttribute(SharedContainerMap.class, SHARED_OBJECT_CLASSNAME);
		final ClassAttribute verCA = new ClassAttribute(SharedContainerMap.class, SHARED_VERSION_CLASSNAME);
		final boolean markAsHint = false;		
		// The select order must match the column indexes read by the ResultProcessor in
		// getSharedObjects.
		sQSpec.appendSelect(objCA, markAsHint);
		sQSpec.appendSelect(new ClassAttribute(SharedContainerMap.class,
				"sharedObjectRef.key.id"), markAsHint);
		sQSpec.appendSelect(verCA, markAsHint);
		sQSpec.appendSelect(new ClassAttribute(SharedContainerMap.class,
				"sharedVersionRef.key.branchId"), markAsHint);

		// where SharedContainerMap.baselineMemberRef.key.classname is null and
		// SharedContainerMap.targetFolderRef.key.id = <folderOid> and
		// (SharedContainerMap.sharedObjectRef.key.classname in (@sharableClasses) or
		// SharedContainerMap.sharedVersionRef.key.classname in (@sharableClasses))
		// and

		sQSpec.appendWhere(new SearchCondition(new ClassAttribute(
				SharedContainerMap.class, BASELINE_MEMBER_CLASSNAME),
				SearchCondition.IS_NULL), new int[] { mapIdx });
		
		sQSpec.appendAnd();
		
		sQSpec.appendWhere(new SearchCondition(SharedContainerMap.class,
				TARGET_FOLDER_ID, SearchCondition.EQUAL, folderOid),
				new int[] { mapIdx });
		
		sQSpec.appendAnd();		

		// Parentheses keep the OR between object and version classnames from binding to the
		// surrounding AND terms.
		sQSpec.appendOpenParen();
		sQSpec.appendWhere(new SearchCondition(objCA, SearchCondition.IN, new ArrayExpression(sbcs.toArray())),
				new int[] { mapIdx });
		sQSpec.appendOr();
		sQSpec.appendWhere(new SearchCondition(verCA, SearchCondition.IN, new ArrayExpression(sbcs.toArray())),
				new int[] { mapIdx });	
		
		sQSpec.appendCloseParen();
		sQSpec.appendAnd();

		// and SharedContainerMap.thePersistInfo.markForDelete=0

		sQSpec.appendWhere(new SearchCondition(SharedContainerMap.class,
				MARK_FOR_DELETE, SearchCondition.EQUAL,
				0L), new int[] { mapIdx });

		sQSpec.appendAnd();
		sQSpec.appendWhere(new SearchCondition(SharedContainerMap.class,
				TARGET_CONTAINER_ID, SearchCondition.EQUAL, contOid),
				new int[] { mapIdx });
		
		
		if (logger.isDebugEnabled())
			logger.debug("Query =  " + sQSpec.toString());
		
		if(logger.isTraceEnabled()) {
			long finish = System.currentTimeMillis();
			logger.trace("getNonBaselinedSharedObjectsSpec: method finished in [" + (finish - start) + "] ms.");							
		}
		
		return sQSpec;
	}	
	
	/**
	 * Splits a given collection <CODE>objs</CODE> of WT Objects into smaller chunks
	 * 
	 * @param objs
	 *            wt collection of objects to split
	 * @param chunkSize
	 *            size of a sub-list <CODE>objs</CODE>
	 * @return a set of sub-lists of <CODE>objs</CODE>, where each sub-list has
	 *         at most the size specified by <CODE>chunkSize</CODE>.
	 */
	static Set<WTList> chunkObjs(WTCollection objs, int chunkSize) {

		Set<WTList> chunks = new HashSet<WTList>();

		if (objs == null || objs.size() == 0)
			return chunks;

		WTList wtl = new WTArrayList(objs);
		int sz = wtl.size();
		// Splits into consecutive sub-lists of chunkSize, the last one shorter. Example: 250
		// objects, chunkSize 100 gives ranges 0-100, 100-200 and 200-250. A chunkSize of zero or
		// less never advances start, so the loop does not end. Chunks are views from subList over
		// a fresh copy, collected in a HashSet, so their order is not kept.
		for (int start = 0, end = 0; start < sz; start = end) {
			end = start + chunkSize;
			if (end > sz)
				end = sz;
			WTList sblk = new WTArrayList(wtl.subList(start, end));
			chunks.add(sblk);
		}

		return chunks;
	}
	
	/**
	 * Returns a navigation criteria that is set for the given project.
	 * 
	 * @param project the project whose navigation criteria is used
	 * @param useDefaultIfNone if no navigation criteria set on the given project
	 *         and if <CODE>useDefaultIfNone</CODE> set to <CODE>true</CODE>, 
	 *         then the system default navigation criteria is used. Otherwise, <CODE>null</CODE> is returned.
	 * @return navigation criteria
	 * @throws WTException
	 */
	public static NavigationCriteria getSharingFilter(Project2 project, boolean useDefaultIfNone) throws WTException {
		
		if(logger.isTraceEnabled())
			logger.trace("entering getSharingFilter...");
		
		NavigationCriteria crit = null;
	
		// A null project always returns null, whatever useDefaultIfNone is.
		if(project == null)
			return crit;
		
		ObjectReference ncRef = project.getNavigationCriteriaRef();
		if (ncRef != null && ncRef.getKey() != null) {
			
			if(logger.isDebugEnabled())
				logger.debug("Taking nav-criteria from the project.");
			
			NavigationCriteria nc = (NavigationCriteria)ncRef.getObject();
			crit = NavigationCriteriaHelper.service.getPopulatedNavigationCriteria(nc);
		} else if (useDefaultIfNone) {

			if(logger.isDebugEnabled())
				logger.debug("No nav-criteria set on the project. Taking the system default.");
			
			crit = NavigationCriteriaHelper.service.getDefaultNavigationCriteria(null, null);	
		}
		
		if(logger.isDebugEnabled())
			logger.debug("Returning result: " + (crit == null ? null : crit.getName()));
		
		return crit;
	}
	
	/**
	 * Returns a displayable filter name for a given navigation criteria.
	 * 
	 * @param nc a navigation criteria
	 * @return filter name
	 * @throws WTException
	 */
	public static String getFilterDisplayableName(NavigationCriteria nc) throws WTException{

        // A null criteria gives a single space, not null.
        if ( nc == null )
            return " ";
        StringBuffer displayableNameBuffer = new StringBuffer(nc.getName());

        displayableNameBuffer.append(DELIM);

        Persistable owner = nc.getOwner();

        if ( owner instanceof WTPrincipal ) {
            WTPrincipal principal = (WTPrincipal)owner;
            displayableNameBuffer.append(principal.getName());
        } else {
            WTObject wtObject = (WTObject)owner;
            displayableNameBuffer.append(wtObject.getDisplayIdentifier().getLocalizedMessage(SessionHelper.getLocale()));
        }

        displayableNameBuffer.append(")");

        String displayableName = displayableNameBuffer.toString();

        if(logger.isDebugEnabled())
			logger.debug("Navigation Criteria: " + displayableName);

        return displayableName;
    }
	
	/**
	 * Returns a populated NavigationCriteria from the one identified by <CODE>criteria</CODE>
	 *         parameter. If no criteria corresponds to <CODE>criteria</CODE>, then
	 *         <CODE>null</CODE> is returned.
	 * 
	 * @param criteria string representation of the criteria. A String returned by
	 *            getFilterDisplayableName method.
	 * @return populated NavigationCriteria
	 * @throws WTException
	 */
	public static NavigationCriteria getSharingFilter(String criteria) throws WTException {
		
		if (logger.isDebugEnabled())
			logger.debug("Filter string =  " + criteria);

		NavigationCriteria nc = null;
		
		// Null, empty and "None", matched without regard to case, mean no filter and return null.
		if (criteria == null || criteria.equals("") || criteria.equalsIgnoreCase("None"))
			return nc;
		
		WTObject crator = null;

		// Expected format matches getFilterDisplayableName: name, then " (Created by:", then
		// creator, then ")". A missing delimiter or an empty name returns null.
		int pos = criteria.indexOf(DELIM);

		if (pos < 1)
			return nc;

		String filterName = criteria.substring(0, pos);

		String creatorStr = criteria.substring(pos);

		int endpos = creatorStr.lastIndexOf(")");

		// Text between the first colon after the delimiter and the last ")" is the creator.
		// Without a further colon it is taken as a user name; otherwise as an object identifier
		// string.
		creatorStr = creatorStr.substring(creatorStr.indexOf(":") + 1, endpos);

		int pos2 = creatorStr.lastIndexOf(":");

		if (pos2 < 0) {
			crator = OrganizationServicesHelper.manager.getUser(creatorStr);
		} else {
			ObjectReference objRef = ObjectReference
					.newObjectReference(ObjectIdentifier
							.newObjectIdentifier(creatorStr));
			crator = (WTObject) objRef.getObject();

		}

		nc = NavigationCriteriaHelper.service.getNavigationCriteria(filterName, crator);
		
		NavigationCriteria populatedNC = NavigationCriteriaHelper.service.getPopulatedNavigationCriteria(nc);
		
		if (logger.isDebugEnabled())
			logger.debug("name = " + filterName + " creator = " + creatorStr + "  NavigationCriteria = " + populatedNC);
		
		return populatedNC;
	}
	
	/**
	 * Finds all Sharable objects that have a more recent iteration than the one marked shared to
	 * this container. 
	 * 
	 * @param objs candidates of out-of-date shares
	 * @param containerRef container to which objects in <CODE>objs</CODE> are shared
	 * @param clazz shareable class
	 * @return subset of <CODE>objs</CODE>, which have a more recent iteration than the one marked shared
	 * @throws WTException
	 */
	@SuppressWarnings("unchecked")
	public static WTSet getOutOfDateShares(WTCollection objs, WTContainerRef containerRef, Class<?> clazz) throws WTException {
		
		if(logger.isTraceEnabled())
			logger.trace("Entering getOutOfDateShares...");
				
		long start = System.currentTimeMillis();
		wt.fc.collections.WTHashSet result = new wt.fc.collections.WTHashSet();
		
		if (objs != null && !objs.isEmpty()) {

			Class c = null;

			Iterator itr = null;

			if (clazz == null) {

				if(logger.isDebugEnabled())
					logger.debug("Taking classes in the wtcollection");
				
				itr = objs.classIterator();
			} else {

				Set<Class> s = new HashSet<Class>();
				s.add(clazz);
				itr = s.iterator();

				if(logger.isDebugEnabled())
					logger.debug("Taking provided class: " + clazz);
			}
			
			// key mask 2: the collection holds version references
			boolean versionRefs = (objs.getKeyMask() == 2);

			while (itr.hasNext()) {

				c = (Class) itr.next();

				if(logger.isDebugEnabled())
					logger.debug("Beging querying for class excluding subclasses " + c);

				QuerySpec qs = new QuerySpec();

				// Descendants are excluded so each class is queried only for its own rows; with
				// clazz given, only that class is used.
				WTCollection clazzObjs = objs.subCollection(c, false);

				int bMIdx = qs.appendClassList(BaselineMember.class, false);
				int sCMapIdx = qs.appendClassList(SharedContainerMap.class, false);

				// from Obj obj1, Obj obj2 (subclasses excluded)
				ClassTableExpression pRef_from = new ClassTableExpression(c);
				pRef_from.setDescendantsIncluded(false);
				int fromIdx1 = qs.appendFrom(pRef_from);

				ClassTableExpression pRef_from2 = new ClassTableExpression(c);
				pRef_from2.setDescendantsIncluded(false);
				int fromIdx2 = qs.appendFrom(pRef_from2);

				// select Obj.thePersistInfo.theObjectIdentifier.classname,
				// Obj.thePersistInfo.theObjectIdentifier.id
				qs.appendSelect(new ClassAttribute(c,
						"thePersistInfo.theObjectIdentifier.classname"),
						new int[] { fromIdx2 }, false);
				qs.appendSelect(getOidAttr(c), new int[] { fromIdx2 }, false);

				// build list of objs from the input wt collection using branch
				// ids or object ids
				//
				qs.appendOpenParen();

				// Ids are branch ids or object ids depending on versionRefs.
				long[] bids = clazzObjs.toIdArray();

				ArrayExpression arrayExp = new ArrayExpression(bids);

				if (versionRefs) {

					if(logger.isDebugEnabled())
						logger.debug("Collection has version references.");

					qs.appendWhere(new SearchCondition(getBranchIdAttr(c), SearchCondition.IN, arrayExp), new int[] { fromIdx1 });
				} else {

					if(logger.isDebugEnabled())	
						logger.debug("Collection has object references.");

					qs.appendWhere(new SearchCondition(getOidAttr(c), SearchCondition.IN, arrayExp), new int[] { fromIdx1 });
				}

				qs.appendCloseParen();

				qs.appendAnd();

				qs.appendOpenParen();

				// AND SharedContainerMap.targetContainerRef.key.id = <@containerRef>
				qs.appendWhere(new SearchCondition(SharedContainerMap.class, TARGET_CONTAINER_ID, 
						SearchCondition.EQUAL, ((ObjectIdentifier)containerRef.getKey()).getId()), new int[] { sCMapIdx });

				// AND SharedContainerMap.sharedVersionRef.key.branchId =
				// Obj.iterationInfo.branchId
				qs.appendAnd();
				ClassAttribute sVerBrIdAttr = new ClassAttribute(
						SharedContainerMap.class, "sharedVersionRef.key.branchId");
				qs.appendWhere(new SearchCondition(sVerBrIdAttr, SearchCondition.EQUAL, getBranchIdAttr(c)), new int[] { sCMapIdx, fromIdx1 });

				qs.appendCloseParen();

				qs.appendAnd();

				// and BaselineMember.thePersistInfo.theObjectIdentifier.id =
				// SharedContainerMap.BaselineMemberRef.key.id

				ClassAttribute bmIdAttr = new ClassAttribute(SharedContainerMap.class, BASELINE_MEMBER_ID);

				qs.appendWhere(new SearchCondition(new ClassAttribute(BaselineMember.class, "thePersistInfo.theObjectIdentifier.id"), 
						SearchCondition.EQUAL, bmIdAttr), new int[] { bMIdx, sCMapIdx });
				qs.appendAnd();
				// and Obj.thePersistInfo.theObjectIdentifier.id =
				// BaselineMember.roleBObjectRef.key.id
				qs.appendWhere(new SearchCondition(getOidAttr(c), SearchCondition.EQUAL, 
						new ClassAttribute(BaselineMember.class, "roleBObjectRef.key.id")), new int[] { fromIdx2, bMIdx });
				qs.appendAnd();
				// and Obj.iterationInfo.latest = F

				qs.appendWhere(new SearchCondition(new ClassAttribute(c, 
						"iterationInfo.latest"), "FALSE"), new int[] { fromIdx2 });

				if (logger.isDebugEnabled())
					logger.debug("Query is " + qs);

				PersistenceServerHelper.manager.query(qs, result);
			}

			if (logger.isDebugEnabled())
				logger.debug("found number of out of date shares " + result.size());

		} else
			return result;
		
		
		if(logger.isTraceEnabled()) {
			long finish = System.currentTimeMillis();
			logger.trace("getOutOfDateShares: method finished in [" + (finish - start) + "] ms.");							
		}

		return result;
	}


	static ClassAttribute getBranchIdAttr(Class c) throws QueryException {
		return new ClassAttribute(c, "iterationInfo.branchId");
	}
	
	static ClassAttribute getOidAttr(Class c) throws QueryException {
		return new ClassAttribute(c, "thePersistInfo.theObjectIdentifier.id");
	}

	static void appendObjOrVerCriteriaOnClassViewExpression(WTCollection objs, ClassViewExpression cve, Class c)
			throws QueryException {

		// Key mask 1 filters by object id. Otherwise branch ids are used, and only key mask 2 also
		// restricts to the latest iteration.
		int keyMask = objs.getKeyMask();
		// key mask 1: object references, key mask 2: version references
		boolean objRefs = keyMask == 1;
		long[] ids = new long[objs.size()];
		objs.toArray(ids);
		SearchCondition inCriteria = null;
		if (objRefs)
			inCriteria = new SearchCondition(getOidAttr(c), SearchCondition.IN,
					new ArrayExpression(ids));
		else
			inCriteria = new SearchCondition(getBranchIdAttr(c),
					SearchCondition.IN, new ArrayExpression(ids));
		try {
			if (keyMask == 2) {
				CompositeWhereExpression whereClause = new CompositeWhereExpression();
				whereClause.append(inCriteria);
				whereClause.setOperator(LogicalOperator.AND);
				whereClause.append(new SearchCondition(new ClassAttribute(c,
						"iterationInfo.latest"), "TRUE"));
				cve.setWhere(whereClause);
			} else
				cve.setWhere(inCriteria);
		} catch (WTPropertyVetoException ex) {
			throw new QueryException(ex);
		}
	}
	
	/**
	 * Finds objects that would have a name-number conflict in the target.
	 * 
	 * @param objs objects to check for name-number conflicts in the target container
	 * @param targetFOid identifier of the target container
	 * @param isDoc <CODE>true<CODE> if querying for WTDocuments
	 *          <CODE>false<CODE> if querying for WTParts
	 * @return a subset of <CODE>objs</CODE>, which would create a name-number conflict
	 * @throws WTException
	 */
	public static WTHashSet checkForNameNumberConflict(WTCollection objs, long targetFOid, boolean isDoc) 
		throws WTException {
				
		// Null or empty input returns an empty set without querying.
		if(objs == null || objs.size() == 0)
			return new WTHashSet();
		
		Class ofType = isDoc ? WTDocument.class : WTPart.class;
		Class mType = isDoc ? WTDocumentMaster.class : WTPartMaster.class;
		
		// The master's containerReference id is compared to targetFOid.
		ClassAttribute folderRefClsAttr = new ClassAttribute(mType, "containerReference.key.id");
		
		QuerySpec qs = new QuerySpec();
	
		// The same master table appears twice: master1 lies in the target container, master2 is
		// the master of each given object. An object is returned when both masters share name and
		// number.
		ClassTableExpression qs_f_mType = new ClassTableExpression(mType);
		qs_f_mType.setDescendantsIncluded(false);
		
		ClassTableExpression qs_f_pType1     = new ClassTableExpression(ofType);
		qs_f_pType1.setDescendantsIncluded(false);

		// from master (in target container), object, master (of the object)
		int qs_from_mType_1_idx             = qs.appendFrom(qs_f_mType);
		int qs_from_pType_idx              = qs.appendFrom(qs_f_pType1);
		int qs_from_mType_2_idx                = qs.appendFrom(qs_f_mType);
		
		// select
		qs.appendSelect(new ClassAttribute(ofType, "thePersistInfo.theObjectIdentifier.classname"), new int[] {qs_from_pType_idx}, false);
		qs.appendSelect(new ClassAttribute(ofType, "thePersistInfo.theObjectIdentifier.id"), new int[] {qs_from_pType_idx}, false);
		
		// where master1.containerReference.key.id = <targetFOid> and
		//
		qs.appendWhere(
				new SearchCondition(folderRefClsAttr, SearchCondition.EQUAL, new ConstantExpression(Long.valueOf(targetFOid))), new int[] { qs_from_mType_1_idx } );
		qs.appendAnd();
		
		if(isDoc) {
			
			// master2.number = master1.number and
			//
			qs.appendWhere(
					new SearchCondition(new ClassAttribute(mType, "number"), SearchCondition.EQUAL, new ClassAttribute(mType, "number")), new int[] { qs_from_mType_2_idx, qs_from_mType_1_idx } );
			qs.appendAnd();
			
			// master2.name = master1.name and
			//
			qs.appendWhere(
					new SearchCondition(new ClassAttribute(mType, "name"), SearchCondition.EQUAL, new ClassAttribute(mType, "name")), new int[] { qs_from_mType_2_idx, qs_from_mType_1_idx } );
			
		} else {
			
			// master2.name = master1.name and
			//
			qs.appendWhere(
					new SearchCondition(new ClassAttribute(mType, "name"), SearchCondition.EQUAL, new ClassAttribute(mType, "name")), new int[] { qs_from_mType_2_idx, qs_from_mType_1_idx } );
			qs.appendAnd();
			
			// master2.number = master1.number and
			//
			qs.appendWhere(
					new SearchCondition(new ClassAttribute(mType, "number"), SearchCondition.EQUAL, new ClassAttribute(mType, "number")), new int[] { qs_from_mType_2_idx, qs_from_mType_1_idx } );
		}
		qs.appendAnd();
		
		// object.masterReference = master2.thePersistInfo.theObjectIdentifier.id and
		// object.thePersistInfo.theObjectIdentifier.id in (@objs)
		//
		qs.appendWhere(
				new SearchCondition( new ClassAttribute(ofType, "masterReference.key.id"), 
						SearchCondition.EQUAL, new ClassAttribute(mType, "thePersistInfo.theObjectIdentifier.id") ), new int[] { qs_from_pType_idx, qs_from_mType_2_idx } );
		qs.appendAnd();
		qs.appendWhere(
					new SearchCondition( new ClassAttribute(ofType, "thePersistInfo.theObjectIdentifier.id"), 
						SearchCondition.IN, new ArrayExpression(objs.toIdArray()) ), new int[] { qs_from_pType_idx } );
	
		if(logger.isDebugEnabled()) {
			logger.debug("query for checkForNameNumberConflict: " + qs);
		}
		
		WTHashSet duplicates = new WTHashSet();
		PersistenceServerHelper.manager.query(qs, duplicates);
		
		if(logger.isDebugEnabled()) {
			logger.debug("found duplicates: " + duplicates);
		}
		
		return duplicates;
	}
}
