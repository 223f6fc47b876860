package wt.fedInfra.delegate;

import java.util.Collection;
import java.util.Map;

import wt.fc.WTReference;
import wt.util.WTException;

/**
 * Resolves remote ids to local object references for the named locator; the constants below are
 * the locator names.
 */
public interface FedInfraObjLocatorDelegate {

	/**
	 * Locates objects based on the remoteIds passed and the provided locator name
	 * 
	 * 
	 * @param remoteIds
	 * @param locatorName
	 * @return Map<Object,WTReference> : returnMap, containing Remote Id as key and
	 *         Local object as value
	 */
	Map<Object, WTReference> locateObjects(Collection<? extends Object> remoteIds, String locatorName)
			throws WTException;

	static final String LocatorName_CollaborationInfo = "collaborationInfo";
	static final String BAC_LocatorName_LocalID_DEFLATE = "localID_DEFLATE";
	static final String BAC_LocatorName_LocalID_INFLATE = "localID_INFLATE";
	static final String BAC_LocatorName_CollaborationInfo_DEFLATE = "baccollaborationInfo_DEFLATE";
	static final String BAC_LocatorName_CollaborationInfo_INFLATE = "baccollaborationInfo_INFLATE";
}
