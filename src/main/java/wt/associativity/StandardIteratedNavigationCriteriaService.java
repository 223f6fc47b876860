package wt.associativity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectSetVector;
import wt.fc.ObjectToObjectLink;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.part.WTPartConfigSpec;
import wt.part.WTPartStandardConfigSpec;
import wt.pds.StatementSpec;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.views.View;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewManageable;

/**
 * Filters iterated objects against the config specs of a navigation criteria. If the holder or its
 * criteria is null, most entry points return null. If the config spec list is null or the input is
 * empty, they return an empty collection instead.
 */
public class StandardIteratedNavigationCriteriaService extends StandardManager implements IteratedNavigationCriteriaService, Serializable {

	private static final String RESOURCE = "wt.associativity.associativityResource";
	private static final Logger log = LogR.getLogger(StandardIteratedNavigationCriteriaService.class.getName());
			
	/**
	 * Constructs a new StandardIteratedNavigationCriteriaService object.
	 * 
	 */
	public StandardIteratedNavigationCriteriaService() {
		super();
	}
	
	/**
	 * Only logs, and only after the superclass startup has finished.
	 */
	protected synchronized void performStartupProcess() throws ManagerException {
		super.performStartupProcess();
		if(log.isDebugEnabled()){
			log.debug("Starting IteratedNavigationCriteriaServices...");
		}
	}

	/**
	 * Callers must use this factory rather than the constructor, because initialize() has to run
	 * before the service is used.
	 */
	public static StandardIteratedNavigationCriteriaService newStandardIteratedNavigationCriteriaService() throws WTException {
	    StandardIteratedNavigationCriteriaService instance = new StandardIteratedNavigationCriteriaService();
	    instance.initialize();
	    return instance; 
	}
	
	public View[] getExpansionCriteriaViews(NCServerHolder ncServerHolder) throws WTException{
		return getExpansionCriteriaViews(ncServerHolder, false);
	}
	
	/**
	 * With uniqueViews false, the result has one entry per WTPartConfigSpec, in list order, and
	 * null where neither standard nor effectivity is active. Other spec types are skipped in both
	 * modes. A standard spec is checked before an effectivity spec.
	 */
	public View[] getExpansionCriteriaViews(NCServerHolder ncServerHolder, boolean uniqueViews) throws WTException{
		ArrayList viewsArray = new ArrayList();
		if (ncServerHolder ==null || ncServerHolder.getNavigationCriteria() == null) return null;
		ArrayList configSpecsFromNC = (ArrayList) ncServerHolder.getNavigationCriteria().getConfigSpecs();
		if (configSpecsFromNC == null) return null;
		Iterator nc = configSpecsFromNC.iterator();
		while (nc.hasNext()){
			Object configSpecObj = nc.next();
			if (configSpecObj instanceof WTPartConfigSpec){
				WTPartConfigSpec cs = (WTPartConfigSpec) configSpecObj;
				if (cs.isStandardActive()){
					View viewObj = (View) cs.getStandard().getView();
					if (uniqueViews){
						// Unique mode keeps the first occurrence of each view and never stores
						// null.
						if (viewObj!=null && !viewsArray.contains(viewObj))	viewsArray.add(viewObj);
					}else{
						viewsArray.add(viewObj);
					}
				}else if (cs.isEffectivityActive()){
					View viewObj = (View)cs.getEffectivity().getView();
					if (uniqueViews){
						if (viewObj!=null && !viewsArray.contains(viewObj))	viewsArray.add(viewObj);
					}else{
						viewsArray.add(viewObj);
					}
				}else{
					if (!uniqueViews){
						viewsArray.add(null);
					}
				}
			}
		}
    	View[] views = null;
    	// An empty list yields null, not a zero-length array.
    	if (viewsArray.size()>0){
			views = new View[viewsArray.size()];
			views = (View[]) viewsArray.toArray(views);
		}
		return views;
	}
	
	/**
	 * Selects a collection of iterations from a collection of iterated objects and eliminates iterations that do not match the where clause of any ConfigSpec. 
     * All iterations selected are one per version across all branches and revisions. 
	 * @param iterationsToProcess the iterations to be processed
	 * @param ncServerHolder the NCServerHolder object to get a list of ConfigSpecs
	 * @return WTCollection of iterations
	 * @throws WTException
	 */
	public WTCollection processByVersion(wt.vc.Iterated iterationsToProcess, NCServerHolder ncServerHolder) throws WTException {
		WTCollection processedIterations = new WTArrayList();
		if (ncServerHolder == null || ncServerHolder.getNavigationCriteria() == null) return null;
		ArrayList configSpecsFromNC = (ArrayList) ncServerHolder.getNavigationCriteria().getConfigSpecs();
    	if (configSpecsFromNC == null) return new WTArrayList(0);
		Iterator nc = configSpecsFromNC.iterator();
		while (nc.hasNext()){
			Object configSpecObj = nc.next(); 
			// Every element of the spec list must be a ConfigSpec, or this cast throws.
			processedIterations.addAll(processByVersion(iterationsToProcess,(ConfigSpec) configSpecObj));
			if (processedIterations.size()>0 ) break;
		}
		return processedIterations;
	}
	
	/**	Selects a collection of iterations from a collection of iterated objects and eliminates iterations that do not match a ConfigSpec.
     * All iterations selected are latest one per version across all branches and revisions. 
	 * @param iterationsToProcess the iterations to be processed 
	 * @param configSpecs the configSpecs that the iterations need to match
	 * @return WTCollection of iterations
	 * @throws WTException
	 */
	private WTCollection processByVersion(wt.vc.Iterated iterationsToProcess, ConfigSpec configSpecs) throws WTException {
		WTCollection processedIterations = new WTArrayList();
    	 if (configSpecs == null) return new WTArrayList(0);
		QueryResult queryResult;
		queryResult = VersionControlHelper.service.allVersionsOf(iterationsToProcess.getMaster());  	
		if (configSpecs instanceof WTPartConfigSpec) {
				// The criteria of the active sub-spec are appended to a query already restricted
				// to this version's iteration ids.
				ConfigSpec viewSpecs = ((WTPartConfigSpec)configSpecs).getActive();
	            Iterated iter;
				while (queryResult.hasMoreElements()) {
	                iter = ((Iterated) queryResult.nextElement());
		      		QuerySpec qsIn = getQuerySpec(VersionControlHelper.service.iterationsOf(iter));
		      		qsIn = viewSpecs.appendSearchCriteria(qsIn);
		      		QueryResult queryResults = null;
					queryResults  = PersistenceHelper.manager.find((StatementSpec)qsIn);
					if (queryResults !=null && queryResults.size()>0){
						processedIterations.addAll(queryResults);
					}
				}
		}else{	//Other config spec types use normal processing.
			while(queryResult.hasMoreElements()) {
				Iterated iter = (Iterated) queryResult.nextElement();
				QuerySpec qsIn = getQuerySpec(VersionControlHelper.service.iterationsOf(iter));
				// Non-part specs select through ConfigHelper rather than by appending criteria.
				processedIterations.addAll(ConfigHelper.service.queryIterations(qsIn, configSpecs));
			}
		}
		return processedIterations;
	}
	
	
	/**
	 * Selects a collection of iterations from a query result of iterated objects and eliminates any iterations whose masters are not in the list of iterations to process that match a ConfigSpec. 
     * All iterations selected are latest one per version branch. 
	 * @param iterationsToProcess the list of iterations to process
	 * @param ncServerHolder the NCServerHolder object to get a list of ConfigSpecs
	 * @return WTCollection of iterations
	 * @throws WTException
	 */
	public WTCollection processLatest(QueryResult iterationsToProcess, NCServerHolder ncServerHolder) throws WTException {
		WTArrayList iterations = new WTArrayList(iterationsToProcess);
		return processLatest(iterations, ncServerHolder);
	}

	/**
	 * Selects a collection of iterations from a list of iterations and eliminates any iterations whose masters are not in the list of iterations to process that match a ConfigSpec. 
     * All iterations selected are latest one per version branch. 
	 * @param iterationsToProcess the list of iterations to process
	 * @param ncServerHolder the NCServerHolder
	 * @return WTCollection of iterations
	 * @throws WTException
	 */
	public WTCollection processLatest(WTCollection iterationsToProcess, NCServerHolder ncServerHolder) throws WTException {
		QueryResult processedIterations = new QueryResult();
        if (iterationsToProcess == null || iterationsToProcess.size() == 0){
              return new WTArrayList(0);
        }else if (ncServerHolder ==null || ncServerHolder.getNavigationCriteria() == null){
               return null;
        }
        ArrayList configSpecsFromNC = (ArrayList) ncServerHolder.getNavigationCriteria().getConfigSpecs();
        if (configSpecsFromNC == null) return new WTArrayList(0);
		//Only iterated objects are processed.
		WTCollection iterationsToRemove = new WTHashSet();
		Iterator it = iterationsToProcess.persistableIterator();
        while (it.hasNext()){
        	Persistable obj = (Persistable) it.next();
        	if (obj instanceof Iterated){
               iterationsToRemove.add(obj);
        	}
        }
		// Rebuilt after each successful spec, so that the next spec only sees iterations whose
		// masters are still unresolved.
		QueryResult qRemoveIterations = new QueryResult(new ObjectVector(new java.util.Vector(iterationsToRemove.persistableCollection())));
		if (iterationsToRemove.size()==0) return new WTArrayList();
		Iterator nc = configSpecsFromNC.iterator();
		while (nc.hasNext()){
			ConfigSpec configSpecI = (ConfigSpec) nc.next();
			// process() advances the cursor, so it must be rewound before each spec reads it.
			qRemoveIterations.reset();
			QueryResult qrPartsMastersFiltered = configSpecI.process(qRemoveIterations);
			HashSet masters;
			if (qrPartsMastersFiltered!=null && qrPartsMastersFiltered.size()>0){
			    masters = new HashSet();
				while (qrPartsMastersFiltered.hasMoreElements()){
					// A set is used so each master is passed to filteredIterationsOf once, even
					// when several input iterations share it.
					masters.add(((Iterated)qrPartsMastersFiltered.nextElement()).getMaster());
	        	}
				QueryResult qr = new QueryResult(new ObjectVector(new java.util.Vector(masters)));
				// The returned iterations come from the masters, so they need not be among the
				// iterations passed in.
				QueryResult finalProcess = ConfigHelper.service.filteredIterationsOf(qr, configSpecI);		
				if (finalProcess != null && finalProcess.size() > 0) {
					//Drop the iterations whose masters were resolved and continue with the remaining config specs.
					processedIterations.append(finalProcess.getObjectVectorIfc());
	        		iterationsToRemove = this.determineRemainingIterationsToProcess(iterationsToRemove, finalProcess);
	                qRemoveIterations = new QueryResult(new ObjectVector(new java.util.Vector(iterationsToRemove.persistableCollection())));
    				if (iterationsToRemove.size() == 0 ) break;
				}
			}
		}
		return new WTArrayList(processedIterations);
	}
	
	
	
	/**
	 * Selects a collection of iterations from a list of iterations and eliminates any iterations not found in the list of iterations to process that match a ConfigSpec. 
     * All iterations selected are latest one per version branch. 
	 * @param iterationsToProcess the list of iterations to process
	 * @param ncServerHolder the NCServerHolder
	 * @return WTCollection of iterations
	 * @throws WTException
	 */
	public WTCollection processInternal(WTCollection iterationsToProcess, NCServerHolder ncServerHolder) throws WTException {
		QueryResult processedIterations = new QueryResult();
        if (iterationsToProcess == null || iterationsToProcess.size() == 0){
              return new WTArrayList(0);
        }else if (ncServerHolder ==null || ncServerHolder.getNavigationCriteria() == null){
               return null;
        }else{
             // Copied because determineRemainingIterationsToProcess removes from the collection it
             // is given. Without the copy, the caller's collection would shrink.
             iterationsToProcess = new WTArrayList(iterationsToProcess);
        }
        ArrayList configSpecsFromNC = (ArrayList)ncServerHolder.getNavigationCriteria().getConfigSpecs();
        if (configSpecsFromNC == null) return new WTArrayList(0);
		Iterator nc = configSpecsFromNC.iterator();
		while (nc.hasNext()) {
        	Object o = nc.next();
            WTCollection finalProcess = processInternal(iterationsToProcess, (ConfigSpec)o);
    		// Converted to a QueryResult because the master lookup below reads it through a
    		// resettable cursor.
    		QueryResult finalProcessQueryResult = new QueryResult(new ObjectVector(new java.util.Vector(finalProcess.persistableCollection())));
    		if (finalProcessQueryResult.size()>0){
    			 iterationsToProcess = this.determineRemainingIterationsToProcess(iterationsToProcess, finalProcessQueryResult);
    		     processedIterations.append(finalProcessQueryResult.getObjectVectorIfc());
                 if (iterationsToProcess.size() == 0 ) break;
             }
        }
        return new WTArrayList(processedIterations);
	}
	
	/**
	 * Selects a collection of iterations from a query result of iterated objects and eliminates iterations that do not match a ConfigSpec. 
     * All iterations selected are latest one per version branch. 
	 * @param iterationsToProcess the iterations to be processed 
	 * @param ncServerHolder the NCServerHolder object to get a list of ConfigSpecs
	 * @return WTCollection of iterations
	 * @throws WTException
	 */
	public WTCollection processInternal(QueryResult iterationsToProcess, NCServerHolder ncServerHolder) throws WTException {
		return processInternal(new WTArrayList(iterationsToProcess), ncServerHolder);
	}
	/**
	 * Selects a collection of iterations from a collection of iterated objects and eliminates iterations that do not match a ConfigSpec. 
     * All iterations selected are latest one per version branch. 
	 * @param iterationsToProcess the iterations to be processed 
	 * @param configSpecs the configSpecs to be matched against
	 * @return WTCollection of iterations
	 * @throws WTException
	 */
	private WTCollection processInternal(WTCollection iterationsToProcess, ConfigSpec configSpecs) throws WTException {
		QueryResult processedIterations = new QueryResult();
        if (iterationsToProcess == null || iterationsToProcess.size() == 0){
              return new WTArrayList(0);
        }else if (configSpecs == null) {
        	return new WTArrayList(0);
        }
		// The query targets the class of the first element, so all iterations are assumed to share
		// that class.
		QuerySpec qsIn = getQuerySpec(iterationsToProcess);
		qsIn = configSpecs.appendSearchCriteria((QuerySpec)qsIn); 
		QueryResult iterationsToReturn = null;
		iterationsToReturn  = PersistenceHelper.manager.find((StatementSpec)qsIn);
		// Rewound so process() reads from the first row.
		iterationsToReturn.reset();
		QueryResult temp = null;
		// For an active baseline spec, process() is not called.
		if (configSpecs instanceof WTPartConfigSpec && ((WTPartConfigSpec)configSpecs).isBaselineActive()){
			//baseline config specs keep every iteration found by the query
			temp = iterationsToReturn;
		}else{
			temp = configSpecs.process(iterationsToReturn);
		}
		if (temp != null && temp.size() > 0){
			//object sets are resolved to their iterations
			if (temp.getObjectVectorIfc() instanceof ObjectSetVector){
			    temp = ConfigHelper.iterationsOf(temp, 0);
			}
			processedIterations = temp; 		
		}
        return new WTArrayList(processedIterations);
	}

	/**
	 * An empty or null input returns before the holder is checked, so a null holder does not yield
	 * null here.
	 */
	public WTCollection processExternal(WTCollection iterationsToProcess, NCServerHolder ncServerHolder) throws WTException {
		if (iterationsToProcess == null || iterationsToProcess.size() == 0){
			return new WTArrayList(0);
		}
		return processExternal(  new QueryResult(new ObjectVector(new java.util.Vector(iterationsToProcess.persistableCollection()))), ncServerHolder);
	}

	/**
	 * Iterations are reduced to their masters, and masters are taken as they are. All specs are
	 * resolved together, and only resolved iterations that were themselves in the input are kept.
	 * A master given as input therefore never appears in the result. If the criteria hold no
	 * config specs, the result is empty.
	 */
	public WTCollection processExternal(QueryResult iterationsToProcess, NCServerHolder ncServerHolder) throws WTException {
		QueryResult processedIterations = new QueryResult();
        if (iterationsToProcess == null || iterationsToProcess.size() == 0){
              return new WTArrayList(0);
        }else if (ncServerHolder ==null || ncServerHolder.getNavigationCriteria() == null){
               return null;
        }
		HashSet masters = new HashSet();
        while (iterationsToProcess.hasMoreElements()){
        	Persistable obj = (Persistable) iterationsToProcess.nextElement();
        	if (obj instanceof Iterated){
        		masters.add(((Iterated)obj).getMaster());
        	} else if (obj instanceof Mastered){
        		masters.add((Mastered)obj);
        	}
        }
        
        java.util.Vector masterVector = new java.util.Vector(masters);
		QueryResult qr = new QueryResult(new ObjectVector(masterVector));
		WTCollection iterationsPassedIn = new WTArrayList(iterationsToProcess);
		WTCollection iterationsFiltered = new WTArrayList();
				
			if (NCServerHolder.doesNavigationCriteriaContainConfigSpecs(ncServerHolder)){
				QueryResult filteredMasters = ConfigHelper.service.filteredIterationsOf(qr, ncServerHolder.getNavigationCriteria().getConfigSpecs());
                java.util.HashSet iterationsPassedInSet = new HashSet(iterationsPassedIn.persistableCollection());
    			while (filteredMasters.hasMoreElements()){
    				Iterated iter = (Iterated)filteredMasters.nextElement();
    				if (iterationsPassedInSet.contains(iter)){
    					iterationsFiltered.add(iter);
    				}
    			}
			}
        
        return iterationsFiltered;
	}
	
	/**
	 * This method returns the latest iterations along the latest branches and revisions of branched and revisioned objects.
	 * @param originals The original objects to process
	 * @return WTCollection of iterations
	 * @throws WTException
	 */
	public WTCollection processBranchLatest(WTCollection originals) throws WTException {
		WTCollection returnVect = new WTHashSet();
        if (originals == null || originals.size() == 0){
              return new WTArrayList(0);
        }
		
		WTCollection ebos = processBranchInternal(originals);
		
		Object[] ebosArray = ebos.persistableCollection().toArray();
		try{
			for (int i =0; i<ebosArray.length; i++){
				ViewManageable branchA = (ViewManageable)ebosArray[i];
				WTPartStandardConfigSpec cs = WTPartStandardConfigSpec.newWTPartStandardConfigSpec();
				// A missing view leaves the spec without a view rather than failing.
				cs.setView(branchA.getView()!=null?(View)branchA.getView().getObject():null);
				cs.setVariation1(branchA.getVariation1());
				cs.setVariation2(branchA.getVariation2());
				QueryResult tempResult = ConfigHelper.service.filteredIterationsOf(branchA.getMaster(), cs);
				if (tempResult!=null && tempResult.size()>0){
				    returnVect.addAll(tempResult);
				}
			}
		} catch (Exception e){
			if (e instanceof WTException) throw (WTException) e;
			throw new WTException(e);
		}
		return returnVect; 
	}
	


	/**
	 * This method returns the internal iterations along the branches and revisions of branched and revisioned objects.
	 * @param originals The original objects to process
	 * @return WTCollection of iterations
	 * @throws WTException
	 */
	public WTCollection processBranchInternal(WTCollection originals) throws WTException {
		WTCollection returnCollection = new WTHashSet();
        if (originals == null || originals.size() == 0){
              return new WTArrayList(0);
        }
		
		Object[] ebosArray = originals.persistableCollection().toArray();
		HashSet ebosFinished = new HashSet();
		WTHashSet ebosWithSameView;
		WTPartStandardConfigSpec cs;
		try{
			for (int i =0; i<ebosArray.length; i++){
				//create Hashset of all BranchA with same ViewQualifier
				ebosWithSameView = new WTHashSet();
				if (ebosArray[i] !=null && ebosArray[i] instanceof ViewManageable){
					ViewManageable branchA = (ViewManageable)ebosArray[i];
					// Members already placed in an earlier group are skipped, so no group is
					// filtered twice.
					if (!ebosFinished.contains(branchA)){
						ebosWithSameView.add(branchA);
						// Only later entries are scanned. Any earlier entry with the same view and
						// variations would already have taken this one into its group.
						for (int j =i+1; j<ebosArray.length; j++){
							if (ebosArray[j] != null && ebosArray[j] instanceof ViewManageable){
								ViewManageable branchAToMaybeAdd = (ViewManageable)ebosArray[j];
								if (!ViewHelper.areViewVariationsDifferent(branchA, branchAToMaybeAdd)){
									ebosWithSameView.add(branchAToMaybeAdd);
								}
							}
						}
						
						//create a ConfigSpec
						cs = WTPartStandardConfigSpec.newWTPartStandardConfigSpec();
						cs.setView(branchA.getView()!=null?(View)branchA.getView().getObject():null);
						cs.setVariation1(branchA.getVariation1());
						cs.setVariation2(branchA.getVariation2());
						
						returnCollection.addAll(processInternal(ebosWithSameView, cs).persistableCollection());
						ebosFinished.addAll(ebosWithSameView.persistableCollection());
					}
				}
			}
		} catch (Exception e){
			if (e instanceof WTException) throw (WTException) e;
			throw new WTException(e);
		}
		return returnCollection; 
	}
	
	
	/**
	 * This method returns a HashMap of navigated iterated links.
	 * @param originalObject The original object of the link to navigate.
	 * @param roleName The role attribute of the link.
	 * @param linkClass The class of the link that we want to navigate.
	 * @param invertNavigationDirection True if we want to change the direction of the link navigation.
	 * @return HashMap of iterated links 
	 * @throws WTException
	 */
	public HashMap<Object, Object> navigateIteratedLinks(Persistable originalObject, String roleName, Class<?> linkClass, boolean invertNavigationDirection) throws WTException{
		HashMap<Object, Object> hashMap = new HashMap<Object, Object>();
		try {
			// Passing false makes navigate return the link objects themselves, which this loop
			// needs in order to read their roles.
			QueryResult qr = PersistenceHelper.manager.navigate(originalObject, roleName, linkClass, false);
			if (qr == null || qr.size()==0) return hashMap;
			Object obj;
			while (qr.hasMoreElements()){
				obj = qr.nextElement();
				if (obj instanceof ObjectToObjectLink){
					//Create hash of link to iteration
					hashMap.put((invertNavigationDirection?((ObjectToObjectLink)obj).getRoleBObject():((ObjectToObjectLink)obj).getRoleAObject()), obj);
				}
			}
		} catch (Exception e){
			if (e instanceof WTException) throw (WTException) e;
			throw new WTException(e);
		}
		return hashMap;		
	}
	
	
	/**
	 * Navigate the ObjectToObjectLinks in the "roleName" role of where "originalObject" is in the "linkClassRoleBack" role.
	 * Filter the "roleName" side Iterated classes against "ncServerHolder.getNavigationCriteria().getConfigSpecs()"
	 * @param ncServerHolder
	 * @param originalObject
	 * @param roleName
	 * @param linkClassRoleBack
	 * @param returnLinks if true, the navigated objects are returned, otherwise their links
	 * @return QueryResult of iterated links
	 * @throws WTException
	 */
	public QueryResult navigateInternalIteratedLinks(NCServerHolder ncServerHolder, Persistable originalObject, String roleName, Class<?> linkClassRoleBack, boolean returnLinks, boolean invertNavigationDirection) throws WTException{
		QueryResult qReturn = new QueryResult(); 	//Can be a mix of ObjectToObjectLink and Iterated
		try{
			HashMap<Object, Object> linkHashMap = navigateIteratedLinks(originalObject, roleName, linkClassRoleBack, invertNavigationDirection);
			Set linkSet = linkHashMap.keySet();
			WTCollection wtHashSet = new WTHashSet(linkSet.size());
			wtHashSet.addAll(linkSet);
			WTCollection iterationsFiltered = processInternal(wtHashSet, ncServerHolder);
			HashSet iterationsFilteredHashSet = new HashSet(iterationsFiltered.persistableCollection());
			ObjectVector objectVector = new ObjectVector();
			if (NCServerHolder.doesNavigationCriteriaContainConfigSpecs(ncServerHolder)){
                java.util.Iterator it2 = linkSet.iterator();
				while (it2.hasNext()){
					Object linkOrLinkObject = it2.next();
	            	if (iterationsFilteredHashSet.contains(linkOrLinkObject)){
	            		Object objectFromLinkHashMap = linkHashMap.get(linkOrLinkObject);
	            		if (returnLinks){
		    				objectVector.addElement(linkOrLinkObject);
		    			}else{	//use link side
		    				objectVector.addElement(objectFromLinkHashMap);
		    			}
					}
				}
			}
			if (!objectVector.isEmpty()) qReturn.append(objectVector);
		}catch(Exception e){
			e.printStackTrace();
		}
		return qReturn;
	}
	
	/** 
	 * Navigate the ObjectToObjectLinks in the "roleName" role of where "originalObject" is in the "linkClassRoleBack" role.
	 * Filter the Iterated classes in the "roleName" side against "ncServerHolder.getNavigationCriteria().getConfigSpecs()"
	 * @param ncServerHolder
	 * @param originalObject
	 * @param roleName
	 * @param linkClassRoleBack
	 * @param returnLinks if true, the navigated objects are returned, otherwise their links
	 * @param invertNavigationDirection True if we want to change the direction of the link navigation.
	 * @return QueryResult of iterated links 
	 * @throws WTException
	 */
	public QueryResult navigateExternalIteratedLinks(NCServerHolder ncServerHolder, Persistable originalObject, String roleName, Class<?> linkClassRoleBack, boolean returnLinks, boolean invertNavigationDirection) throws WTException{
		QueryResult qrNotFiltered = new QueryResult(); 	//Can be a mix of ObjectToObjectLink and Iterated
		try{		
			if (ncServerHolder ==null || ncServerHolder.getNavigationCriteria() == null) return qrNotFiltered;
			HashMap<Object, Object> linkHashMap = navigateIteratedLinks(originalObject, roleName, linkClassRoleBack, invertNavigationDirection);
			Set linkSet = linkHashMap.keySet();
			WTCollection wtHashSet = new WTHashSet(linkSet.size());
			wtHashSet.addAll(linkSet);
			HashSet masters = new HashSet();
			java.util.Iterator linkIterator = wtHashSet.iterator();
			Persistable obj;
			while (linkIterator.hasNext()){
               obj = (Persistable)linkIterator.next();
			
               
				if(obj instanceof Iterated){					
					masters.add(((Iterated)obj).getMaster());					
				}else if(obj instanceof Mastered){					
					masters.add((Mastered)obj);				
				}			
			}			
			java.util.Vector masterVector = new java.util.Vector(masters);		
			QueryResult qrMasters = new QueryResult(new ObjectVector(masterVector));
			ObjectVector objectVector = new ObjectVector();
			if (NCServerHolder.doesNavigationCriteriaContainConfigSpecs(ncServerHolder)){   
			QueryResult qrIterationFilter = ConfigHelper.service.filteredIterationsOf(qrMasters, ncServerHolder.getNavigationCriteria().getConfigSpecs());
			ObjectVector objectVector2 = (ObjectVector) qrIterationFilter.getObjectVectorIfc();
			
			java.util.Iterator it2 = linkSet.iterator();
		        while (it2.hasNext()){
				  	Object linkOrLinkObject = it2.next();
				  	// Membership is checked against the resolved iterations, not their masters.
				  	if (objectVector2.contains(linkOrLinkObject)){
					     if (returnLinks){
					     	objectVector.addElement(linkOrLinkObject);
					     }else{	//use link side
					     	objectVector.addElement(linkHashMap.get(linkOrLinkObject));
					     }
					 }
				}				
			}
			qrNotFiltered.append(objectVector);
		}catch(Exception e){
			e.printStackTrace();
		}
		return qrNotFiltered;
	}
	
	/**
	 * Navigate the ObjectToObjectLinks in the "roleName" role of where "originalObject" is in the "linkClassRoleBack" role.
	 * Filter the "roleName" side Iterated classes against specific branch strategy from the ViewQualifier class procedures.
	 * @param originalObject
	 * @param roleName
	 * @param linkClassRoleBack
	 * @param keysOnly if true, the navigated objects are returned, otherwise their links
	 * @param invertNavigationDirection True if we want to change the direction of the link navigation.
	 * @return QueryResult of iterated links
	 * @throws WTException
	 */
	public QueryResult navigateBranchInternalIteratedLinks(Persistable originalObject, String roleName, Class<?> linkClassRoleBack, boolean keysOnly, boolean invertNavigationDirection) throws WTException{
		QueryResult qReturn = new QueryResult(); 	//Can be a mix of ObjectToObjectLink and Iterated
		try{
			HashMap<Object, Object> linkHashMap = navigateIteratedLinks(originalObject, roleName, linkClassRoleBack, invertNavigationDirection);
			Set linkSet = linkHashMap.keySet();
			WTCollection wtHashSet = new WTHashSet(linkSet.size());
			wtHashSet.addAll(linkSet);
			WTCollection iterationsFiltered = processBranchInternal(wtHashSet);
			HashSet iterationsFilteredHashSet = new HashSet(iterationsFiltered.persistableCollection());
			ObjectVector objectVector = new ObjectVector();
            java.util.Iterator it2 = linkSet.iterator();
			while (it2.hasNext()){
				Object linkOrLinkObject = it2.next();
            	if (iterationsFilteredHashSet.contains(linkOrLinkObject)){
            		Object objectFromLinkHashMap = linkHashMap.get(linkOrLinkObject);
            		if (keysOnly){
		    				objectVector.addElement(linkOrLinkObject);
		    		}else{	//use link side
		    				objectVector.addElement(objectFromLinkHashMap);
		    		}
				}
			}
			qReturn.append(objectVector);
		}catch(Exception e){
			e.printStackTrace();
		}
		return qReturn;
	}
	
	
	
	/**
	 * Navigate the ObjectToObjectLinks in the "roleName" role of where "originalObject" is in the "linkClassRoleBack" role.
	 * Filter the "roleName" side Iterated classes against specific branch strategy from the ViewQualifier class procedures.
	 * @param originalObject
	 * @param roleName
	 * @param linkClassRoleBack
	 * @param invertNavigationDirection True if we want to change the direction of the link navigation.
	 * @return QueryResult of iterated links
	 * @throws WTException
	 */
	public QueryResult navigateBranchLatestIteratedLinks(Persistable originalObject, String roleName, Class<?> linkClassRoleBack, boolean invertNavigationDirection) throws WTException{
		QueryResult qReturn = new QueryResult(); 	//Can be a mix of ObjectToObjectLink and Iterated
		try{
			HashMap<Object, Object> linkHashMap = navigateIteratedLinks(originalObject, roleName, linkClassRoleBack, invertNavigationDirection);
			Set linkSet = linkHashMap.keySet();
			WTCollection wtHashSet = new WTHashSet(linkSet.size());
			wtHashSet.addAll(linkSet);
			WTCollection iterationsFiltered = processBranchLatest(wtHashSet);
			HashSet iterationsFilteredHashSet = new HashSet(iterationsFiltered.persistableCollection());
			ObjectVector objectVector = new ObjectVector();
			java.util.Iterator it = iterationsFilteredHashSet.iterator();
			while (it.hasNext()){
				Object finalLinkObject = it.next();
				if (linkHashMap.containsKey(finalLinkObject)){
					objectVector.addElement(linkHashMap.get(finalLinkObject));
				}else{	//It is not a navigated object, just the object that should be returned
					objectVector.addElement(finalLinkObject);
				}
			}
			qReturn.append(objectVector);
		}catch(Exception e){
			e.printStackTrace();
		}
		return qReturn;
	}
	
	
	//-------------------------------------------------------------------------
	//  Private Utility Methods
	//-------------------------------------------------------------------------
	
	private WTCollection determineRemainingIterationsToProcess(WTCollection iterationsToProcess, QueryResult iterationsFound) throws WTException, QueryException{
		if (iterationsFound == null) return iterationsToProcess;
		// Rewound in case the caller already read the cursor.
		iterationsFound.reset();
		//Collect the masters of the iterations found
		WTHashSet masters = new WTHashSet();
		while (iterationsFound.hasMoreElements()){
			masters.add(((Iterated)iterationsFound.nextElement()).getMaster());
		}
		WTHashSet iterationsToRemove = new WTHashSet();
		Iterator iter = iterationsToProcess.persistableIterator();
		while (iter.hasNext()){
			Iterated iter2 = (Iterated)iter.next();
			if (masters.contains(iter2.getMaster())) iterationsToRemove.add(iter2);
		}
		iterationsToProcess.removeAll(iterationsToRemove);
		return iterationsToProcess;
	}
	
	/**
	 * Builds a query over the object ids of the iterations, using the class of the first element.
	 * The cursor is rewound before reading and again afterwards, so the caller can still iterate
	 * it.
	 */
	private QuerySpec getQuerySpec(QueryResult iterations)throws WTException, QueryException{
        QuerySpec query = null;
        //Create query using object ids
        Persistable iterated = null;
        iterations.reset();
        long[] ids = new long[iterations.size()];
        int count = 0;
        Class refClass = null;
        while (iterations.hasMoreElements()) {
        	iterated = (Persistable) iterations.nextElement();
        	if (refClass == null){
        		refClass = iterated.getClass();	
        	}
        	ids[count] = PersistenceHelper.getObjectIdentifier(iterated).getId();
        	count++;
        }
        iterations.reset();

        query = new QuerySpec(refClass);
        // Passing the id array gives one condition that matches any of the ids.
        query.appendWhere(new SearchCondition(refClass, "thePersistInfo.theObjectIdentifier.id", ids), 0, 1);       
        return query;
	}
	
	/**
	 * Same query as the QueryResult form, but no cursor needs rewinding.
	 */
	private QuerySpec getQuerySpec(WTCollection iterations)throws WTException, QueryException{
	    QuerySpec query = null;
        //Create query using object ids
        Persistable iterated = null;
        Iterator iter = iterations.persistableIterator();
        long[] ids = new long[iterations.size()];
        int count = 0;
        Class refClass = null;
        while (iter.hasNext()) {
        	iterated = (Persistable)iter.next();
        	if (refClass == null){
        		refClass = iterated.getClass();	
        	}
        	ids[count] = PersistenceHelper.getObjectIdentifier(iterated).getId();
        	count++;
        }
        query = new QuerySpec(refClass);
        query.appendWhere(new SearchCondition(refClass, "thePersistInfo.theObjectIdentifier.id", ids), 0, 1);        
        return query;
	}	
}
