/*
 * Declares operations on WTGroup profiles: applying action and attribute maps, removing
 * attributes, deleting a collection of profiles, listing profile components and resetting a role
 * access cache.
 */
package wt.facade.netmarkets;

import java.util.HashMap;
import java.util.List;

import wt.fc.collections.WTCollection;
import wt.org.WTGroup;
import wt.util.WTException;

public interface ProfileFacade {
     public void processActions(WTGroup wtgroup, HashMap<String, List<String>> hashmap) throws WTException;
     public void processAttributes(WTGroup wtgroup, HashMap hashmap) throws WTException;
     public HashMap<String, List<String>> getProfileComponentList() throws WTException;
     public void processDeletedAttributes(WTGroup wtgroup, List<String> list) throws WTException;
     public void deleteProfiles(WTCollection wtcollection) throws WTException;
     public void resetRoleAccessCache() throws WTException;

}
