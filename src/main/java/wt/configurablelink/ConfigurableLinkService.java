package wt.configurablelink;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface ConfigurableLinkService
{
	public WTCollection filterOutInvalidRoleBObjects(WTReference roleAObjectRef, TypeIdentifier configLinkType,
			WTCollection roleBCandidates) throws WTException;

	public WTCollection createConfigurableMastersLink(WTReference roleAObjectRef, TypeIdentifier mastersLinkType,
			WTCollection roleBObjects) throws WTException;

	public WTCollection createConfigurableDescribeLink(WTReference roleAObjectRef, TypeIdentifier describeLinkType,
			WTCollection roleBObjects, boolean checkInWhenDone) throws WTException;

	public WTCollection createConfigurableReferenceLink(WTReference roleAObjectRef, TypeIdentifier referenceLinkType,
			WTCollection roleBObjects, boolean checkInWhenDone) throws WTException;

	public WTCollection createConfigurableRevisionLink(WTReference roleAObjectRef, TypeIdentifier revisionLinkType,
			WTCollection roleBObjects) throws WTException;

	public QueryResult getRoleObjectsFromLink(WTReference roleAObjectRef, TypeIdentifier roleObjectType,
			String roleSideToReturn) throws WTException;

	public QueryResult getOtherSideObjectsFromLink(WTReference otherSideObjectRef, TypeIdentifier requiredLinkType,
			String returnSide, boolean objectsOnly) throws WTException;

	public QueryResult getOtherSideObjectsFromLink(WTReference otherSideObjectRef, TypeIdentifier requiredLinkType,
			String returnSide, boolean objectsOnly, boolean allowSubTypes) throws WTException;

	public WTSet getConfigurableLinks(Persistable roleAObject, Persistable roleBObject, TypeIdentifier linkType)
			throws WTException;

	public WTSet getConfigurableLinks(Persistable roleAObject, WTCollection roleBObjects, TypeIdentifier linkType)
			throws WTException;

	public WTSet getConfigurableLinks(WTCollection roleSetObjects, String roleSide, TypeIdentifier linkType)
			throws WTException;
}
