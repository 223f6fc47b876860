/*
 * Persists and removes the data attached to navigation criteria: owners, owner links, ordered
 * config specs and filters, plus deletion of the criteria owned by given keys. Each method that
 * takes a collection returns at once when it is empty, and otherwise walks its persistable form,
 * casting each element to NavigationCriteria. Saving is split in two steps. populateOwners only
 * sets owners in memory. saveRelatedData reads each criteria's create and modify stamps, then
 * calls saveConfigSpecs and saveFilters in that order. Filters are saved and deleted through
 * per-filter delegates from one factory held in a static field shared by all instances.
 */
package wt.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;
import wt.vc.config.PersistableConfigSpec;

/**
 * An non-static class to split up and delegate the persisting of the object graph of NavigationCriteria.
 * 
 * @see NavigationCriteria
 */
class NavCriteriaPersistenceHelper {

	private static final Logger log = LogR.getLogger(NavCriteriaPersistenceHelper.class.getName());
	
	/**
	 * Built once when the class loads. If the constructor throws, the stack trace is printed and
	 * class initialisation fails with ExceptionInInitializerError.
	 */
	private static NavigationFilterDelegateFactory filterDelegateFactory = null;

    static {
        try{
        	filterDelegateFactory = new NavigationFilterDelegateFactory();
        } catch (Throwable trouble) {
            trouble.printStackTrace(System.err);
            throw new ExceptionInInitializerError(trouble);
        }
    }

	

	/**
	 * Make sure that all NavigationCriteria have an owner.
	 *  
	 * @param navigationCriteriaList
	 * @throws WTException
	 */
	protected void populateOwners(final WTCollection navigationCriteriaList) throws WTException {
		// An empty collection returns before any logging or session lookup.
		if (navigationCriteriaList.isEmpty()) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Begin populating owners of: " + navigationCriteriaList);
		}
		try {
			for (final NavigationCriteria navigationCriteria : (Collection<NavigationCriteria>) navigationCriteriaList.persistableCollection()) {
		        // Null owners are filled with the session user,
		        // which is needed for a showNavCriteriaLink to be created.
				if (navigationCriteria.getOwner() == null) {
					// The session principal need not be a user; when it is some other principal,
					// the owner stays null.
					final WTPrincipal owner = SessionHelper.getPrincipal();
					if(owner instanceof WTUser){
					    navigationCriteria.setOwner((WTUser)owner);
					}
				}
			}
		} catch (WTPropertyVetoException e) {
			// A veto from setOwner is rethrown wrapped. Owners already set earlier in the loop
			// stay set.
			throw new WTException(e);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Completed populating owners of: " + navigationCriteriaList);
		}
	}

	/**
	 * Save related info.
	 *  
	 * @param navigationCriteriaList
	 * @throws WTException
	 */
	protected void saveRelatedData(final WTCollection navigationCriteriaList) throws WTException {
		if (navigationCriteriaList.isEmpty()) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Begin saving related data of: " + navigationCriteriaList);
		}
		
		try {
	        for (final NavigationCriteria navigationCriteria : (Collection<NavigationCriteria>) navigationCriteriaList.persistableCollection()) {
	        	
	        	if (log.isDebugEnabled()) {
					log.debug("Ensuring the ShowNavCriteriaLink exists for the owner of: " + navigationCriteria);
				}
	        	// link the nav criteria to its owner, so that the user can see it in the UI
	        	// should only be done when a new object is created, not every time is it saved/updated
	        	if(PersistenceHelper.getCreateStamp(navigationCriteria).equals(PersistenceHelper.getModifyStamp(navigationCriteria)) &&
	        			WTUser.class.isAssignableFrom(navigationCriteria.getOwnerReference().getReferencedClass())){
	        		// Only criteria whose create and modify stamps are equal, and whose owner is a
	        		// user, get here. The existence check stops a second link being saved for the
	        		// same user and criteria.
	        		if(! NavigationCriteriaServerHelper.isShowNavCriteriaLinkExists((WTUser)navigationCriteria.getOwner(), navigationCriteria)){
	        			ShowNavCriteriaLink showNavCriteriaLink = ShowNavCriteriaLink.newShowNavCriteriaLink((WTUser)navigationCriteria.getOwner(), navigationCriteria);
	        			PersistenceHelper.manager.save(showNavCriteriaLink);
	        		}
	        	}

	        	if (log.isDebugEnabled()) {
					log.debug("Saving the config specs of: " + navigationCriteria);
				}
	            // Config specs are saved before filters for each criteria. A veto thrown from
	            // saveFilters ends the loop at that criteria.
	            saveConfigSpecs(navigationCriteria);

	            if (log.isDebugEnabled()) {
					log.debug("Saving the filters of: " + navigationCriteria);
				}
	            saveFilters(navigationCriteria);
	        }
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Completed saving related data of: " + navigationCriteriaList);
		}
	}
    /**
     * Saves the new ConfigSpecs and their links; deletes the old ones no longer used.
     * 
     * @param navigationCriteria
     * @throws WTException 
     */
    protected void saveConfigSpecs(final NavigationCriteria navigationCriteria) throws WTException {
        // A null list is replaced on the criteria itself with an empty one, so every stored link
        // below counts as stale.
        List configSpecs = navigationCriteria.getConfigSpecs();
        if(configSpecs == null){
            configSpecs = new ArrayList(0); // empty to avoid null pointers
            navigationCriteria.setConfigSpecs(configSpecs);
        }
        
        final QueryResult queryResult = NavigationCriteriaServerHelper.getNavCriteriaConfigSpecLinks(navigationCriteria);
        List oldConfigSpecs = new ArrayList(queryResult.size());
        Map oldConfigSpecs2LinksMap = new HashMap(oldConfigSpecs.size());
        NavCriteriaConfigSpecLink navCriteriaConfigSpecLink = null;
        WTSet linksToDelete = new WTHashSet();
        WTSet idsToDelete = new WTHashSet();
        // A stored link is kept and mapped for reuse when the in-memory list still contains its
        // config spec (by equals). Otherwise the link and its role B id are queued for deletion.
        // Example: stored A,B and in-memory B,C deletes A's link and id, reuses B's link and
        // creates one for C.
        while(queryResult.hasMoreElements()){
            navCriteriaConfigSpecLink = (NavCriteriaConfigSpecLink) queryResult.nextElement();
            final PersistableConfigSpec oldConfigSpec = navCriteriaConfigSpecLink.getConfigSpec();
            if(configSpecs.contains(oldConfigSpec)){
                oldConfigSpecs.add(oldConfigSpec);
                oldConfigSpecs2LinksMap.put(oldConfigSpec, navCriteriaConfigSpecLink);
            } else {
            	linksToDelete.add(navCriteriaConfigSpecLink);
            	idsToDelete.add(navCriteriaConfigSpecLink.getRoleBObjectId());
            }
        }
        // Stale links are deleted first, then the config specs they pointed to, by the ids
        // collected above.
        PersistenceHelper.manager.delete(linksToDelete);
        PersistenceHelper.manager.delete(idsToDelete);
        
        final WTSet linksToSave = new WTHashSet(WTHashSet.getInitialCapacity(configSpecs.size()));
        // persisting the configSpecs
        final WTSet configSpecSet = new WTHashSet(WTHashSet.getInitialCapacity(configSpecs.size()));
        int count = 0;
        // Only PersistableConfigSpec entries are saved, and the order counter advances only for
        // them. With [A, non-persistable X, B], A gets order 0 and B gets 1. Reused links have
        // their order rewritten too.
        for (Iterator iter = configSpecs.iterator(); iter.hasNext();) {
            final ConfigSpec next = (ConfigSpec) iter.next();
            if (next instanceof PersistableConfigSpec) {
                configSpecSet.add(next);
                navCriteriaConfigSpecLink = null;
                if (oldConfigSpecs.contains(next)) {
                    navCriteriaConfigSpecLink = (NavCriteriaConfigSpecLink) oldConfigSpecs2LinksMap.get(next);
                } else {
                    navCriteriaConfigSpecLink = NavCriteriaConfigSpecLink.newNavCriteriaConfigSpecLink(navigationCriteria, (PersistableConfigSpec) next);
                }
                try {
                    navCriteriaConfigSpecLink.setConfigSpecOrder(count++);
                } catch (WTPropertyVetoException e) {
                    throw new WTException(e);
                }
                linksToSave.add(navCriteriaConfigSpecLink);
            }
        }
        // The config specs are saved before the links that reference them.
        PersistenceHelper.manager.save(configSpecSet);
        PersistenceHelper.manager.save(linksToSave);
    }
	
	/**
	 * Handle saving or deleting of the filters in the navigation filter filters.
	 * 
	 * @param navigationCriteria
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 */
	protected void saveFilters(final NavigationCriteria navigationCriteria) throws WTException, WTPropertyVetoException {
    	// The caller's filters are captured before populateNavigationFilters, and getFilters then
    	// yields the stored ones. Removing the caller's filters from those leaves only stored
    	// filters that are no longer wanted. The caller's collection is then put back on the
    	// criteria.
    	Collection filters = navigationCriteria.getFilters();
    	NavigationCriteriaHelper.service.populateNavigationFilters(navigationCriteria);
    	Collection persistentFilters = navigationCriteria.getFilters();
    	if (filters != null) {
    		persistentFilters.removeAll(filters);
    	}
    	navigationCriteria.setFilters(filters);

        if (filters != null && ! filters.isEmpty()){
    		// Each kept filter is pointed at this criteria and saved by its delegate. A filter
    		// with no delegate is only logged and is not saved.
    		for(NavigationFilter2 filter : ((Collection<NavigationFilter2>)filters)){
    			filter.setNavCriteria(navigationCriteria);
    			NavigationFilterDelegate2 delegate = this.filterDelegateFactory.getDelegate(filter);
    			if(delegate != null){
    				delegate.saveInDB(filter);
    			} else {
    				log.warn("Cannot save this filter because it has no delegate registered: " + filter);
    			}

    		}
    	} 
    	// Stored filters missing from the caller's set are deleted by their delegate, or directly
    	// when none is registered. A null caller set leaves every stored filter here, so all of
    	// them are deleted.
    	for(NavigationFilter2 filter: (Collection<NavigationFilter2>)persistentFilters){
			NavigationFilterDelegate2 delegate = this.filterDelegateFactory.getDelegate(filter);
			if(delegate != null){
				delegate.deleteFromDB(filter);
			} else {
				log.warn("Cannot delete this filter because it has no delegate registered: " + filter);
				filter = (NavigationFilter2)PersistenceHelper.manager.delete(filter);
			}
    	}

	}	


	/**
	 * Delete config specs.
	 * 
	 * @param navigationCriteriaList
	 * @throws WTException
	 */
	protected void deleteConfigSpecs(final WTCollection navigationCriteriaList) throws WTException {
		if (navigationCriteriaList.isEmpty()) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Begin deleting config specs of: " + navigationCriteriaList);
		}

		// The config specs of every criteria are loaded, gathered into one set and deleted in a
		// single call. A criteria whose list stays null adds nothing.
		final WTSet criteriaConfigSpecSet = new wt.fc.collections.WTHashSet();
		for (final NavigationCriteria navigationCriteria : (Collection<NavigationCriteria>) navigationCriteriaList.persistableCollection()) {
			// cascade deletes config specs.
			NavigationCriteriaHelper.service.populateConfigSpecs(navigationCriteria);
			if (navigationCriteria.getConfigSpecs() != null) {
				criteriaConfigSpecSet.addAll(navigationCriteria.getConfigSpecs());
			}
		}
		PersistenceHelper.manager.delete(criteriaConfigSpecSet);
		
		if (log.isDebugEnabled()) {
			log.debug("Completed deleting config specs of: " + navigationCriteriaList);
		}
	}

	/**
	 * @param navigationCriteriaList
	 * @throws WTException
	 */
	protected void deleteFilters(final WTCollection navigationCriteriaList) throws WTException {
		if (navigationCriteriaList.isEmpty()) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Begin deleteing filters of: " + navigationCriteriaList);
            
		}
        // Stored filters of all criteria are collected first. Each is then deleted through its
        // delegate, or directly when none is registered, as in saveFilters.
        Collection filterList = new ArrayList();
    	for (final NavigationCriteria navigationCriteria : (Collection<NavigationCriteria>) navigationCriteriaList.persistableCollection()) {
    		filterList.addAll(NavigationCriteriaHelper.service.populateNavigationFilters(navigationCriteria).getFilters());
		}
    	for(NavigationFilter2 filter : (Collection<NavigationFilter2>)filterList){
			NavigationFilterDelegate2 delegate = this.filterDelegateFactory.getDelegate(filter);
			if(delegate != null){
				delegate.deleteFromDB(filter);
			} else {
				log.warn("Cannot delete this filter because it has no delegate registered: " + filter);
				filter = (NavigationFilter2)PersistenceHelper.manager.delete(filter);
			}
    	}
		
		
		if (log.isDebugEnabled()) {
			log.debug("Completed deleteing filters of: " + navigationCriteriaList);
		}
	}

    /**
     * Delete the NavigationCriteria owned by the passed in keys.
     * @param keys
     * @throws WTException
     */
	protected void deleteOwnedNavigationCriterias(final WTCollection keys) throws WTException {
		if (keys.isEmpty()) {
			return;
		}

		if (log.isDebugEnabled()) {
			log.debug("Begin deleting navigation criterias of: " + keys);
		}
		// The map holds a collection of criteria for each key. Merging them into one set deletes a
		// criteria listed under several keys only once.
		final WTKeyedMap results = NavigationCriteriaHelper.service.getOwnedNavigationCriterias(keys);
    	WTSet navCriterias = new WTHashSet(results.size());
    	for(WTCollection nextCollection : (Collection<WTCollection>)results.values()){
            navCriterias.addAll(nextCollection);
    	}
		NavigationCriteriaHelper.service.deleteNavigationCriterias(navCriterias);
		
		if (log.isDebugEnabled()) {
			log.debug("Completed deleting navigation criterias of: " + keys);
		}
	}

}
