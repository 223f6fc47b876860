package wt.fedInfra.collaboration;

import java.util.HashMap;
import java.util.List;

import wt.facade.ixb.CollaborationInfoInputParametersIfc;
import wt.fc.ObjectReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface CollaborationInfoService {

	CollaborationInfo createCollaborationInfo(CollaborationInfoInputParametersIfc collaborationInfoInputParametersIfc, RepositoryType repositoryType)
			throws WTException;

	CollaborationInfo createCollaborationInfo(HashMap<String, Object> collaborationInfo) throws WTException;

	void storeCollaborationInfo(CollaborationInfo cInfo, ObjectReference localObjReference) throws WTException;

	void storeCollaborationInfo(CollaborationInfo collaborationInfo) throws WTException;

	void storeCollaborationInfo(WTCollection collaborationInfoObjList) throws WTException;

	CollaborationInfo updateOwningCollaborationInfo(CollaborationInfo updatedCollabInfo, ObjectReference localObjRef) throws WTException;

	CollaborationInfo updateCollaborationInfo(CollaborationInfo updatedCollabInfo, ObjectReference localObjRef) throws WTException;

	void updateCollaborationInfo(WTValuedMap obj2CollaborationInfoMap, RepositoryType type) throws WTException;

	void updateOwningCollaborationInfo(WTValuedMap obj2CollaborationInfoMap) throws WTException;

	void removeCollaborationInfo(ObjectReference localObjRef, RepositoryType type, String repositoryID) throws WTException;

	void removeOwningCollaborationInfo(ObjectReference localObjRef) throws WTException;

	void removeOwningCollaborationInfo(WTCollection localObjRefs) throws WTException;

	CollaborationInfo getOwningCollaborationInfo(ObjectReference localObjRef) throws WTException;

	WTValuedMap getCollaborationInfo(WTCollection localObjRefs, RepositoryType type) throws WTException;

	CollaborationInfo getCollaborationInfo(ObjectReference localObjectRef, RepositoryType type) throws WTException;

	List<CollaborationInfo> getInfoRepositoryCollaborationInfo(ObjectReference localObjectRef) throws WTException;

	CollaborationInfo getInfoRepositoryCollaborationInfo(ObjectReference localObjectRef, String informationRepositoryId) throws WTException;

	ObjectReference getLocalObjectReference(ObjectReference remoteObjectReference, RepositoryType type, String repositoryId) throws WTException;

	WTValuedMap getLocalObjectReference(WTCollection remotePersistables, RepositoryType repositoryType, String repositoryId) throws WTException;
}
