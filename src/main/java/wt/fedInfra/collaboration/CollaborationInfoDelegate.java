package wt.fedInfra.collaboration;

import java.util.HashMap;

import wt.facade.ixb.CollaborationInfoInputParametersIfc;
import wt.util.WTException;

public interface CollaborationInfoDelegate {

	HashMap getCollaborationInfoAttrMap(CollaborationInfoInputParametersIfc inputParameters, RepositoryType repositoryType) throws WTException;

	HashMap getMasterCollaborationInfoAttrMap(CollaborationInfoInputParametersIfc inputParameters, RepositoryType repositoryType) throws WTException;
}
