/*
 * Resolves remote object ids from one repository to local object references. Each String id
 * becomes a reference through ReferenceFactory, all of them go to the collaboration-info service
 * in a single batch call, and the answer is rekeyed by each remote identifier's string form.
 */
package wt.fedInfra.delegate;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTList;
import wt.fc.collections.WTValuedMap;
import wt.fedInfra.LogHelper;
import wt.fedInfra.collaboration.CollaborationInfoHelper;
import wt.util.WTException;

public class CollaborationInfoObjLocatorDelegate implements FedInfraObjLocatorDelegate
{

    private static final Logger logger = LogHelper.getLogger() ;
    
    public Map<Object, WTReference> locateObjects(Collection<? extends Object> remoteIds, String repoId) throws WTException {
    	
    	// Null or empty ids or repoId give null rather than an empty map.
    	if(remoteIds != null && !remoteIds.isEmpty() && repoId != null && !repoId.isEmpty()) {
    	
	    	Map<Object, WTReference> returnMap = new HashMap<Object, WTReference>();
	    	WTList wtList = new WTArrayList();
	    	ReferenceFactory referenceFactory = new ReferenceFactory();
	    	
	    	for(Object remoteObj : remoteIds) {
	    		
	    		// Non-String ids are logged and skipped, so the batch can be smaller than the
	    		// input.
	    		if(remoteObj instanceof String) {
	    			//this holds remote oid
	    			wtList.add(referenceFactory.getReference((String)remoteObj));
	    		}else {
	    			logger.error("Remote Id in string format is required for this delegate");
	    		}
	    	}
	    	
	    	WTValuedMap returnValuedmap = CollaborationInfoHelper.service.getLocalObjectReference(wtList, null, repoId);
	    	
	    	// A null service result gives an empty map, unlike the null returned for invalid
	    	// input.
	    	if(returnValuedmap == null) {
	    		return returnMap;
	    	}
	    	
	    	for(Object obj : returnValuedmap.entrySet()) {
	    		
	    		WTValuedMap.WTValuedEntry returnObj = (WTValuedMap.WTValuedEntry) obj;
	    		// Keys are the remote reference's ObjectIdentifier string, not the caller's
	    		// original input object.
	    		returnMap.put(((ObjectIdentifier)returnObj.getKeyAsReference().getKey()).getStringValue(), returnObj.getValueAsReference());
	    		
	    	}
	    	
	    	return returnMap;
    	}
    	
    	return null;    	
    }	
}
