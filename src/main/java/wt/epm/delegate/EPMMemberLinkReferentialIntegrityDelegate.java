package wt.epm.delegate;

import java.util.HashSet;
import java.util.Iterator;

import wt.epm.structure.EPMMemberLink;
import wt.epm.util.EPMResource;
import wt.fc.Persistable;
import wt.fc.ReferentialIntegrityExceptionHandler;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

/**
*  This implementation of delegate ReferentialIntegrityExceptionHandler builds a detailed error message
*  for each end item that is being deleted, listing the CAD documents that use it.
**/

public class EPMMemberLinkReferentialIntegrityDelegate implements ReferentialIntegrityExceptionHandler {

    /**
     * This method is called to build error message
     *
     * @return int number of messages
     * @param map WTValuedMap whose keys are the EPMMemberLinks in conflict.
     * @param messages Object[] list of messages. Append into this array.
     * @param startIndex index that determines where to begin appending messages.
     **/
    @Override
    public int buildMessage(WTValuedMap map, Object[] messages, int startIndex)
	throws WTException {
        int count = 0;
	/*
	 This map holds the RoleA objects of the EPMMemberLinks grouped by their RoleB.
	 There will be one entry for each RoleB (end item) that is being deleted but is in
	 use as a usage in some EPMMemberLinks.
	*/
        WTKeyedMap roleA_byB = new WTKeyedHashMap();	// Map roleB-to-WTSet(roleA)
	
	/*
	 The keys of the given map are the EPMMemberLinks; group their RoleA objects
	 by RoleB.
	*/
        for (Iterator itr = map.wtKeySet().persistableIterator();
            itr.hasNext();) {
	    EPMMemberLink link = (EPMMemberLink) itr.next();
	    Persistable roleA = link.getRoleAObject();
            Persistable roleB = link.getRoleBObject();
            // Links that share a RoleB go into one set, so a deleted end item gets one message
            // that lists all of its users. A WTSet keeps a RoleA that occurs in several links from
            // being listed twice.
            WTSet roleASet   = (WTSet) roleA_byB.get(roleB);
	    if (roleASet == null)
	    {
                roleASet   = new WTHashSet();
                roleA_byB.put(roleB, roleASet);
	    }
	    roleASet.add(roleA);
	}

	/*
	 Produce one error message for each RoleB object that is being deleted.
	 For each RoleB object there is an entry in the map roleA_byB put there by the above logic.
	*/
	for (Iterator roleB_iterator = roleA_byB.wtKeySet().persistableIterator(); roleB_iterator.hasNext();)
	{
	    Object roleB = roleB_iterator.next();
	    WTSet roleASet = (WTSet) roleA_byB.get(roleB);
	    Object[] parms = new Object[2];
	    parms[0] = IdentityFactory.getDisplayIdentifier(roleB);
	    parms[1] = getUsers(roleASet);
	    // One message is written per distinct RoleB, starting at startIndex. The caller's array
	    // must have room for startIndex plus the number of distinct RoleB objects, or this throws
	    // ArrayIndexOutOfBoundsException. For example, 3 links to 2 end items at startIndex 5 fill
	    // slots 5 and 6.
	    messages[startIndex + (count++)] 
		= new WTMessage(EPMRESOURCE,
			    EPMResource.USED_BY_MEMBER_LINKS,
			    parms);
	}
	// This is the number of messages appended, which is the number of distinct RoleB objects, not
	// the number of links.
	return count;
    }
    
    /**
     * Retrieve users involved in delete conflict error message.
     * If several objects share the same branch, only the first
     * one is displayed.
     *
     * @param roleAObjects roleA objects that are in conflict
     **/
    private LocalizableMessageCollection getUsers(WTCollection roleAObjects) 
	throws WTException {
	HashSet users = new HashSet(roleAObjects.size());
	Iterator roleANodes = roleAObjects.persistableIterator();
	// The set is never empty here, because every RoleB key was created together with at least one
	// RoleA. Called with an empty collection, next() would throw.
	Object firstEntity = roleANodes.next();
	users.add(IdentityFactory.getDisplayIdentity(firstEntity));
	HashSet branchIds = new HashSet(roleAObjects.size());
	// Every RoleA must be Iterated, or the cast fails. Versions of one object share a branch
	// identifier, so only the first one met on each branch is shown.
	branchIds.add(new Long(VersionControlHelper.getBranchIdentifier((Iterated) firstEntity)));
	while (roleANodes.hasNext()) {
	    Object nextEntity = roleANodes.next();
	    // A later iteration on a branch already seen is skipped. Which one is shown depends on the
	    // iteration order of the set.
	    if (branchIds.contains(new Long(VersionControlHelper.getBranchIdentifier((Iterated) nextEntity)))) {
		continue;
	    }
	    branchIds.add(new Long(VersionControlHelper.getBranchIdentifier((Iterated) nextEntity)));
	    // The users set is a HashSet, so the order of names in the message is not defined.
	    users.add(IdentityFactory.getDisplayIdentity(nextEntity));
	}
	return new LocalizableMessageCollection(users);
    }
    
    /** Resource bundle names. **/
    private static final String RESOURCE = "wt.epm.delegate.delegateResource";
    private static final String CLASSNAME = EPMMemberLinkReferentialIntegrityDelegate
	.class.getName();
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
}
