/*
 * Wraps one dependency-collection request and gives typed access to its result. A static block
 * loads an engine class by name, looks up twelve of its methods into a shared array and creates
 * one shared engine instance. Every instance calls through that same array and instance. Result
 * accessors go through getDTResult, which runs the collection once on first use and keeps the
 * result. If collection fails, getDTResult keeps an empty placeholder result and records the
 * failure, which callers read through isCollectedResultValid and getCollectorServerException. The
 * remaining methods call engine cache and marker operations directly, passing a cache id.
 */
package wt.navigation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.fc.Persistable;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.occurrence.PathToOccurrence;
import wt.part.WTPart;
import wt.util.WTException;
import wt.vc.Iterated;

public class DependencyHelper {
    /**
     * Null when the no-argument constructor is used; getDTResult then sends a null request to the
     * engine and uses an empty seed set for the placeholder.
     */
    private DTRequest dtRequest;
    /**
     * Filled in lazily by getDTResult and kept for the life of this helper, so the engine collects
     * at most once per instance unless setDTResult replaces it.
     */
    private DTResult dtResult = null;
    /**
     * Stays null unless the collection call in getDTResult fails, so it is only meaningful after
     * getDTResult has run.
     */
    private WTException serverException = null;
    /**
     * Shared by all instances. Each slot index is fixed by the static block, and each wrapper
     * method below uses the matching index.
     */
    private static Method method[];
    private static Object invoker = null;
    static {
        try {
            Class clazz = Class.forName("com.ptc.core.htmlcomp.collection.engine.DependencyHelper");
            // The array size must match the highest index used below plus one. Adding an engine
            // method means growing this array and using the next free index.
            method = new Method[12];
            method[0] = clazz.getMethod("getDependencies", new Class[]{DTRequest.class});
            method[1] = clazz.getMethod("getMarkerCache", new Class[]{String.class});
            method[2] = clazz.getMethod("getUpdatedMarkerCache", new Class[]{NavigationMarker.class, String.class});
            method[3] = clazz.getMethod("releaseCollectorCache", new Class[]{String.class});
            method[4] = clazz.getMethod("isEsrEditMode", new Class[]{String.class});
            // A null parameter-type array looks up the no-argument overload. The matching invoke
            // calls pass null arguments in the same way.
            method[5] = clazz.getMethod("getNewCollectorID", null);
            method[6] = clazz.getMethod("setCachedParameters", new Class[]{String.class, Map.class});
            method[7] = clazz.getMethod("getCachedParameters", new Class[]{String.class});
            method[8] = clazz.getMethod("setUpdatedMarkerCache", new Class[]{NavigationMarkerCache.class, String.class});
            method[9] = clazz.getMethod("getSeeds", new Class[]{String.class});
            method[10] = clazz.getMethod("setTestModeWithForcedCacheSerialization", null);
            method[11] = clazz.getMethod("cancelTestModeWithForcedCacheSerialization", null);
            // The looked-up methods are instance methods, so one engine object is created here and
            // used as the target of every invoke.
            invoker = clazz.newInstance();
        }
        catch(Exception e){
            // Any failure here is only printed, so the class still loads even if the lookup fails.
            e.printStackTrace();
        }
    }


	public DependencyHelper() {
	}

	/**
	 * Rejects a null request here. Without this check, the first getDTResult call would hand the
	 * engine a null request.
	 */
	public DependencyHelper(DTRequest dtRequest) {

        if (dtRequest == null){
            throw new IllegalArgumentException("dtRequest is not defined");
        }

		this.dtRequest = dtRequest;
	}

    public WTCollection getCollectedObjects() {
		return getDTResult().getCollectedObjects();
	}

    public boolean hasCycles() {
        // Passes the request's seeds so the result can check for cycles that start from them.
        // Without a request, the seeds are null.
        return getDTResult().hasCycles(getDTRequestSeeds());
	}

    public Collection[] getCyclicDependents() {
		return getDTResult().getCyclicDependents();
	}

	public boolean hasUnresolvedObjectsByAccessRights() {
		// When access-control warnings are off, returns false without calling getDTResult, so no
		// collection is triggered.
		if(!this.dtRequest.getAccessControlWarningsEnabled()) {
			return false;
		} else {
			return getDTResult().hasUnresolvedObjectsByAccessRights();
		}
	}

	public NavigationUnit[] getChildren(Iterated node) {
		return getDTResult().getChildren(node);
	}

	public NavigationUnit[] getParents(Iterated node) {
		return getDTResult().getParents(node);
	}

	public WTCollection getIteratedUsageLinks(Iterated node) {
		return getIteratedUsageLinks(node, null);
	}

	public WTCollection getIteratedUsageLinks(Iterated node, Iterated version) {
		return getDTResult().getIteratedUsageLinks(node, version);
	}

	public NavigationUnit[] getNavigationUnitsByType(Persistable key, int linkType) {
		return getDTResult().getNavigationUnitsByType(key, linkType);
	}

	public NavigationUnit[] getNavigationUnits(Persistable key) {
		return getDTResult().getNavigationUnits(key);
	}

	public NavigationUnit[] getCollectedNavigationUnits()
	    throws WTException
	{
		// Calls getDTResult before the validity check, because serverException is only set while
		// getDTResult runs. If the check came first, it would always pass on a fresh helper.
		NavigationUnit units[] = getDTResult().getCollectedNavigationUnits();
		if(!isCollectedResultValid())
			throw new WTException(getCollectorServerException());
		else
			return units;
	}

	public boolean hasPathToOccurrence() {
		return getDTResult().hasPathToOccurrence();
	}

	public boolean wasPathToOccurrenceAlwaysRequested() {
		return getDTResult().wasPathToOccurrenceAlwaysRequested();
	}

    public Collection getDTRequestSeeds() {
        // Returns null, not an empty collection, when this helper has no request.
        return dtRequest == null ? null : dtRequest.getSeeds().persistableCollection();
	}

	public NavigationUnit[] getCollectedNavigationUnitsByType(int linkType) {
		return getDTResult().getCollectedNavigationUnits(linkType);
	}

	public NavigationUnit getNavigationUnit(Persistable startNode, Persistable endNode) {
		return getDTResult().getNavigationUnit(startNode, endNode);
	}

	public NavigatedGraph[] getNavigatedGraphs(Persistable node) {
		return getDTResult().getNavigatedGraphs(node);
	}

	public NavigatedGraph[] getCollectedNavigatedGraphs() {
		return getDTResult().getCollectedNavigatedGraphs(null);
	}

	public NavigatedGraph getNavigatedGraph(Persistable startNode, Persistable endNode) {
		return getDTResult().getNavigatedGraph(startNode, endNode);
	}

	public String[] getErrorMessages() {
		return getDTResult().getErrorMessages();
	}

    public List getMessages(Persistable representant) {
        return getDTResult().getMessages(representant);
	}

    public String getCacheID() {
		return getDTResult().getCacheID();
	}

	public WTCollection getAssociated(Iterated node) {
		return getDTResult().getAssociated(node);
	}

    public WTCollection getRelatedWTDocuments(WTPart part) {
        return getDTResult().getPartRelatedWTDocuments(part);
	}

	public WTCollection getDrawings(EPMDocument node) {
		return getDTResult().getDrawings(node);
	}

	public WTCollection getCADMembers(EPMDocument assembly) {
		return getDTResult().getCADMembers(assembly);
	}

	public WTCollection getRequiredCADMembers(EPMDocument assembly) {
		return getDTResult().getRequiredCADMembers(assembly);
	}

	public WTCollection getOptionalCADMembers(EPMDocument assembly) {
		return getDTResult().getOptionalCADMembers(assembly);
	}

	public WTCollection getCADReferences(EPMDocument part) {
		return getDTResult().getCADReferences(part);
	}

	public WTCollection getRequiredCADReferences(EPMDocument part) {
		return getDTResult().getRequiredCADReferences(part);
	}

	public WTCollection getOptionalCADReferences(EPMDocument part) {
		return getDTResult().getOptionalCADReferences(part);
	}

	public WTCollection getGenerics(EPMDocument epmdoc) {
		return getDTResult().getGenerics(epmdoc);
	}

	public WTCollection getFamilyMembers(EPMDocument generic) {
		return getDTResult().getFamilyMembers(generic);
	}

	public WTCollection getPartMembers(WTPart parent) {
		return getDTResult().getPartMembers(parent);
	}

	public NavigationUnit getNavigationUnitByPathToOccurrence (PathToOccurrence path){
		return getDTResult().getNavigationUnitByPathToOccurrence(path);
	}

  public Set<PathToOccurrence> getPathToOccurrenceByOccurrenceIdentifier(long occurrenceID){
        return getDTResult().getPathToOccurrenceByComponentId(occurrenceID);
    }

    public Set<PathToOccurrence> getPathToOccurrenceByOccurrenceIdentifier(String occurrenceID){
        // Long.parseLong throws NumberFormatException for null or non-numeric text. For example,
        // "42" resolves to the same paths as the long overload with 42.
        return getPathToOccurrenceByOccurrenceIdentifier(Long.parseLong(occurrenceID));
    }

    public Set<PathToOccurrence> getPathToOccurrencesByNDIdentifier(String ndidentifier){
	    return getDTResult().getPathToOccurrenceByComponentId(ndidentifier);
    }

    public Set getMemberLinkByOccurrenceIdentifier(long occurrenceIdentifier){
		return getDTResult().getMemberLinkByOccurrenceIdentifier(occurrenceIdentifier);
	}

	public Set getMemberLinkByOccurrenceIdentifier(String occurrenceIdentifier){
		return getMemberLinkByOccurrenceIdentifier(Long.parseLong(occurrenceIdentifier));
	}

    public List<PathToOccurrence> getPathToOccurrencesByOccurrencyIdentifiers(long[] identifiers){
        return getDTResult().getPathToOccurrenceByComponentIds(identifiers);
	}

    public List<PathToOccurrence> getPathToOccurrencesByOccurrencyIdentifiers(String[] occurrenceIdentifiers){
        // The array is converted element by element with convert(String[]), so one bad entry fails
        // the whole call before the result is consulted.
        return getPathToOccurrencesByOccurrencyIdentifiers(convert(occurrenceIdentifiers));
	}

	public List getMemberLinksByOccurrencyIdentifiers(long[] identifiers){
		return getDTResult().getMemberLinksByComponentIds(identifiers);
	}

	public List getMemberLinksByOccurrencyIdentifiers(String[] occurrenceIdentifiers){

		return getMemberLinksByOccurrencyIdentifiers(convert(occurrenceIdentifiers));

	}

    public List<PathToOccurrence> getPathToOccurrencesByNDIdentifiers(String[] ndidentifiers){
        return getDTResult().getPathToOccurrenceByNDIds(ndidentifiers);
	}

	public List getMemberLinksByNDIdentifiers(String[] ndidentifiers){
		return getDTResult().getMemberLinksByNDIds(ndidentifiers);
	}


	public Set getMemberLinkByByNDIdentifier(String ndidentifier){
		return getDTResult().getMemberLinkByOccurrenceIdentifier(ndidentifier);
	}



	public boolean isPathRetrieved (long[] occurrenceIdentifiers){
		return getDTResult().isPathRetrieved(occurrenceIdentifiers);
	}

  public boolean isPathRetrieved(String[] occurrenceIdentifiers){
		return isPathRetrieved(convert(occurrenceIdentifiers));
	}

	public boolean isNDPathRetrieved(String[] ndids){
		return getDTResult().isPathRetrieved(ndids);
	}

	protected DTResult getDTResult() {
        if(dtResult == null) {
			// Builds an empty placeholder result first. If the invoke below throws, this object
			// stays in dtResult, so later accessors return empty data instead of failing, and the
			// collection is not retried.
			dtResult = new DTResult(dtRequest != null && dtRequest.getSeeds() != null ? dtRequest.getSeeds() : CollectionsHelper.EMPTY_COLLECTION, Collections.EMPTY_MAP, null, Collections.EMPTY_SET, null, Collections.EMPTY_MAP, false, null, false, false, null, false  );
            try{

                // Slot 0 is the engine's getDependencies. Its return value replaces the
                // placeholder only when the call succeeds.
                dtResult = (DTResult)(method[0].invoke(invoker, new Object[]{dtRequest}));
			}
            catch(InvocationTargetException ite)
            {
                // Unwraps the engine's own exception. A WTException is kept as is and any other
                // throwable is wrapped, so callers see the engine's cause and not the reflection
                // wrapper.
                Throwable throwable = ite.getTargetException();
                if(throwable == null)
                    serverException = new WTException(ite);
                else
                    serverException = throwable instanceof WTException ? (WTException)throwable : new WTException(throwable);
            }
			catch (IllegalAccessException e){
				// An IllegalAccessException normally has no cause, so this branch usually wraps
				// the exception itself.
				Throwable throwable = e.getCause();
				if(throwable == null)
					serverException = new WTException(e);
				else
					serverException = throwable instanceof WTException ? (WTException)throwable : new WTException(throwable);
			}
		}
		return dtResult;
	}

	protected void setDTResult(DTResult result) {
		// Before the result is swapped, the current result's cache id is copied into the request
		// if the request has none yet. For example, if the old result has cache "A" and the
		// request has no id, the request ends up with "A".
		if(this.dtRequest != null && this.dtResult != null && this.dtRequest.getCacheID() == null) {
			this.dtRequest.setCacheID(this.dtResult.getCacheID());
		}
        this.dtResult = result;
	}

	public boolean isCollectedResultValid() {
	    // True both before any collection has run and after a successful one. Call getDTResult or
	    // an accessor first for a real answer.
	    return serverException == null;
	}

	public WTException getCollectorServerException() {
		return serverException;
	}

	/**
	 * Releases the engine cache of the collected result when it has a cache id, and it triggers
	 * collection if none ran yet. Returns false if the engine could not release the cache.
	 */
	public boolean releaseCollectorCache() {
		String cacheID = getDTResult().getCacheID();
		// A result with no engine cache has nothing to release, and this counts as success.
		if(cacheID == null)
			return true;
		try {
			releaseCollectorCache(cacheID);
			return true;
		}
		catch (WTException e) {
			return false;
		}
	}

	public boolean isParent(Persistable node) {
		return getDTResult().isParent(node);
	}

    /**
     * This and the following engine wrappers wrap both reflection exceptions in WTException.
     * Unlike getDTResult, they do not unwrap the engine's own exception, so the original cause
     * sits one level deeper.
     */
    public NavigationMarkerCache getMarkerCache(String cacheID) throws WTException {
        try {
            return (NavigationMarkerCache)method[1].invoke(invoker,new Object[]{cacheID});
        }
        catch (IllegalAccessException e){
            throw new WTException(e);
        }
        catch (InvocationTargetException e){
                throw new WTException(e);
        }
    }

    public NavigationMarkerCache getUpdatedMarkerCache(NavigationMarker marker, String cacheID) throws WTException {

        try {
            return (NavigationMarkerCache)method[2].invoke(invoker,new Object[]{marker,cacheID});
        }
        catch (IllegalAccessException e){
            throw new WTException(e);
        }
        catch (InvocationTargetException e){
            throw new WTException(e);
        }


    }

    public void releaseCollectorCache(String cacheID) throws WTException {

        try {
             method[3].invoke(invoker,new Object[]{cacheID});
        }
        catch (IllegalAccessException e){
            throw new WTException(e);
        }
        catch (InvocationTargetException e){
            throw new WTException(e);
        }
    }

    public boolean isEsrEditMode(String navCriteriaId) throws WTException {
        boolean isEsrEditMode = false;
        try {
            // The engine's Boolean return is unboxed here. The local default of false is only
            // returned after a successful call.
            isEsrEditMode =((Boolean)method[4].invoke(invoker,new Object[]{navCriteriaId})).booleanValue();
        }
        catch (IllegalAccessException e){
            throw new WTException(e);
        }
        catch (InvocationTargetException e){
            throw new WTException(e);
        }
        return isEsrEditMode;
    }

    public String getNewCollectorID() throws WTException {
        String id = null;
        try {
            id = (String)method[5].invoke(invoker,null);
        }
        catch (IllegalAccessException e){
            throw new WTException(e);
        }
        catch (InvocationTargetException e){
            throw new WTException(e);
        }
        return id;

    }

    public Map getCachedParameters(String cacheID) throws WTException{
        Map sMap = null; ;
        try {
            // Slot 7 is getCachedParameters and slot 6 is setCachedParameters. The slot order
            // differs from the order of the two wrapper methods in this class.
            sMap = (Map)method[7].invoke(invoker,new Object[]{cacheID});
        }
        catch (IllegalAccessException e){
            throw new WTException(e);
        }
        catch (InvocationTargetException e){
            throw new WTException(e);
        }
        return sMap;

    }

    public void setCachedParameters(String cacheID,Map varMap) throws WTException{


        try {
            method[6].invoke(invoker, new Object[]{cacheID,varMap});
        }
        catch (IllegalAccessException e){
            throw new WTException(e);
        }
        catch (InvocationTargetException e){
            throw new WTException(e);
        }

    }

    public void setUpdatedMarkerCache(NavigationMarkerCache markerCache, String cacheID) throws  WTException{


        try {
             method[8].invoke(invoker,new Object[]{markerCache,cacheID});
        }
        catch (IllegalAccessException e){
            throw new WTException(e);
        }
        catch (InvocationTargetException e){
            throw new WTException(e);
        }
    }

    public Collection getSeeds(String cacheID) throws WTException{
        Collection sMap = null; ;
        try {
            sMap = (Collection)method[9].invoke(invoker,new Object[]{cacheID});
        }
        catch (IllegalAccessException e){
            throw new WTException(e);
        }
        catch (InvocationTargetException e){
            throw new WTException(e);
        }
        return sMap;

    }

    public void setTestModeWithForcedCacheSerialization() throws WTException {


        try {
             method[10].invoke(invoker,null);
        }
        catch (IllegalAccessException e){
            throw new WTException(e);
        }
        catch (InvocationTargetException e){
            throw new WTException(e);
        }

    }

    public void cancelTestModeWithForcedCacheSerialization() throws WTException {


        try {
             method[11].invoke(invoker,null);
        }
        catch (IllegalAccessException e){
            throw new WTException(e);
        }
        catch (InvocationTargetException e){
            throw new WTException(e);
        }

    }





    public static long[] convert(PathToOccurrence path){

        // Each element of the occurrence id sequence must be numeric text. For example, {"12","7"}
        // gives {12L,7L}, and any non-numeric element throws NumberFormatException.
        String [] occid = path.getOccIDSequence();
        long[] occidlong = new long[occid.length];
        for(int i = 0; i< occid.length ; i++){
            occidlong[i] = Long.parseLong(occid[i]);
        }

        return occidlong;

    }

    public static long[] convert(String[] ids){

        // The result keeps the input order and length, and an empty input gives an empty array. A
        // null array throws NullPointerException when its length is read.
        long[] idslong = new long[ids.length];
        for(int i = 0; i< ids.length ; i++){
            idslong[i] = Long.parseLong(ids[i]);
        }
        return idslong;
    }
}
