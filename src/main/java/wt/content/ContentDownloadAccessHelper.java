/*
 * Decides whether the current principal may download content items (ApplicationData) through a
 * requested ContentHolder, either for one item or in bulk for a map from item to requested holder.
 * Both paths first find each item's HolderToContent links and gather the holders the item may be
 * authorized through. They refuse at once, after logging the refusal, when an item has no link at
 * all, or when a linked holder other than the requested one is policy or ad-hoc controlled.
 * Surviving holder arrays go to a ContentDownloadAccessDelegate looked up for the first holder,
 * which must first be given the holder-to-working-copy map.
 */
package wt.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.access.AccessControlServerHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.access.AdHocControlled;
import wt.access.NotAuthorizedException;
import wt.access.PolicyAccessControlled;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.services.ac.DefaultServices;
import wt.session.SessionMgr;
import wt.util.WTException;

public class ContentDownloadAccessHelper {
	
	/**
	 * Resource bundle paired with contentResource.ACCESS_OUTSIDE_METHOD_SERVER for every
	 * NotAuthorizedException thrown here.
	 */
	private static final String RESOURCE = "wt.content.contentResource";
	private static final String CLASSNAME = ContentDownloadAccessHelper.class.getName();
		
	/**
	 * Single-item check; returns normally when allowed and otherwise ends in a
	 * NotAuthorizedException, either thrown here or by the delegate's checkAccess.
	 */
	public static void checkDownloadAccess(ContentHolder holder, ApplicationData appData, WTValuedMap map) throws WTException {
		ContentHolder holders[] = null;
		
		
		boolean accessAuthorized = false;
		
		// A direct link between the requested holder and the item makes the requested holder the
		// only one passed on, whatever other holders the item has.
		if (PersistenceHelper.manager.find(HolderToContent.class, holder, "theContentHolder", appData).hasMoreElements()) {
			holders = new ContentHolder[] {holder};
			accessAuthorized = true;
		} else {
			// Without a direct link, every holder linked to the item is fetched so the item can be
			// authorized through them instead.
			QueryResult qr = PersistenceHelper.manager.navigate(appData, "theContentHolder", HolderToContent.class);
			if( ! qr.hasMoreElements() ){
				// Throw exception because association link between data and holder - doesn't exist
				if( holder instanceof AccessControlled ){
					AccessControlServerHelper.manager.logNotAuthorized(
							(AccessControlled)holder, SessionMgr.getPrincipal(),
							AccessPermission.READ);
				}
				throw new NotAuthorizedException(null, RESOURCE, contentResource.ACCESS_OUTSIDE_METHOD_SERVER, (Object[]) null);				
			}else{
				// The loop either fills all qr.size() slots or throws, so the delegate never sees
				// a partly filled array.
				int index = 0;
				holders = new ContentHolder[qr.size()];				
				while(qr.hasMoreElements() && (index < holders.length)){					
					ContentHolder attachedHolder = (ContentHolder)qr.nextElement();					
					
					// Uncontrolled holders are accepted. The first policy- or ad-hoc-controlled
					// holder ends the whole check with a logged refusal, even if earlier holders
					// were accepted.
					if( ! (attachedHolder instanceof PolicyAccessControlled || attachedHolder instanceof AdHocControlled)){
						holders[index] = attachedHolder;
						accessAuthorized = true;
						index++;
						continue;
					}
					
					// Throw exception  - since attached holder is ad-hoc or policy controlled						
					if( holder instanceof AccessControlled ){
						AccessControlServerHelper.manager.logNotAuthorized(
							(AccessControlled)holder, SessionMgr.getPrincipal(),
							AccessPermission.READ);
					}
					throw new NotAuthorizedException(null, RESOURCE, contentResource.ACCESS_OUTSIDE_METHOD_SERVER, (Object[]) null);
				}		
			}
		}
		
		if( accessAuthorized){
			// The delegate is chosen from holders[0] with the "DEFAULT" selector. It receives the
			// caller's map, which may be null, before checkAccess makes the final decision.
			ContentDownloadAccessDelegate delegate= (ContentDownloadAccessDelegate)DefaultServices.getService(holders[0],ContentDownloadAccessDelegate.class, "DEFAULT");
			delegate.setCHtoWorkingCopyMap(map);
			delegate.checkAccess(appData, holders, holder);	
		}
		
	}	
	

	/**
	 * Throwing form of the bulk check; the per-item result map is discarded.
	 */
	public static void checkDownloadAccess( Map data2CHolderMap, WTValuedMap map) throws WTException {
		hasDownloadAccess(data2CHolderMap, map, true);
	}
	
	/**
	 * Non-throwing form; returns a map from each item reached to a Boolean access answer.
	 */
	public static WTKeyedMap hasDownloadAccess(Map data2CHolderMap, WTValuedMap map) throws WTException {
		return hasDownloadAccess(data2CHolderMap, map, false);
	}
	
	
	/**
	 * data2CHolderMap keys are ApplicationData and values the holder requested for each. A null
	 * map makes the method compute the working-copy map itself.
	 */
	private static WTKeyedMap hasDownloadAccess( Map data2CHolderMap, WTValuedMap map, boolean throwException) throws WTException {
		WTKeyedMap subjectToController 								= new WTKeyedHashMap();
		WTKeyedMap data2MultipleAuthorizedContentHolders 			= null;		
		// Each value is a two-element list, [ContentHolder[] holders, requested holder]. The final
		// loop reads it back by index, so this order must hold.
		HashMap dataToAuthorizedContentHolder 						= new HashMap();
		
		// Holders from every authorized item are collected here so that one working-copy lookup
		// covers the whole batch.
		WTSet contentHoldersForWorkingCopy 							= new WTHashSet();
		WTValuedMap dataToRelation 									= new WTValuedHashMap();
		
		boolean accessAuthorized = false;
		
		WTCollection dataCollection = new WTArrayList(data2CHolderMap.keySet());

		// Maps each item to a list of its HolderToContent links; the code below treats the list
		// entries as links, not holders.
		Map dataToHolder = PersistenceServerHelper.expand(dataCollection, "roleAObject", HolderToContent.class);		
		
		for (Iterator iterator = dataToHolder.keySet().iterator(); iterator.hasNext();) {
			Object applicationData = iterator.next();
			WTArrayList contentHolders = (WTArrayList)dataToHolder.get(applicationData);
			// Example: an item with one link keeps that link as its value, replacing the list. An
			// item with two links gets an inflated set of both in the multi-link map and is
			// dropped from dataToHolder in the separate pass below.
			if( contentHolders.size() == 1){
				dataToHolder.put(applicationData, contentHolders.get(0));
			}else{
				if(data2MultipleAuthorizedContentHolders == null){					
					data2MultipleAuthorizedContentHolders = new WTKeyedHashMap();
				}
				WTHashSet setOfContentHolders = new WTHashSet(contentHolders);
				CollectionsServerHelper.inflate(setOfContentHolders);
				data2MultipleAuthorizedContentHolders.put(applicationData, setOfContentHolders);				
			}
		}//for
		
		
		if(data2MultipleAuthorizedContentHolders != null){
			CollectionsServerHelper.inflate(data2MultipleAuthorizedContentHolders);
			for (Iterator iterator = data2MultipleAuthorizedContentHolders.keySet().iterator(); iterator.hasNext();) {
				dataToHolder.remove(iterator.next());
			}
		}		
		
		// Only single-link items remain; wrapping and inflating them lets getPersistable return
		// the full link for each item.
		if(! dataToHolder.isEmpty()){
			dataToRelation  = new WTValuedHashMap(dataToHolder);
			CollectionsServerHelper.inflate(dataToRelation);
		}
		
		//Now we have dataToContentHolder map, for multiple authorized content holders map - send it to DownloadAccessDelegate
		
		for (Iterator iterator = dataCollection.persistableIterator(); iterator.hasNext();) {
			
			ApplicationData applicationData = (ApplicationData) iterator.next();
			ContentHolder holder = (ContentHolder)data2CHolderMap.get(applicationData);
			 
			
			HolderToContent holderToContents[] = null;
			ContentHolder holders[] = null;
			
			if(dataToRelation.containsKey(applicationData)){
				holderToContents = new HolderToContent[]{(HolderToContent)dataToRelation.getPersistable(applicationData)};
				
			}
			
			// Multi-link items are looked up only when the item has no single-link entry.
			if(holderToContents == null && data2MultipleAuthorizedContentHolders != null){
				WTHashSet holderToSet = (WTHashSet)data2MultipleAuthorizedContentHolders.get(applicationData);
				if(holderToSet != null){
					holderToContents = (HolderToContent[])holderToSet.toArray(new HolderToContent[]{});
				}
			}
					
			// An item with no link cannot be authorized through any holder, so it is refused
			// before any delegate is consulted.
			if(holderToContents == null){
				//Throw exception here or set subjectToController for application data to indicate that there are no holderToContent objects - which means no access.
				if( holder instanceof AccessControlled ){
					AccessControlServerHelper.manager.logNotAuthorized(
					(AccessControlled)holder, SessionMgr.getPrincipal(),
					AccessPermission.READ);
				}
				if(throwException) {
					throw new NotAuthorizedException(null, RESOURCE, contentResource.ACCESS_OUTSIDE_METHOD_SERVER, (Object[]) null);
				} else {
					subjectToController.put(applicationData, false);
					continue;
				}
			}		
			
			// Sized to the link count; a holder taken from a non-matching, uncontrolled link is
			// stored at that link's index.
			holders = new ContentHolder[holderToContents.length];
			boolean denied = false;
			
			//Here we execute the logic from ContentDownloadAccess helper for single Holder authorized content
			for (int i = 0; i < holderToContents.length; i++) {
				HolderToContent holderToContent = holderToContents[i];
				// Example: links [L2 to G, L1 to H] with H requested. G is uncontrolled, so it is
				// stored in slot 0; then L1 matches and replaces the array with {H}.
				if( holderToContent.getRoleAObjectRef().references(holder)){
					holders = new ContentHolder[] {holder};
					accessAuthorized = true;
					break;
				} else {
					ContentHolder chold = holderToContent.getContentHolder();


					// A controlled holder reached before a matching link denies the item; links
					// after a match are never examined.
					if( chold instanceof PolicyAccessControlled 
							|| chold instanceof AdHocControlled){

						// Throw exception  - since attached holder is ad-hoc
						// or policy controlled
						if( holder instanceof AccessControlled ){
							AccessControlServerHelper.manager.logNotAuthorized(
									(AccessControlled)holder, SessionMgr.getPrincipal(),
									AccessPermission.READ);
						}
						if(throwException) {
							throw new NotAuthorizedException(null, RESOURCE, contentResource.ACCESS_OUTSIDE_METHOD_SERVER, (Object[]) null);
						} else {
							subjectToController.put(applicationData, false);
							denied = true;
							break;
						}
					}			

					{


						holders[i] = chold;
						accessAuthorized = true;
					}
				}
			}	
			
			// Denied items already hold false in the result, so they get no dependencies and no
			// delegate call.
			if (denied) {
				continue;
			}

			//For each application data store necessary dependencies
			if(accessAuthorized){
				ArrayList dependencies = new ArrayList();
				dependencies.add(holders);
				dependencies.add(holder);
				
				dataToAuthorizedContentHolder.put(applicationData, dependencies );		
				
				for (int i = 0; i < holders.length; i++) {
					contentHoldersForWorkingCopy.add(holders[i]);					
				}
				
			}				
			
		}//for each application data		
		
		
		WTValuedMap cIToWorkingCopyMap = null;
		
		
		// A caller-supplied map is reused as is; otherwise one lookup covers every holder
		// collected above.
		if(map == null){
			cIToWorkingCopyMap = ContentHelper.getContentHolderForAccessCheck(contentHoldersForWorkingCopy);
		} else {
			cIToWorkingCopyMap = map;
		}
		
		
		for (Iterator iterator = dataToAuthorizedContentHolder.keySet().iterator(); iterator.hasNext();) {
			ApplicationData appData = (ApplicationData) iterator.next();
				ArrayList cpl = (ArrayList)dataToAuthorizedContentHolder.get(appData);
				ContentHolder holders[] = (ContentHolder[])cpl.get(0);
				ContentHolder holder = (ContentHolder)cpl.get(1);
				
				// A delegate is fetched per item because it is chosen from that item's first
				// holder.
				ContentDownloadAccessDelegate delegate= (ContentDownloadAccessDelegate)DefaultServices.getService(holders[0],ContentDownloadAccessDelegate.class, "DEFAULT");
				delegate.setCHtoWorkingCopyMap(cIToWorkingCopyMap);
				if(throwException) {
					delegate.checkAccess(appData, holders, holder);
				} else {					
				boolean checkAccess;
				checkAccess = delegate.hasAccess(appData, holders, holder);
				// Non-throwing mode records the delegate's answer instead of letting checkAccess
				// throw.
				subjectToController.put(appData, checkAccess);
			}
		}
		// Refused items map to false; items that reached a delegate map to its answer.
		return subjectToController;
	}
}
